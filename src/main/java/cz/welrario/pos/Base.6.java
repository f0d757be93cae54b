package cz.welrario.pos;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import com.activeandroid.query.Select;
import com.epson.eposprint.EposException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.translate.Localization;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Base extends AppCompatActivity {
    private Context context;

    protected LoadingDialog pDialog;

    /**
     * Shared by every Base instance and every print task. Each task clears and refills it before
     * printing, so print tasks are expected to run one at a time.
     */
    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();

    SharedPreferences preferences;
    BaseInterface onExecuteListner;
    String auth_token = null;
    String device_id = null;
    /**
     * Result codes returned by PrintText.
     */
    public static int STATUS_PRINTED_INVOICE_ERROR = 2;

    public static int STATUS_PRINTED_INVOICE_DONE = 1;

    /**
     * The base currency is the active exchange rate whose rate is exactly 1. If no such row exists
     * the result is null.
     */
    public ExchangeRates getBasedCurrency() {
        return new Select()
                .from(ExchangeRates.class)
                .where("rate=?", 1)
                .where("active=?", true)
                .executeSingle();
    }

    public boolean getReportByItems() {
        return preferences.getBoolean("pref_report_by_items", false);
    }

    public boolean isReportShiftIsHidden() {
        return preferences.getBoolean("pref_report_shift_hidden", false);
    }

    public boolean getReportByDeprecated() {
        return preferences.getBoolean("pref_report_by_deprecated", false);
    }

    public boolean getReportByCategories() {
        return preferences.getBoolean("pref_report_by_categories", false);
    }

    public boolean getReportBySuppliers() {
        return preferences.getBoolean("pref_report_by_suppliers", false);
    }

    public boolean getRestrictBackofficeOnSim() {
        return preferences.getBoolean("pref_restrict_backoffice_on_sim", false);
    }

    public boolean isAudioReader() {
        return preferences.getBoolean("pref_audio_reader", false);
    }

    public boolean isAllowModulWarehouse() {
        return preferences.getBoolean("pref_allow_modul_warehouse", true);
    }

    public boolean isAllowCopyBon() {
        return preferences.getBoolean("pref_copy_bon", false);
    }

    public boolean isAllowCopyReceipt() {
        return preferences.getBoolean("pref_receipt_auto_copy", false);
    }

    public boolean isPref_use_customers() {
        return preferences.getBoolean("pref_use_customers", true);
    }

    public boolean isPref_use_tables() {
        return preferences.getBoolean("pref_use_tables", true);
    }

    public boolean isPref_use_online_order() {
        return preferences.getBoolean("pref_use_online_order", true);
    }

    public boolean isPref_activate_coupon() {
        return preferences.getBoolean("pref_activate_coupon", false);
    }

    public boolean isPref_use_checks() {
        return preferences.getBoolean("pref_use_checks", false);
    }

    public boolean isPref_use_items() {
        return preferences.getBoolean("pref_use_items", false);
    }

    public boolean isBeepAllow() {
        return preferences.getBoolean("pref_beep_on", false);
    }

    public boolean isKeepScreenOn() {
        return preferences.getBoolean("pref_keep_screen_on", true);
    }

    public void setOrientation() {
        // Stored values 0, 1, 8 and 9 match the ActivityInfo constants they select. Any other
        // value falls back to portrait on phones and landscape otherwise.
        int type = preferences.getInt("pref_screen_orientation", 0);
        switch (type) {
            case 0:
                setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 1:
                setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 8:
                setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case 9:
                setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            default:
                if (getResources().getBoolean(R.bool.is_phone)) {
                    setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
                }
        }
    }

    public boolean isAllowFullscreen() {
        return preferences.getBoolean("pref_allow_fullscreen", true);
    }

    public String getAuthToken() {
        return preferences.getString("pref_auth_token", null);
    }

    public String getNameOfDevice() {
        return preferences.getString("pref_name_of_device", "Welrario");
    }

    public String getDefaultProductName() {
        return preferences.getString("pref_default_calc_name", "Prodej");
    }

    public boolean isNeedWeight() {
        return preferences.getBoolean("pref_is_need_a_weigh_by_usb", true);
    }

    public boolean isAllowCustomerDiscount() {
        return preferences.getBoolean("pref_customer_discount", true);
    }

    public boolean isAllowflattenReceipt() {
        return preferences.getBoolean("pref_flatten_receipt", false);
    }

    /**
     * commit() writes synchronously, so isNeedWeight sees the new value right away.
     */
    public void setNeedWeigh(boolean bool) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_is_need_a_weigh_by_usb", bool);
        editor.commit();
    }

    /**
     * Null or empty input returns false without running the pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public boolean isActivePayinsPayoutModule() {
        return preferences.getBoolean("pref_use_payinpayout", false);
    }

    /**
     * The default-ticket preference counts only while checks are enabled; otherwise this is always
     * false.
     */
    public boolean isShowFirstATickets() {
        boolean use_ticket_as_default = false;
        if (isPref_use_checks()) {
            use_ticket_as_default = preferences.getBoolean("pref_use_checks_default", false);
        }
        return use_ticket_as_default;
    }

    public boolean isNotFastCharge() {
        return preferences.getBoolean("pref_use_not_fast_charge", false);
    }

    /**
     * With the preference unset, this looks up the shift with id 0.
     */
    public Shifts getCurrentShift() {
        return new Select()
                .from(Shifts.class)
                .where("id=?", preferences.getLong("system_current_shift", 0L))
                .executeSingle();
    }

    public boolean needSetNameOfOrderOnSave() {
        return preferences.getBoolean("pref_need_set_name_of_order_by_save", true);
    }

    /**
     * The limit is stored as a long and widened to double. The default is 10,000,000.
     */
    public double getLimitCostOrder() {

        double limitCostOrder = (double) preferences.getLong("pref_limit_on_receipt", 10000000L);

        return limitCostOrder;
    }

    public int getImageScreenTypePosLayout() {
        return preferences.getInt("pref_image_screen_type_pos_layout", 0);
    }

    public boolean isActivePriceOfOrderOnTicket() {
        return preferences.getBoolean("pref_is_active_price_of_order_on_ticket", false);
    }

    public float getStoreLatitude() {
        return preferences.getFloat("pref_store_latitude", 50.1205f);
    }

    public float getStoreLongitude() {
        return preferences.getFloat("pref_store_longitude", 14.450998f);
    }

    public boolean isMockAddress() {
        return preferences.getBoolean("pref_store_mock_address", false);
    }

    /**
     * Locale.GERMAN makes the decimal separator a comma and adds no grouping, e.g. 1234.5 becomes
     * "1234,50" followed by the base currency symbol. This needs an active base currency row.
     */
    public String showMoneyNice(double x) {
        return String.format(Locale.GERMAN, "%.2f", x) + " " + getBasedCurrency().getCurrency_symbol();
    }

    public boolean isNeedSyncAfterStart() {
        return preferences.getBoolean("pref_need_sync_after_start", true);
    }

    /**
     * A timestamp of 0 means "no time" and yields null. Other values are formatted in the device's
     * default time zone with no offset suffix.
     */
    public String getMysqlDateTime(long TimeStamp) {
        if (TimeStamp == 0) return null;
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return String.valueOf(simpledateformat.format(new Date(TimeStamp)));
    }

    /**
     * Types 1 to 4 print the double as is, e.g. 2.5 becomes "2.5 (u)". Type 5 truncates toward
     * zero, so 2.7 becomes "2 (u)". Any other type prints the number without a unit. A null d
     * prints "null" except with type 5, which throws.
     */
    public String getQuantity(Double d, int type, String u) {
        String Quantity = String.valueOf(d);
        switch (type) {
            case 1:
                Quantity = d + " (" + u + ")";
                break;
            case 2:
                Quantity = d + " (" + u + ")";
                break;
            case 3:
                Quantity = d + " (" + u + ")";
                break;
            case 4:
                Quantity = d + " (" + u + ")";
                break;
            case 5:
                Quantity = d.intValue() + " (" + u + ")";
                break;
        }
        return Quantity;
    }

    public String getDeviceId_2() {
        return this.device_id;
    }

    /**
     * Matches only this exact model string; any other device reports no scanner.
     */
    public boolean hasSunmiScanner() {

        if (Build.MODEL.equals("V2_PRO")) {
            return true;
        }
        return false;
    }

    public String getFragment_Orders() {
        return "OrdersFragment";
    }

    public void syncShiftWithBo(Shifts shift) {

    }

    /**
     * The shift is unlocked and saved on every outcome, so it can be picked up again. Only a reply
     * with err == 0 stores the cloud id and clears the sync flag.
     */
    protected void sendShiftToBO(Shifts shift, JsonObject object) {
        getInterfaceServiceWithTimeOut(getTimeoutSeconds(), "https://api.pos.example/").pushShift(auth_token, device_id, object).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject responseJson = response.body();
                if (responseJson.get("err").getAsInt() == 0) {
                    shift.setCloudId(responseJson.get("id").getAsLong());
                    shift.setNeedSync(false);
                    shift.setLocked(false);
                    shift.save();
                } else {
                    // A non-zero err leaves needSync set, so the shift stays pending; only the
                    // server's msg is shown.
                    onExecuteListner.SendMessage(responseJson.get("msg").getAsString());
                    shift.setLocked(false);
                    shift.save();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailableDialog));

                ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);
                shift.setLocked(false);
                shift.save();
                call.cancel();
            }
        });
    }

    public Base getBase() {
        return this;
    }

    /**
     * Returns the default for both a JSON null and a missing element; the caught
     * NullPointerException covers the missing one.
     */
    private String ifNullString(JsonElement data, String defaultValue) {
        try {
            if (data.isJsonNull()) {
                return defaultValue;
            } else {
                return data.getAsString();
            }
        } catch (NullPointerException e) {
            return defaultValue;
        }
    }

    /**
     * Only id 203 is mapped; every other id gives "N/A".
     */
    private String getCurrencyText(int CurrencyId) {

        switch (CurrencyId) {
            case 203:
                return "CZK";
            default:
                return "N/A";
        }
    }

    public String getCurrency()
    {
        String currency= "Kč";
        return currency;
    }

    /**
     * Prints a check bill for the order. The progress dialog appears only in not-fast-charge mode.
     * Notification id 11 is shared with PrintCheckShort.
     */
    class PrintCheck extends AsyncTask<Long, String, Integer> {
        Orders order;

        public PrintCheck(Orders order) {
            this.order = order;
        }

        @Override
        protected void onPreExecute() {
            if (isNotFastCharge()) {
                pDialog.show(context.getResources().getString(R.string.PrintCheckReceipt));
            }
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(11, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.PrintCheckReceipt), "");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Long... args) {
            Localization localization = new Localization(context.getApplicationContext(), getLanguageCode());
            final long dateOfLastChange = this.order.getDate_of_last_changed();
            final Date resultDate = new Date(dateOfLastChange);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM yyyy HH:mm:ss");
            String dateTimeInvoice = sdf.format(resultDate);

            dataItemsInInvoice.clear();
            for (ItemsInOrder item : getAllPINO(this.order)) {
                dataItemsInInvoice.add(item);
            }
            // The context must be a MainBackofficeActivity or this cast throws. Cloud printers and
            // a missing printer both return 0, which onPostExecute reports as "printer not set".
            PrintersHelper printersHelper = ((MainBackofficeActivity) context).getPrinterForInvoice();
            // Connects only when not already connected; local printers only.
            if (!(printersHelper == null) && printersHelper.isCloud() == false) {
                if (!printersHelper.isConnect()) {
                    printersHelper.connectTMT20ii();
                }
                Iterator i = dataItemsInInvoice.iterator();

                try {
                    printersHelper.startPrintPrinter();
                    printersHelper.printStoreLogo();
                    printersHelper.setLargeFont();
                    printersHelper.addText(localization.getModel().getCheckBill() + "\n");
                    printersHelper.setNormalFont();
                    printersHelper.addLineDash();
                    printersHelper.addStoreHeader(localization);
                    printersHelper.printStoreHeaderText();
                    printersHelper.setLeftAlign();
                    printersHelper.addText(dateTimeInvoice + "\n");
                    printersHelper.setCenterAlign();
                    printersHelper.addLineDash();
                    printersHelper.setLeftAlign();
                    if (i != null)
                        while (i.hasNext()) {
                            printersHelper.addItem((ItemsInOrder) i.next(), getBasedCurrency(), isAllowPrintNoteToReceipt(), localization);
                        }
                    printersHelper.addOrderDiscount(this.order);
                    printersHelper.addOrderTotal(localization, getCurrencyMode(), this.order);
                    // Tax recapitulation is printed when the business is a VAT payer, or when this
                    // order carries tax even if it is not.
                    if (getBase().isVatPayer() || this.order.hasTax()) {
                        printersHelper.addTaxRecapitulation(this.order, localization);
                    }
                    printersHelper.addText(localization.getModel().getBill() + ": " + this.order.getName() + "\n");
                    printersHelper.addEmployeeInfo(localization.getModel().getServedBy(), this.order);
                    printersHelper.addPoweredBy(localization);
                    printersHelper.endPaper();
                    printersHelper.cutPaper();
                    printersHelper.print(null);
                } catch (EposException e) {
                    return 0;
                } catch (IOException e) {
                    return 0;
                } catch (PrinterHelperException e) {
                    return 0;
                }
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            // Any failure, not only a missing printer, produces the "printer not set" message.
            if (status == 0) {
                onExecuteListner.SendMessage(context.getResources().getString(R.string.PrinterIsNotSet));
            }
            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(11);
            // Dismissed unconditionally, including when isNotFastCharge kept it hidden.
            pDialog.dismiss();

        }
    }

    /**
     * Prints raw text on the application's invoice printer. It returns STATUS_PRINTED_INVOICE_DONE
     * or STATUS_PRINTED_INVOICE_ERROR; onPostExecute ignores the result.
     */
    class PrintText extends AsyncTask<Long, String, Integer> {
        String text = "";

        public PrintText(String text) {
            this.text = text;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Long... args) {

            try {
                PrintersHelper printersHelper = MyApplication.getInvoicePrinter();
                if (printersHelper == null) {
                    return STATUS_PRINTED_INVOICE_ERROR;
                } else {
                    if (!printersHelper.isConnect()) {
                        try {
                            printersHelper.connect();
                        } catch (PrinterHelperException e) {
                            return STATUS_PRINTED_INVOICE_ERROR;
                        }
                    }
                    try {
                        printersHelper.startPrintPrinter();
                        printersHelper.addText(text);
                        printersHelper.endPaper();
                        printersHelper.cutPaper();
                        printersHelper.print(null);
                    } catch (EposException e) {
                        return STATUS_PRINTED_INVOICE_ERROR;
                    } catch (IOException e) {
                        return STATUS_PRINTED_INVOICE_ERROR;
                    } catch (PrinterHelperException e) {
                        return STATUS_PRINTED_INVOICE_ERROR;
                    }
                    return STATUS_PRINTED_INVOICE_DONE;
                }
            } catch (Exception e) {
                return STATUS_PRINTED_INVOICE_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {


        }
    }

    /**
     * Prints a stock document. The heading depends on order status: 10 write-off, 11 stock
     * receipt, 12 stocktaking. Other statuses print no heading. It uses notification id 12.
     */
    class PrintDeprecated extends AsyncTask<Long, String, Integer> {
        Orders order;

        public PrintDeprecated(Orders order) {
            this.order = order;
        }

        @Override
        protected void onPreExecute() {
            pDialog.show(context.getResources().getString(R.string.PrintStock));
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(12, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.PrintStock), "");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Long... args) {
            Localization localization = new Localization(context.getApplicationContext(), getLanguageCode());
            final long dateOfLastChange = this.order.getDate_of_last_changed();
            final Date resultDate = new Date(dateOfLastChange);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM yyyy HH:mm:ss");
            String dateTimeInvoice = sdf.format(resultDate);

            dataItemsInInvoice.clear();
            for (ItemsInOrder item : getAllPINO(this.order)) {
                dataItemsInInvoice.add(item);
            }
            // The context must be a MainBackofficeActivity or this cast throws. Cloud printers and
            // a missing printer both return 0.
            PrintersHelper printersHelper = ((MainBackofficeActivity) context).getPrinterForInvoice();
            if (!(printersHelper == null) && printersHelper.isCloud() == false) {
                if (!printersHelper.isConnect()) {
                    printersHelper.connectTMT20ii();
                }
                Iterator i = dataItemsInInvoice.iterator();

                try {
                    printersHelper.startPrintPrinter();
                    printersHelper.setLargeFont();
                    // Statuses outside 10 to 12 print no heading line.
                    switch (this.order.getStatus()) {
                        case 10:
                            printersHelper.addText("Odpis\n");
                            break;
                        case 11:
                            printersHelper.addText("Naskladnění\n");
                            break;
                        case 12:
                            printersHelper.addText("Inventura\n");
                            break;
                    }
                    printersHelper.setNormalFont();
                    printersHelper.addLineDash();
                    printersHelper.addStoreHeader(localization);
                    printersHelper.printStoreHeaderText();
                    printersHelper.setLeftAlign();
                    printersHelper.addText(dateTimeInvoice + "\n");
                    printersHelper.setCenterAlign();
                    printersHelper.addLineDash();
                    printersHelper.setLeftAlign();
                    if (i != null)
                        while (i.hasNext()) {
                            printersHelper.addItemWithNote((ItemsInOrder) i.next(), localization);
                        }
                    printersHelper.addOrderDiscount(this.order);
                    printersHelper.addOrderTotal(localization, getBasedCurrency(), this.order);
                    printersHelper.addEmployeeInfo(localization.getModel().getServedBy(), this.order);
                    // Only stocktaking adds a reminder to finish it in the back office.
                    switch (this.order.getStatus()) {
                        case 12:
                            printersHelper.addText("Dokončete inventuru v Backoffice\n");
                            break;
                    }
                    printersHelper.endPaper();
                    printersHelper.cutPaper();
                    printersHelper.print(null);
                } catch (EposException e) {
                    e.printStackTrace();
                    return 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    return 0;
                } catch (PrinterHelperException e) {
                    e.printStackTrace();
                    return 0;
                }
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            if (status == 0) {
                onExecuteListner.SendMessage(context.getResources().getString(R.string.PrinterIsNotSet));
            }
            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(12);
            pDialog.dismiss();

        }
    }

    /**
     * Short order ticket showing name, print time, optional customer and item lines. It uses the
     * same notification id 11 as PrintCheck.
     */
    class PrintCheckShort extends AsyncTask<Long, String, Integer> {
        Orders order;

        public PrintCheckShort(Orders order) {
            this.order = order;
        }

        @Override
        protected void onPreExecute() {
            if (isNotFastCharge()) {
                pDialog.show(context.getResources().getString(R.string.PrintCheckReceipt));
            }
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(11, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.PrintCheckReceipt), "");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Long... args) {

            dataItemsInInvoice.clear();
            for (ItemsInOrder item : getAllPINO(this.order)) {
                dataItemsInInvoice.add(item);
            }
            // The context must be a MainBackofficeActivity or this cast throws. Cloud printers and
            // a missing printer both return 0.
            PrintersHelper printersHelper = ((MainBackofficeActivity) context).getPrinterForInvoice();
            if (!(printersHelper == null) && printersHelper.isCloud() == false) {
                if (!printersHelper.isConnect()) {
                    printersHelper.connectTMT20ii();
                }

                try {
                    printersHelper.startPrintPrinter();
                    printersHelper.addText("\n\n");
                    printersHelper.setLargeFont();
                    printersHelper.setLeftAlign();
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    printersHelper.addText(context.getResources().getString(R.string.OrderTicket) + ": " + this.order.getName() + "\n");
                    // The time printed is the moment of printing, not the order's last change.
                    printersHelper.addText(context.getResources().getString(R.string.OrderTime) + ": " + sdf.format(new Date()) + "\n");
                    if (this.order.getCustomer() != null) {
                        printersHelper.addText(context.getResources().getString(R.string.Customer) + ": " + this.order.getCustomer().getFullName() + "\n");
                    }
                    printersHelper.addLineDash();
                    printersHelper.setLeftAlign();
                    // The sum is amount times price per item, without order discount. It is
                    // printed as a raw double, e.g. 2 × 19.9 prints "39.8".
                    double priceOrder = 0;
                    for (ItemsInOrder item : dataItemsInInvoice) {
                        printersHelper.addText(item.getAmount() + "x" + "\t" + item.getName() + "\n");
                        priceOrder = priceOrder + item.getAmount() * item.getPrice();
                        // Notes are printed only when present.
                        if (item.getNote() != null)
                            printersHelper.addText("\t\t" + item.getNote() + "\n");
                    }
                    printersHelper.setNormalFont();
                    if (isActivePriceOfOrderOnTicket())
                        printersHelper.addText("Cena objednávky: " + priceOrder + " " + getCurrencyMode().getCurrency_symbol() + "\n");
                    // Trailing blank lines replace endPaper before the cut.
                    printersHelper.addText("\n\n\n");
                    printersHelper.cutPaper();
                    printersHelper.print(null);
                } catch (EposException e) {
                    return 0;
                } catch (IOException e) {
                    return 0;
                } catch (PrinterHelperException e) {
                    return 0;
                }
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            if (status == 0) {
                onExecuteListner.SendMessage(context.getResources().getString(R.string.PrinterIsNotSet));
            }
            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(11);
            pDialog.dismiss();

        }
    }


}
