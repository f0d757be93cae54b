/*
 * Static helpers used across the app: JSON and null fallbacks, clean-up of scanned barcodes and
 * terminal slip text, rounding and money formatting, a lookup in an int array, and device details
 * for logging.
 */
package cz.welrario.pos.utils;

import android.content.Context;
import android.os.Build;

import com.google.gson.JsonElement;

import cz.welrario.pos.Base;

public class Utils {

    /**
     * What a scanner that types digits gives on a Czech keyboard layout: the character at index n
     * stands for the digit n.
     */
    private static final String CZECH_KEYBOARD_DIGITS = "é+ěščřžýáí";

    /**
     * A missing element or a JSON null gives the fallback.
     */
    public static String getStringFromJson(JsonElement json, String fallback) {
        return JsonUtils.ifNullString(json, fallback);
    }

    /**
     * A code typed in by a scanner (keyboard wedge) on a Czech keyboard layout comes with the
     * characters of the number row in place of digits, e.g. "+ěšč" for "1234"; those are turned
     * back into digits. Line ends and other control characters the scanner sends are dropped.
     */
    public static String fixBarcode(String barcode) {
        StringBuilder fixed = new StringBuilder();
        for (char c : barcode.toCharArray()) {
            // Lower-casing first maps the shifted forms too, so "Ě" becomes 2; digits and letters
            // not in the table are kept as they are.
            int digit = CZECH_KEYBOARD_DIGITS.indexOf(Character.toLowerCase(c));
            if (digit >= 0) {
                fixed.append(digit);
            } else if (!Character.isISOControl(c)) {
                fixed.append(c);
            }
        }
        // Trimming after the mapping removes any leading and trailing spaces the scanner sent.
        return fixed.toString().trim();
    }

    /**
     * Makes the receipt text a GPE payment terminal sends printable: its line ends become "\n" and
     * the other control characters are dropped. Null stays null (no text to print).
     */
    public static String fixGPEString(String text, String terminalId) {
        if (text == null) {
            return null;
        }
        // \r\n is replaced first so a Windows line end becomes one newline, not two: "A\r\nB\rC"
        // gives "A\nB\nC". The character class then drops every control character except \n, tab
        // included.
        return text.replace("\r\n", "\n").replace('\r', '\n').replaceAll("[\\p{Cntrl}&&[^\n]]", "");
    }

    public static double round(double value, int places) {
        return Base.round(value, places);
    }

    /**
     * An amount rounded to two places: whole amounts without decimals ("12"), others with two
     * ("12,50" or "12.50" by the default locale).
     */
    public static String normalizeMoney(double value) {
        double rounded = round(value, 2);
        // Rounding comes first so a near-whole sum is shown whole: 11.999 gives "12", while 12.499
        // gives "12.50".
        if (rounded == Math.rint(rounded)) {
            return String.valueOf((long) rounded);
        }
        return String.format("%.2f", rounded);
    }

    /**
     * Null gives the fallback.
     */
    public static String isStringNullSet(String value, String fallback) {
        return value == null ? fallback : value;
    }

    public static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * The resource bucket of the screen density, as CashdeskFragment logs it: ldpi … xxxhdpi.
     */
    public static String getDensityName(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // Each bucket takes densities up to its limit: 200 dpi is hdpi, and 640 dpi falls to
        // xxxhdpi.
        if (dpi <= 120) return "ldpi";
        if (dpi <= 160) return "mdpi";
        if (dpi <= 240) return "hdpi";
        if (dpi <= 320) return "xhdpi";
        if (dpi <= 480) return "xxhdpi";
        return "xxxhdpi";
    }

    /**
     * The device's hardware serial number, or null where the system does not give it out.
     */
    public static String getSerialNumber() {
        String serial;
        try {
            // From Android O on, Build.getSerial needs a permission and throws SecurityException
            // without it, which gives null here.
            serial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
        } catch (SecurityException e) {
            serial = null;
        }
        // The placeholder Build.UNKNOWN also becomes null, so callers see a single value for "not
        // available".
        return Build.UNKNOWN.equals(serial) ? null : serial;
    }
}
