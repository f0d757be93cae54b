/*
 * Formats and rounds money amounts by ISO currency code. getNF builds one currency NumberFormat
 * per code from the default locale, caches it in a shared map and returns the cached one on later
 * calls. formatAmount patches that output where the locale has no symbol, and the rounding helpers
 * take their decimal count from the current order's currency.
 */
package com.fenvevo.merchant.util;

import android.os.Build;
import android.support.annotation.NonNull;

import com.fenvevo.merchant.Models.OrderModel;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

public class LocalMoneyFormatUtils {

    private static final int DECIMAL_PLACES = 2;
    private static final int NO_DECIMAL_PLACES = 0;

    //ISO currency codes
    public static final String ISO_CODE_USD = "USD";
    public static final String ISO_CODE_EURO = "EUR";
    public static final String ISO_CODE_GBP = "GBP";
    public static final String ISO_CODE_BRL = "BRL";
    public static final String ISO_CODE_SEK = "SEK";
    public static final String ISO_CODE_PLN = "PLN";
    public static final String ISO_CODE_CLP = "CLP";
    public static final String ISO_CODE_BGN = "BGN";
    public static final String ISO_CODE_CZK = "CZK";
    public static final String ISO_CODE_DKK = "DKK";
    public static final String ISO_CODE_HUF = "HUF";
    public static final String ISO_CODE_NOK = "NOK";
    public static final String ISO_CODE_RON = "RON";

    /**
     * Keyed by the code exactly as passed, so "clp" and "CLP" get separate entries. The stored
     * formats are shared, so changing one that getNF returned changes all later output for that
     * code.
     */
    public static final HashMap<String, NumberFormat> sCurrencyMap = new HashMap<>();

    /**
     * An empty code throws, and an unknown code makes Currency.getInstance throw before anything
     * is cached.
     */
    public static NumberFormat getNF(@NonNull String isoCurrencyCode) {
        if (isoCurrencyCode.isEmpty()) {
            throw new IllegalArgumentException("Currency code can not be empty");
        }
        NumberFormat nf = sCurrencyMap.get(isoCurrencyCode);
        if (nf == null) {
            Locale locale = Locale.getDefault();

            // On this one API level the locale is cut down to its language alone before the
            // formatter is built.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                locale = new Locale(locale.getLanguage());
            }
            nf = NumberFormat.getCurrencyInstance(locale);

            int fractionDigits;
            // CLP gets no fraction digits and every other code gets exactly two, because the
            // minimum and maximum are set to the same value.
            if (isoCurrencyCode.equalsIgnoreCase(ISO_CODE_CLP)) {
                fractionDigits = NO_DECIMAL_PLACES;
            } else {
                fractionDigits = DECIMAL_PLACES;
            }

            nf.setMinimumFractionDigits(fractionDigits);
            nf.setMaximumFractionDigits(fractionDigits);
            nf.setCurrency(Currency.getInstance(isoCurrencyCode));
            sCurrencyMap.put(isoCurrencyCode, nf);
        }
        return nf;
    }

    public static double roundAmount(double amount) {
        // Rounds to the digit count of the current order's currency: 0 for CLP, otherwise 2.
        return roundAmount(amount, getDecimalPlaces());
    }

    public static int getDecimalPlaces() {
        return getNF(OrderModel.Instance().getCurrency()).getMinimumFractionDigits();
    }

    public static double roundAmount(double amount, int decimalPlaces) {
        final double factor = MathUtils.getFactor(decimalPlaces);
        // Multiplies by the factor MathUtils returns, rounds to the nearest whole number with
        // Math.round (halves go up) and divides back.
        return ((double) Math.round(amount * factor)) / factor;
    }

    public static String getCurrencySymbol(@NonNull String currencyIsoCode) {
        final String symbol = getNF(currencyIsoCode).getCurrency().getSymbol();
        // Falls back to the code itself if the format's currency gives no symbol.
        return symbol != null ? symbol : currencyIsoCode;
    }

    public static String formatAmount(final double amount, @NonNull String isoCurrencyCode) {
        String market = getNF(isoCurrencyCode).format(amount);

        // Colons in the formatted text are turned into commas.
        if (market.contains(":"))
            market = market.replace(":", ",");

        // The generic currency sign or the bare ISO code in the output is replaced with a symbol
        // from getFallbackCurrencySymbol; when both appear, only the currency sign is replaced.
        if (market.contains("¤") || market.contains(isoCurrencyCode)) {
            String fallbackSymbol = getFallbackCurrencySymbol(isoCurrencyCode, amount);
            if (market.contains("¤"))
                market = market.replace("¤", fallbackSymbol);
            else
                market = market.replace(isoCurrencyCode, fallbackSymbol);
        }

        // For BRL, a BR$ prefix is rewritten to R$.
        if (isoCurrencyCode.equalsIgnoreCase(LocalMoneyFormatUtils.ISO_CODE_BRL))
            market = market.replace("BR$", "R$");

        return market;
    }

    private static String getFallbackCurrencySymbol(final String isoCurrencyCode, final double amount) {
        switch (isoCurrencyCode) {
            case ISO_CODE_USD:
            case ISO_CODE_CLP:
                return "$";
            case ISO_CODE_EURO:
                return "\u20AC";
            case ISO_CODE_GBP:
                return "\u00A3";
            case ISO_CODE_BRL:
                return "R$";
            case ISO_CODE_PLN:
                return "z\u0142";
            case ISO_CODE_BGN:
                return "лв.";
            case ISO_CODE_RON:
                // The amount picks the form: 1.0 gives Leu, 2.5 gives Lei.
                return amount > 1 ? "Lei" : "Leu";
            case ISO_CODE_SEK:
            case ISO_CODE_NOK:
                return "kr";
            case ISO_CODE_DKK:
                return "kr.";
            case ISO_CODE_CZK:
                return "K\u010D";
            case ISO_CODE_HUF:
                return "Ft";
            // An unlisted code maps to itself, so replacing it leaves the text unchanged.
            default:
                return isoCurrencyCode;
        }
    }

    public static String formatAsNegativeAmount(double amount, String currency) {
        // Puts a minus-sign character and a space in front of the amount as formatted, without
        // changing the amount's own sign.
        return String.format("\u2212 %s", formatAmount(amount, currency));
    }
}
