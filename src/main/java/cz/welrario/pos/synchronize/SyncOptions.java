/*
 * Keeps the table display mode, cashdesk layout mode and back tile color in the app's default
 * shared preferences, through static getters that fall back to fixed defaults when a key was never
 * written. The instance side sends a device description to the server. init() calls
 * buildDevicePayload(), which gathers locally registered printers, the local invoice counter, OS,
 * network and display details. init() then passes that payload to the settings-sync call, together
 * with auth and version fields inherited from SyncData.
 */
package cz.welrario.pos.synchronize;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.utils.NetworkUtils;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Synchronizes device settings and keeps the display and layout preferences stored in
 * shared preferences.
 */
public class SyncOptions extends SyncData {

    /**
     * Allowed values for PREF_TABLE_DISPLAY_MODE; the setters accept any string, so callers must
     * pass one of these constants for the is-checks to match.
     */
    public static final String MODE_SIMPLE = "simple";
    public static final String MODE_TABLE_MAP = "table_map";
    private static final String PREF_TABLE_DISPLAY_MODE = "pref_table_display_mode";

    public static final String LAYOUT_CLASSIC = "classic";
    public static final String LAYOUT_QUICK_SALE = "quick_sale";
    private static final String PREF_CASHDESK_LAYOUT_MODE = "pref_cashdesk_layout_mode";

    /**
     * Returned when no color was stored; it is stored as a plain string, not parsed or validated
     * here.
     */
    public static final String BACK_TILE_COLOR_DEFAULT = "#009688";
    private static final String PREF_BACK_TILE_COLOR = "pref_back_tile_color";

    public SyncOptions(Context context) {
        super(context);
    }

    /**
     * Returns the current table display mode
     *
     * @param context application context
     * @return MODE_SIMPLE or MODE_TABLE_MAP
     */
    public static String getTableDisplayMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // getString returns MODE_TABLE_MAP only while the key is absent, so fresh installs start
        // in table map mode.
        return prefs.getString(PREF_TABLE_DISPLAY_MODE, MODE_TABLE_MAP);
    }

    /**
     * Returns the current back tile color (hex string like "#009688")
     *
     * @param context application context
     * @return hex color string
     */
    public static String getBackTileColor(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(PREF_BACK_TILE_COLOR, BACK_TILE_COLOR_DEFAULT);
    }

    /**
     * Returns the current cashdesk layout mode
     *
     * @param context application context
     * @return LAYOUT_CLASSIC or LAYOUT_QUICK_SALE
     */
    public static String getCashdeskLayoutMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(PREF_CASHDESK_LAYOUT_MODE, LAYOUT_CLASSIC);
    }

    /**
     * Sets the cashdesk layout mode
     *
     * @param context application context
     * @param mode LAYOUT_CLASSIC or LAYOUT_QUICK_SALE
     */
    public static void setCashdeskLayoutMode(Context context, String mode) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(PREF_CASHDESK_LAYOUT_MODE, mode);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after already sees the new mode.
        editor.apply();
        Log.d("SyncOptions", "Cashdesk layout mode set to: " + mode);
    }

    /**
     * Checks if Quick Sale layout is enabled
     *
     * @param context application context
     * @return true if Quick Sale layout is enabled
     */
    public static boolean isQuickSaleLayout(Context context) {
        // Any stored value other than LAYOUT_QUICK_SALE, including an unexpected string, counts as
        // not quick sale.
        return LAYOUT_QUICK_SALE.equals(getCashdeskLayoutMode(context));
    }

    /**
     * Sets the table display mode
     *
     * @param context application context
     * @param mode MODE_SIMPLE or MODE_TABLE_MAP
     */
    public static void setTableDisplayMode(Context context, String mode) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(PREF_TABLE_DISPLAY_MODE, mode);
        editor.apply();
        Log.d("SyncOptions", "Table display mode set to: " + mode);
    }

    /**
     * Checks if Table Map mode is enabled
     *
     * @param context application context
     * @return true if Table Map mode is enabled
     */
    public static boolean isTableMapModeEnabled(Context context) {
        // Comparison is case-sensitive: "Table_Map" would return false.
        return MODE_TABLE_MAP.equals(getTableDisplayMode(context));
    }

    @Override
    public void init() {
        JsonObject jsonObject = buildDevicePayload();
        // The request carries the inherited authToken, deviceId and version fields plus the fixed
        // "apk" marker; the payload is the Gson object, not org.json.
        Call<JsonObject> syncOptions = taskService.syncSettings(authToken, deviceId, versionManifest, versionCode, "apk", jsonObject);
        // The call is handed to syncBase, which owns executing it and handling the response.
        syncBase.callApi(syncOptions);
    }

    private JSONArray buildPrintersPayload() {
        JSONObject printer = new JSONObject();
        JSONArray result = new JSONArray();
        // Only printers with cloud_id 0 and printer_type other than 99 are selected, so printers
        // with a cloud id are not sent again.
        for (Printers print : new Select()
                .from(Printers.class)
                .where("cloud_id = ?", 0L)
                .where("printer_type <> ?", 99)
                .execute()) {
            // Each printer gets its own try, so a JSONException skips only that printer and the
            // loop goes on.
            try {
                printer = new JSONObject();
                printer.put("cloud_id", print.getCloud_id());
                printer.put("device_name", print.getDeviceName());
                printer.put("devtype", print.getDevtype());
                printer.put("product_id", print.getProductId());
                printer.put("printer_name", print.getPrinter_name());
                printer.put("mac_adress", print.getMacAddress());
                printer.put("printer_model", print.getPrinter_model());
                printer.put("codepage", print.getCodepage());
                printer.put("clip_to", print.getClip_to());
                printer.put("width_of_paper", print.getWidth_of_paper());
                printer.put("amount_chars_on_line", print.getAmount_chars_on_line());
                printer.put("printer_type", print.getPrinter_type());
                printer.put("activated", (print.isActive()) ? 1 : 0);
                printer.put("cloud", (print.isCloud()) ? 1 : 0);
                printer.put("end_lines", print.getEnd_lines());
                printer.put("without_accent", (print.isWithout_accent()) ? 1 : 0);

                // put(String) stores the printer as a JSON text, so the array holds strings like
                // "{\"cloud_id\":0,...}" rather than nested objects.
                result.put(printer.toString());
            } catch (JSONException e) {
                Sentry.captureException(e);
            }
        }
        return result;
    }

    public JsonObject buildDevicePayload() {
        JsonObject device = new JsonObject();

        JSONArray printArr = buildPrintersPayload();
        // With no matching printers the "printers" key is left out entirely instead of being sent
        // as "[]".
        if (printArr.length() > 0) {
            // The array is serialized again into one string property, so the server receives
            // printers as text holding an array of JSON strings.
            String dupe = printArr.toString();
            device.addProperty("printers", dupe);
        }

        JSONArray wifiArr = new JSONArray();
        if (wifiArr.length() > 0) {
            String dupe = String.valueOf(wifiArr);
            device.addProperty("printers", dupe);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isLocalId = preferences.getBoolean("pref_is_local_invoice_id", false);
        // The counter is sent only when local invoice ids are enabled and it is above zero; for
        // example, true and 42 add last_invoice_id 42, true and 0 add nothing.
        if (isLocalId && preferences.getLong("pref_invoice_id", 0) > 0) {
            device.addProperty("last_invoice_id", preferences.getLong("pref_invoice_id", 0));
        }

        device.addProperty("android_sdk_version", Build.VERSION.SDK_INT);
        // The true argument is passed through to NetworkUtils, which picks the address format.
        device.addProperty("ip_address", NetworkUtils.getIPAddress(true));
        device.addProperty("os.arch", System.getProperty("os.arch"));

        String serialNumber = Utils.getSerialNumber();
        // The serial is omitted when Utils returns null or "", so the server sees no key rather
        // than an empty value.
        if (!TextUtils.isEmpty(serialNumber)) {
            device.addProperty("serial_number", serialNumber);
        }

        // If the display service is unavailable, display_infos is left out of the payload.
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (dm != null) {
            Display[] displays = dm.getDisplays();
            String[] displaysArr = new String[displays.length];

            for (int i = 0; i < displays.length; i++) {
                displaysArr[i] = displays[i].toString();
            }
            // Every display's toString() is joined with ", " into one string, e.g. two displays
            // give "Display id 0: ..., Display id 1: ...".
            device.addProperty("display_infos", TextUtils.join(", ", displaysArr));
        }

        int width = 0;
        int height = 0;

        device.addProperty("display_width", width);
        device.addProperty("display_height", height);
        // densityDpi is the integer bucket (e.g. 320), while density is the scale factor (e.g.
        // 2.0) used for dp-to-pixel conversion.
        device.addProperty("density_dpi", context.getResources().getDisplayMetrics().densityDpi);
        device.addProperty("density_screen", context.getResources().getDisplayMetrics().density);
        device.addProperty("density_screen_name", Utils.getDensityName(context));
        // partialUpdate is inherited state; it tells the server whether this sync is partial.
        device.addProperty("partial", partialUpdate);

        return device;
    }

}
