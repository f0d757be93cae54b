/*
 * Formats VAT rates and fills a segmented selector with the user's rates. configChanged builds
 * three NumberFormat instances: a US-locale form with exactly five decimals for the backend, and
 * two default-locale display forms, one with 1 to 3 decimals and one with exactly 3. getNF picks
 * one by the kFmt constants and returns null until configChanged has run.
 */
package com.fenvevo.merchant.helpers;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Models.VatRate;
import com.fenvevo.merchant.ui.Views.SegmentedButton;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class VatRateHelper {

    public static final int kFmt_backend       = 1;
    public static final int kFmt_condensedDisplay = 2;
    public static final int kFmt_editorDisplay = 3;

    public static final int kVatFractions      = 3;

    public static NumberFormat sNF_vatFormat_backend;
    public static NumberFormat sNF_vatFormat_display;
    public static NumberFormat sNF_vatFormat_editorDisplay;

    public static void configChanged() {
        // Fixed to the US locale so the backend always gets a dot separator; for example, 19
        // becomes "19.00000".
        sNF_vatFormat_backend = NumberFormat.getInstance(Locale.US);
        sNF_vatFormat_backend.setMinimumFractionDigits(5);
        sNF_vatFormat_backend.setMaximumFractionDigits(5);

        // For example, 19 shows as "19.0" and 7.25 as "7.25" under a US locale, with the device
        // locale's separator otherwise.
        sNF_vatFormat_display = NumberFormat.getInstance();
        sNF_vatFormat_display.setMinimumFractionDigits(1);
        sNF_vatFormat_display.setMaximumFractionDigits(kVatFractions);

        // For example, 19 shows as "19.000".
        sNF_vatFormat_editorDisplay = NumberFormat.getInstance();
        sNF_vatFormat_editorDisplay.setMinimumFractionDigits(kVatFractions);
        sNF_vatFormat_editorDisplay.setMaximumFractionDigits(kVatFractions);
    }

    public static NumberFormat getNF(final int vatFmt){
        // Any code outside the three constants falls back to the backend format.
        NumberFormat nf = sNF_vatFormat_backend;

        switch(vatFmt){
            case kFmt_backend:
                nf = sNF_vatFormat_backend;
                break;
            case kFmt_condensedDisplay:
                nf = sNF_vatFormat_display;
                break;
            case kFmt_editorDisplay:
                nf = sNF_vatFormat_editorDisplay;
                break;
        }

        return nf;
    }

    public static void addVatRatesToUI(final SegmentedButton vatSelector, final List<VatRate> userVatRates) {
        vatSelector.removeAllViews();

        // The selector was already cleared above, so an empty list leaves it empty.
        if(userVatRates.isEmpty()){
            //Dont show anything if vat rates are empty;
            return;
        }
        //at least one vat must be checked
        vatSelector.addSegment(userVatRates.get(0).getId(), userVatRates.get(0).getAsDisplayString(), true);
        // The first rate is added as checked and the rest unchecked, so exactly one segment starts
        // selected.
        if(userVatRates.size()!=1){
            for (int i=1; i<userVatRates.size(); i++) {
                vatSelector.addSegment(userVatRates.get(i).getId(), userVatRates.get(i).getAsDisplayString(), false);
            }
        }
    }

    /**
     * Returns 0 when the user has no rate with this id.
     */
    public static double getVatRate(final int id, final UserModel userModel) {
        double rate = 0;
        VatRate vat = userModel.getVatRate(id);
        if (vat != null) {
            rate = vat.getRateValue();
        }

        return rate;
    }
}
