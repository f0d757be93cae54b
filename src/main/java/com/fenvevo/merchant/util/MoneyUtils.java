/*
 * VAT price conversions. A display price is the net amount grossed up by the VAT rate when the
 * user's server setting says prices include VAT, and the net amount unchanged otherwise. Rates are
 * fractions, so net 10 at rate 0.2 gives gross 12.
 */
package com.fenvevo.merchant.util;

import android.support.annotation.VisibleForTesting;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.helpers.VatRateHelper;

public class MoneyUtils {

    public static double calculateDisplayPrice(double netAmount, int vatId, UserModel userModel) {
        double vatRate = VatRateHelper.getVatRate(vatId, userModel);
        return calculateDisplayPrice(netAmount, vatRate, userModel);
    }

    /**
     * Reads the including-VAT flag from the user model and passes it on.
     */
    private static double calculateDisplayPrice(double netAmount, double vatRate, UserModel userModel) {
        return calculateDisplayPrice(netAmount, vatRate, userModel.getServerSetting_IncludingVat());
    }

    @VisibleForTesting
    static double calculateDisplayPrice(double netAmount, double vatRate, boolean includingVat) {
        double displayPrice = netAmount;
        if (includingVat) {
            displayPrice = calculateGrossPrice(netAmount, vatRate);
        }
        return displayPrice;
    }

    public static double calculateGrossPrice(double netAmount, double vratRate) {
        return netAmount * (1 + vratRate);
    }

    public static double calculateNetPrice(double grossAmount, int vatIdGroupApplied, UserModel userModel) {
        return MoneyUtils.calculateNetPrice(grossAmount, VatRateHelper.getVatRate(vatIdGroupApplied, userModel));
    }

    public static double calculateNetPrice(double grossAmount, double vatRate) {
        // Inverts calculateGrossPrice: gross 12 at rate 0.2 gives net 10.
        return grossAmount / (1 + vatRate);
    }
}
