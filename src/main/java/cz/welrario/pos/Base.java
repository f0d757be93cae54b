/*
 * Shared activity base for a sales register. Its two-argument constructor copies stored
 * preferences into instance and static fields. Its methods then read local ActiveAndroid tables,
 * import server JSON into them, and push orders, shifts, items, printers, deposits and stock
 * documents to the backoffice. They also prepare EET fiscal data and drive receipt and ticket
 * printers. Network work runs through Retrofit callbacks or AsyncTask subclasses, and results
 * return through the BaseInterface listener, which must be set before any call that reports.
 * Orders, items and shifts carry a saved locked flag, which a send sets and its callback clears,
 * and a pending-send flag that stays set until the backoffice accepts the record.
 */
package cz.welrario.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import com.activeandroid.query.Select;

import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.elements.models.ElementButton;
import cz.welrario.pos.elements.models.ElementCategory;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.object.ButtonsKeeper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.Taxes;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import openeet.lite.EetRegisterRequest;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import cz.welrario.pos.utils.Utils;
import java.text.Normalizer;
import android.media.MediaPlayer;
import com.activeandroid.query.Delete;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.TransportOptions;
import cz.welrario.pos.utils.JsonUtils;
import io.sentry.core.Sentry;
import java.text.ParseException;
import java.util.Date;
import android.os.AsyncTask;
import java.util.Iterator;
import org.json.JSONArray;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
import android.text.TextUtils;
import com.epson.eposprint.EposException;
import cz.welrario.pos.translate.Localization;
import java.io.IOException;
import java.util.Locale;
import android.util.Log;
import cz.welrario.pos.elements.models.DepositElement;
import cz.welrario.pos.models.Coupons;

/**
 * Activity base that syncs server JSON into local ActiveAndroid rows, matching records by cloud_id
 * so a repeated sync updates rows instead of duplicating them.
 *
 * Activity base holding the import of one server order into the local ActiveAndroid tables.
 */
public class Base extends AppCompatActivity {

    /**
     * Local fallback counter for kitchen ticket numbers. getNextOrderIdKitchen rereads the stored
     * value on every call, so this field only mirrors the last number handed out, starting from
     * whatever the constructor loaded.
     */
    public int pref_last_order_id_kitchen = 1;
    /**
     * Bar counterpart of the kitchen counter, kept under its own preference key so the two
     * sequences advance independently.
     */
    public int pref_last_order_id_bar = 1;
    /**
     * Assigned only by setMock, which needs a LocationManager to register and feed the test GPS
     * provider.
     */
    protected LocationManager locMgr;
    /**
     * Static, so every construction of a Base overwrites it for all instances. getNextInvoiceId
     * reads this copy, not the stored preference, when it chooses the invoice id format.
     */
    public static boolean pref_is_local_invoice_id = false;

    /**
     * Text placed before and after the numeric counter by getNextInvoiceId. Both are loaded by the
     * constructor and default to empty text when nothing is stored.
     */
    public static String pref_prefix_invoice_id = "";
    public static String pref_subfix_invoice_id = "";

    /**
     * Tag strings that identify fragments. getFragment_Orders returns the same text as
     * FRAGMENT_ORDERS.
     */
    public static final String FRAGMENT_REPORT = "SalesFragment";
    public static final String FRAGMENT_ORDERS = "OrdersFragment";
    public static final String FRAGMENT_TRANSACTIONS = "TransactionFragment";
    public static final String FRAGMENT_TRANSACTIONS_DETAIL = "TransactionDetailFragment";
    public static final String FRAGMENT_SHIFTS = "ShiftsFragment";
    public static final String FRAGMENT_BROWSER = "WebBrowser";
    public static final String FRAGMENT_HARDWARE = "HardwareFragment";
    public static final String FRAGMENT_CASHDESK = "CashdeskFragment";
    public static final String FRAGMENT_BACKOFFICE = "BackofficeFragment";
    public static final String FRAGMENT_HELP = "HelpFragment";
    public static final String FRAGMENT_LOGINEMP = "LoginEmployeeFragment";
    public static final String FRAGMENT_WAREHOUSE = "WarehouseFragment";
    public static final String FRAGMENT_WAREHOUSE_OVERVIEW = "WarehouseOverviewFragment";
    //STATUS
    public static int STATUS_CREATE = 0;
    /**
     * Order status codes compared with Orders.getStatus. They are mutable statics, not constants.
     * sendOrderToBo skips orders still at STATUS_CREATE, and getOrdersFromBo asks the server for
     * STATUS_ORDER orders. PrintDeprecated chooses its printed title from the three warehouse
     * codes 10, 11 and 12.
     */
    public static int STATUS_PAID = 1;
    public static int STATUS_ORDER = 2;
    public static int STATUS_RETURN = 3;
    public static int STATUS_CANCEL = 4;
    public static int STATUS_REMOVE = 99;
    public static int STATUS_WAREHOUSE_DEPRECATION = 10;
    public static int STATUS_WAREHOUSE_STOCKING = 11;
    public static int STATUS_WAREHOUSE_INVENTORY = 12;

    //STATUS NOTIFICATION
    public static int STATUS_NOTIFICATION_GET_SYNC_BACKOFFICE = 1;
    /**
     * Kinds of status notification handed to MyApplication.showStatus together with an order's
     * local id. PrintInvoiceAsync shows its status under that id and cancels it with the same id.
     */
    public static int STATUS_NOTIFICATION_GET_INVOICE_ID = 2;
    public static int STATUS_NOTIFICATION_GET_EET = 3;
    public static int STATUS_NOTIFICATION_GET_PRINT = 4;
    public static int STATUS_NOTIFICATION_GET_KITCHEN = 5;
    public static int STATUS_NOTIFICATION_GET_ORDER_ID = 6;
    public static int STATUS_NOTIFICATION_SEND_INVOICE_BY_EMAIL = 7;
    public static int STATUS_NOTIFICATION_WORK_WITH_TRANSACTION = 8;
    public static int STATUS_NOTIFICATION_GET_BAR = 9;

    /**
     * Receives every asynchronous result in this class. Callbacks call it without a null check, so
     * it has to be set through setOnExecuteListner before any send, print, pull or EET call.
     */
    BaseInterface onExecuteListner;
    /**
     * Called only by getOrders: SyncWithBackoffice(true) once all downloaded orders are imported,
     * and false after a server error, a malformed reply or a network failure.
     */
    BaseInterfaceCheckOrders onExecuteListnerCheckOrders;
    /**
     * Read only by the static getInterfaceServiceWithTimeOutEET. sendToEET builds its client on
     * the ServiceGenerator backoffice URL instead.
     */
    public static String BASE_URL_EET = "https://eet-api.pos-vendor.example/";
    /**
     * Static mirrors of preferences, loaded by the constructor. isOnline and
     * setcPref_auto_send_to_bo change the stored auto-send preference but not this copy, which
     * keeps its value until the next construction.
     */
    public static boolean cPref_auto_bo_send = true;
    public static boolean cPref_use_shifts = false;
    public static boolean cPref_use_employees = false;

    /**
     * Kitchen codes 1 to 4 and bar codes 5 to 8 do not overlap. NOINIT is the highest code in each
     * group.
     * Kitchen results use 1 to 4 and bar results use 5 to 8. Both tasks report through the same
     * OrderPrinted call, so the status value alone tells which printer answered.
     */
    public static int STATUS_PRINTED_TO_KITCHEN_NOINIT = 4;
    //kitchen
    public static int STATUS_PRINTED_TO_KITCHEN_DONE = 1;
    public static int STATUS_PRINTED_TO_KITCHEN_ERROR = 2;
    public static int STATUS_PRINTED_TO_KITCHEN_CLOUD = 3;

    public static int STATUS_PRINTED_TO_BAR_NOINIT = 8;
    //bar
    public static int STATUS_PRINTED_TO_BAR_DONE = 5;
    public static int STATUS_PRINTED_TO_BAR_ERROR = 6;
    public static int STATUS_PRINTED_TO_BAR_CLOUD = 7;

    /**
     * Results of the invoice, free-text and paper-feed print tasks. They share the numbers 1 to 3
     * with the kitchen codes and are not passed through OrderPrinted.
     */
    public static int STATUS_PRINTED_INVOICE_DONE = 1;
    public static int STATUS_PRINTED_INVOICE_ERROR = 2;
    public static int STATUS_PRINTED_INVOICE_CLOUD = 3;

    /**
     * Static row buffer shared by every instance. The check, short check, warehouse and invoice
     * print tasks clear it and refill it from the order, and the three send tasks clear it.
     * AsyncTask.execute runs tasks one at a time on its serial executor, so one task's
     * fill-and-print is not interleaved with another task's.
     */
    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();


    /**
     * Static copy of the stored invoice counter. The constructor loads it, getNextInvoiceId
     * increments it, and sendOrderToBo sends it as last_invoice_id with every order payload.
     */
    public static long pref_last_invoice_id;
    final byte[] CodepageData = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x08, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12,
            0x13, 0x21, 0x22, 0x24, 0x25, 0x2E, 0x2F, 0x30, 0x31, 0x32, 0x33};
    public int PAYMENT_CREDIT_CARD = 2;

    //BO
    public static String cPref_ticket_operator = "";
    /**
     * Receipt header values read by the constructor. Street, name, city, postcode and the two
     * image sources default to null when unset; the other texts default to empty.
     * getPaymentCardMerchantInfo falls back to the operator text.
     */
    public static String cPref_ticket_street;
    public static String cPref_ticket_name;
    public static String cPref_ticket_city;
    public static String cPref_ticket_postcode;
    public static String cPref_ticket_telephone = "";
    public static String cPref_ticket_email = "";
    public static String cPref_ticket_website = "";
    public static String cPref_ticket_ic = "";
    public static String cPref_ticket_dic = "";
    public static String cPref_ticket_footer_text = "";
    public static String cPref_ticket_under_store_info_text = "";

    /**
     * Whether the receipt prints a logo and a footer image, with their sources below. All four
     * come from preferences in the constructor.
     */
    public static boolean cPref_ticket_print_logo = false;
    public static boolean cPref_ticket_print_footer = false;
    public static String cPref_ticket_logo_src;
    public static String cPref_ticket_footer_src;

    JSONParser jParser = new JSONParser();
    Map<String, String> data = new HashMap<String, String>();
    String TAG = "Base";
    /**
     * Sent as the first two arguments of every backoffice request. The token stays null until a
     * login has stored pref_auth_token, and both stay null for instances built with the
     * no-argument constructor.
     */
    String auth_token = null;
    String device_id = null;
    /**
     * Overwritten by the constructor from pref_ticket_name, so this default only holds for
     * instances made with the no-argument constructor.
     */
    String sales_channel_name = "Pokladna";

    private boolean tarifOnline = true;
    private String activity = null;
    private ArrayList<ItemsInOrder> vio = new ArrayList<>();
    /**
     * Context given to the two-argument constructor. Several tasks cast it to
     * MainBackofficeActivity to reach the printers and the logged employee, so those paths work
     * only when the context is that activity.
     */
    private Context context;
    /**
     * Progress dialog built on the constructor's context. Tasks show it in onPreExecute and
     * dismiss it in onPostExecute.
     */
    protected LoadingDialog pDialog;
    private SharedPreferences prefs;
    /**
     * Filled only when the context is MainBackofficeActivity. The public getLoggedEmployee method
     * below reads the employee id from preferences and does not use this field.
     */
    private Employees loggedEmployee;
    /**
     * Prefix joined to tab_image_src and image_src in saveButtonsByJson to build the stored image
     * addresses.
     */
    String pref_url_cdn = "https://cdn.pos-vendor.example/images/content-size/";
    /**
     * Default shared preferences, the same store as prefs. Most getters read through this field at
     * call time, so later edits to the preferences take effect without rebuilding the instance.
     */
    SharedPreferences preferences;

    /**
     * Used when Android creates the activity itself. context, preferences, the tokens and the
     * dialog stay null, so the preference getters and network calls need an instance made with the
     * other constructor.
     */
    public Base() {
    }

    /**
     * Copies the stored settings into fields once. Static fields are shared, so constructing
     * another Base after the preferences change updates them for every existing instance too.
     */
    public Base(Context context, String activity) {
        this.context = context;
        this.activity = activity;
        pDialog = new LoadingDialog(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        auth_token = prefs.getString("pref_auth_token", null);
        // ANDROID_ID identifies this device to the backoffice on every request.
        device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        sales_channel_name = prefs.getString("pref_ticket_name", "Pokladna");

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        cPref_ticket_street = preferences.getString("pref_ticket_street", null);
        cPref_ticket_name = preferences.getString("pref_ticket_name", null);
        cPref_ticket_operator = preferences.getString("pref_ticket_operator", "");
        cPref_ticket_city = preferences.getString("pref_ticket_city", null);
        cPref_ticket_postcode = preferences.getString("pref_ticket_postcode", null);
        cPref_ticket_telephone = preferences.getString("pref_ticket_telephone", "");
        cPref_ticket_email = preferences.getString("pref_ticket_email", "");
        cPref_ticket_website = preferences.getString("pref_ticket_website", "");
        cPref_ticket_ic = preferences.getString("pref_ticket_ic", "");
        cPref_ticket_dic = preferences.getString("pref_ticket_dic", "");
        cPref_ticket_footer_text = preferences.getString("pref_ticket_footer_text", "");
        cPref_ticket_under_store_info_text = preferences.getString("pref_ticket_under_store_info_text", "");
        cPref_ticket_print_logo = preferences.getBoolean("pref_ticket_print_logo", false);
        cPref_ticket_print_footer = preferences.getBoolean("pref_ticket_print_footer", false);
        cPref_ticket_logo_src = preferences.getString("pref_ticket_logo_src", null);
        cPref_ticket_footer_src = preferences.getString("pref_ticket_footer_src", null);
        cPref_use_shifts = preferences.getBoolean("pref_use_shifts", false);
        cPref_use_employees = preferences.getBoolean("pref_use_employees", false);
        cPref_auto_bo_send = preferences.getBoolean("pref_use_auto_bo_send", true);
        tarifOnline = preferences.getBoolean("pref_online", true);
        pref_last_order_id_kitchen = preferences.getInt("pref_order_id_kitchen", 1);
        pref_last_order_id_bar = preferences.getInt("pref_order_id_bar", 1);
        pref_is_local_invoice_id = preferences.getBoolean("pref_is_local_invoice_id", false);
        pref_last_invoice_id = preferences.getLong("pref_invoice_id", 0);
        pref_prefix_invoice_id = preferences.getString("pref_prefix_invoice_id", "");
        pref_subfix_invoice_id = preferences.getString("pref_subfix_invoice_id", "");

        // Only the backoffice activity knows the logged employee
        try {
            // Any other context throws ClassCastException here, which is swallowed and leaves the
            // field null.
            loggedEmployee = ((MainBackofficeActivity) context).getLoggedEmployee();
        } catch (ClassCastException e) {
        }
    }

    /**
     * Static factory that builds a new OkHttp client and Retrofit instance on each call. Connect
     * and read timeouts both take the given seconds, and Gson is the only converter. Passing 30
     * gives each phase up to 30 seconds.
     */
    public static WelrarioAPI getInterfaceServiceWithTimeOutEET(int seconds) {
        //HttpLoggingInterceptor
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Request and response logging is turned off.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        //OkHttpClient
        OkHttpClient okClient = new OkHttpClient.Builder()
                .readTimeout(seconds, TimeUnit.SECONDS)
                .connectTimeout(seconds, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .build();
        //Interface service
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL_EET)
                .client(okClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(WelrarioAPI.class);
    }

    /**
     * Rounds at the given number of decimals by scaling, rounding to a long and scaling back.
     * round(12.3456, 2) scales to 1234.56, rounds to 1235 and returns 12.35. Negative places throw
     * IllegalArgumentException. The result stays meaningful only while value times 10 to the power
     * of places fits in a long.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        // Math.round rounds halves toward positive infinity, so round(2.5, 0) gives 3.0 and
        // round(-2.5, 0) gives -2.0.
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Read from preferences on each call, not cached, like the other preference getters here, so a
     * change in settings applies at once.
     */
    public boolean iscPref_rounded_price() {
        return preferences.getBoolean("pref_rounded_price", false);
    }

    /**
     * Unlike String.valueOf(char[]) overload resolution, this always takes an Object, so null
     * yields the text null instead of throwing.
     */
    public String valueOf(Object obj) {
        return (obj == null) ? "null" : obj.toString();
    }

    /**
     * Lists the sale buttons of one tab, or of the top level when category is null, in ordinal
     * order and capped at 500. The left join to Element keeps only sellable items: one without
     * inventory, one allowed to sell over stock, or one whose element quantity is above zero. An
     * inventory item with no element has a null quantity, so it is hidden unless it may sell over
     * stock.
     */
    public List<Buttons> getAllSubProducts(ButtonsKeeper category) {


        List<Buttons> buttons = new ArrayList<Buttons>();
        List<Buttons> buttonsRaw = (category == null) ?
                new Select("b.*")
                        .from(Buttons.class).as("b")
                        .join(Items.class).as("i").on("b.item = i.id")
                        .leftJoin(Element.class).as("e").on("i.element = e.id")
                        .where("(i.inventory = 0 OR i.sell_over_stock = 1 OR e.quantity>0) AND b.tab IS NULL")
                        .orderBy("b.ordinal_number ASC").limit(500)
                        .execute() :
                new Select("b.*")
                        .from(Buttons.class).as("b")
                        .join(Items.class).as("i").on("b.item = i.id")
                        .leftJoin(Element.class).as("e").on("i.element = e.id")
                        .where("(i.inventory = 0 OR i.sell_over_stock = 1 OR e.quantity>0) AND b.tab = ?", category.getTab().getId())
                        .orderBy("b.ordinal_number ASC").limit(500)
                        .execute();

        // The rows are copied into a fresh ArrayList, so the caller owns the returned list.
        for (Buttons btn : buttonsRaw) {
            buttons.add(btn);
        }
        return buttons;
    }

    /**
     * Same tab rule as getAllSubProducts, but without the stock filter and the 500 cap. Items that
     * are out of stock are listed too.
     */
    public List<Buttons> getAllSubProductsWarehouse(ButtonsKeeper category) {


        List<Buttons> buttons = new ArrayList<Buttons>();
        List<Buttons> buttonsRaw = (category == null) ?
                new Select("b.*")
                        .from(Buttons.class).as("b")
                        .join(Items.class).as("i").on("b.item = i.id")
                        .where("b.tab IS NULL")
                        .orderBy("b.ordinal_number ASC")
                        .execute() :
                new Select("b.*")
                        .from(Buttons.class).as("b")
                        .join(Items.class).as("i").on("b.item = i.id")
                        .where("b.tab = ?", category.getTab().getId())
                        .orderBy("b.ordinal_number ASC")
                        .execute();
        for (Buttons btn : buttonsRaw) {
            buttons.add(btn);
        }
        return buttons;
    }

    /**
     * Wraps the elements of one category, or those with no category when it is null, as
     * ElementButton in name order. The tab's cloud id is compared with the element_category
     * column. getElementCategories fills that cloud id with the category's local id, and
     * ActiveAndroid stores a reference column as the local id of the referenced row.
     */
    public List<ElementButton> getElementsByCategory(Tabs category) {
        List<ElementButton> buttons = new ArrayList<>();

        List<Element> buttonsRaw = (category == null) ?
                new Select().from(Element.class).where("element_category IS NULL").orderBy("name").execute() :
                new Select().from(Element.class).where("element_category = ?", category.getCloud_id()).orderBy("name").execute();
        for (Element el : buttonsRaw) {
            ElementButton element = new ElementButton();
            element.setCloud_id(el.getCloudId());
            element.setColor(el.getColor());
            element.setName(el.getName());
            element.setElement(el);
            buttons.add(element);
        }
        return buttons;
    }

    /**
     * Turns element categories into Tabs in name order, skipping categories whose amount is zero.
     * Each Tabs gets the category's local id as its cloud id, which getElementsByCategory then
     * matches.
     */
    public List<Tabs> getElementCategories() {
        List<Tabs> tabs = new ArrayList<Tabs>();
        List<ElementCategory> elementCategories = new Select().from(ElementCategory.class)
                .orderBy("name ASC")
                .execute();
        for (ElementCategory ec : elementCategories) {
            if (ec.getAmount() != 0) {
                Tabs itemTabs = new Tabs();
                itemTabs.setCloud_id(ec.getId());
                itemTabs.setColor(ec.getColor());
                itemTabs.setName(ec.getName());

                tabs.add(itemTabs);
            }
        }
        return tabs;
    }

    /**
     * Returns every row of the order, dependent rows included, with no ordering clause.
     */
    public List<ItemsInOrder> getAllPINO(Orders order) {
        return new Select()
                .from(ItemsInOrder.class)
                .where("orders = ?", order.getId())
                .execute();
    }

    /**
     * Applies the order's percentage discount to its total: 200 with a discount of 10 gives 200 -
     * 2 x 10 = 180. A zero or negative discount returns the total unchanged.
     */
    public double getTotalPriceOfOrder(Orders order) {
        double price = order.getCostTotal();
        if (order.getDiscount() > 0) {
            price = price - ((price / 100) * order.getDiscount());
        }

        return price;
    }

    public List<Tabs> getAllCategories() {
        return new Select()
                        .from(Tabs.class)
                        .orderBy("ordinal_number ASC")
                        .execute();
    }


    /**
     * Client without explicit timeouts, so OkHttp's defaults apply. Most backoffice calls go
     * through it, and each call builds a new client and Retrofit instance.
     */
    public WelrarioAPI getInterfaceService() {
        //HttpLoggingInterceptor
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        //OkHttpClient
        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build();
        //Interface service
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ServiceGenerator.getBaseUrl())
                .client(okClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(WelrarioAPI.class);
    }

    /**
     * Client with equal connect and read timeouts. The scalars converter is registered before
     * Gson, and Retrofit asks converters in order, so plain string bodies go through scalars and
     * everything else through Gson.
     */
    public WelrarioAPI getInterfaceServiceWithTimeOut(int seconds, String baseUrl) {
        //HttpLoggingInterceptor
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        //OkHttpClient
        OkHttpClient okClient = new OkHttpClient.Builder()
                .readTimeout(seconds, TimeUnit.SECONDS)
                .connectTimeout(seconds, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .build();
        //Interface service
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(WelrarioAPI.class);
    }

    public boolean iscPref_mobile_sync() {
        return preferences.getBoolean("pref_use_mobile_sync", false);
    }

    /**
     * Defaults to true, matching the constructor's default for cPref_auto_bo_send. isOnline
     * rewrites this preference whenever a network is present.
     */
    public boolean iscPref_auto_send_to_bo() {
        return preferences.getBoolean("pref_use_auto_bo_send", true);
    }

    /**
     * PrintCheckInvoice uses this to choose between the compact PrintCheckShort and the full
     * PrintCheck.
     */
    public boolean isCheckShort() {
        return preferences.getBoolean("pref_is_check_short", false);
    }

    /**
     * commit writes synchronously, so the value is stored before the method returns. isOnline
     * calls this on every check that finds a network.
     */
    public void setcPref_auto_send_to_bo(Boolean auto) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_use_auto_bo_send", auto);
        editor.commit();
    }

    /**
     * Stores the payment terminal address. getPaymentTerminalIP reads it back and returns empty
     * text when nothing was stored.
     */
    public void setPaymentTerminalIP(String ip) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_payment_terminal_ip", ip);
        editor.commit();
    }

    /**
     * Stores the terminal port. getPaymentTerminalPort returns 0 when nothing was stored.
     */
    public void setPaymentTerminalPort(int port) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("pref_payment_terminal_port", port);
        editor.commit();
    }

    public String getPaymentTerminalIP() {
        return preferences.getString("pref_payment_terminal_ip", "");
    }

    public int getPaymentTerminalPort() {
        return preferences.getInt("pref_payment_terminal_port", 0);
    }

    /**
     * pref_is_waiter holds a number, not a flag. Any value above zero marks this device as a
     * waiter terminal, and getMainRegisterId returns the same number as the main register's id.
     */
    public boolean iscPref_waiter() {
        return preferences.getInt("pref_is_waiter", 0) > 0;
    }

    public int getMainRegisterId() {
        return preferences.getInt("pref_is_waiter", 0);
    }

    public boolean isPushyEnabled() {
        return preferences.getBoolean("pref_pushy_enabled", false);
    }

    /**
     * Seconds used for both connect and read timeouts of clients built with
     * getInterfaceServiceWithTimeOut; 30 when unset.
     */
    public int getTimeoutSeconds() {
        return preferences.getInt("pref_timeout_receipt_send", 30);
    }

    public boolean iscPref_logout_after_close_order() {
        return preferences.getBoolean("pref_logout_after_close_order", false);
    }

    /**
     * When pref_use_employees was never stored, the answer is whether any active employee exists.
     * Java evaluates the default argument first, so the employee query runs on every call, even
     * when the preference is set.
     */
    public boolean getActiveEmployeesModule() {
        return preferences.getBoolean("pref_use_employees", new Select().from(Employees.class).where("active=?", true).execute().size() > 0);
    }

    /**
     * Reserves the next receipt number. It rereads the stored counter, adds one and commits before
     * building the text, so every call uses up a number even if the order is later dropped. With
     * prefix A, suffix -B and a stored 41, it stores 42 and returns xA42-B, or A42-B when local
     * invoice ids are on or backoffice use on SIM is restricted.
     */
    public String getNextInvoiceId() {
        SharedPreferences.Editor editor = preferences.edit();
        pref_last_invoice_id = preferences.getLong("pref_invoice_id", 0);
        pref_last_invoice_id++;
        editor.putLong("pref_invoice_id", pref_last_invoice_id);
        editor.commit();
        return (!pref_is_local_invoice_id && !getRestrictBackofficeOnSim()) ?
                valueOf("x" + pref_prefix_invoice_id + pref_last_invoice_id + pref_subfix_invoice_id) :
                valueOf(pref_prefix_invoice_id + pref_last_invoice_id + pref_subfix_invoice_id);
    }

    /**
     * Registers a GPS test provider and pushes one fixed location to it. Android accepts this only
     * when the app is allowed to supply mock locations; otherwise it throws SecurityException. The
     * stored fix ends with an accuracy of 500 metres and an altitude of 0.
     */
    public void setMock(double lattitude, double longitude, float bearing) {

        locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locMgr.addTestProvider(
                LocationManager.GPS_PROVIDER,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                1,
                1);

        Location newLocation = new Location(LocationManager.GPS_PROVIDER);

        newLocation.setLatitude(lattitude);
        newLocation.setLongitude(longitude);
        newLocation.setAccuracy(bearing);
        newLocation.setAltitude(0);
        newLocation.setAccuracy(500);
        newLocation.setTime(System.currentTimeMillis());

        // From API 17, a test location without elapsed realtime nanoseconds counts as incomplete
        // and is rejected, so the timestamp is set before setTestProviderLocation.
        if (Build.VERSION.SDK_INT >= 17) {
            newLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }

        // The provider is enabled and marked available before the location is pushed, so listeners
        // on GPS_PROVIDER receive it.
        locMgr.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locMgr.setTestProviderStatus(LocationManager.GPS_PROVIDER,
                LocationProvider.AVAILABLE, null, System.currentTimeMillis());
        locMgr.setTestProviderLocation(LocationManager.GPS_PROVIDER, newLocation);
    }

    /**
     * Hands out the stored kitchen number and stores the next one. A stored 7 returns 7 and leaves
     * 8; with nothing stored, the first call returns 1. notObtainKitchenId uses this when the
     * backoffice cannot supply a number.
     */
    public int getNextOrderIdKitchen() {
        SharedPreferences.Editor editor = preferences.edit();
        pref_last_order_id_kitchen = preferences.getInt("pref_order_id_kitchen", 1);
        int orderId = pref_last_order_id_kitchen;
        pref_last_order_id_kitchen++;
        editor.putInt("pref_order_id_kitchen", pref_last_order_id_kitchen);
        editor.commit();
        return orderId;
    }

    /**
     * Bar counterpart of getNextOrderIdKitchen with its own stored counter, so kitchen and bar
     * numbers advance independently.
     */
    public int getNextOrderIdBar() {
        SharedPreferences.Editor editor = preferences.edit();
        pref_last_order_id_bar = preferences.getInt("pref_order_id_bar", 1);
        int orderId = pref_last_order_id_bar;
        pref_last_order_id_bar++;
        editor.putInt("pref_order_id_bar", pref_last_order_id_bar);
        editor.commit();
        return orderId;
    }

    /**
     * The persistable overload. Android calls it only for activities declared with
     * persistableMode; the ordinary onCreate(Bundle) is not overridden here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Reports whether a network is connected or connecting. As a side effect it stores the
     * auto-send preference: off on mobile data when backoffice use on SIM is restricted, and on
     * for any other connected network. With no active network it returns false and leaves the
     * preference alone.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            int type = activeNetworkInfo.getType();
            if (type == ConnectivityManager.TYPE_MOBILE && getRestrictBackofficeOnSim()) {
                setcPref_auto_send_to_bo(false);
            } else {
                setcPref_auto_send_to_bo(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Each of these three wrappers starts one AsyncTask that builds the payload and posts it.
     * Results arrive later through the listener.
     */
    public void deprecationSendToBo(Orders order) {
        new sendDeprecationToBo(order).execute();
    }

    public void depositSendToBo(Deposit deposit) {
        new sendDepositToBo(deposit).execute();
    }

    public void itemSendToBo(Items item) {
        new sendItemToBoExecute(item).execute();
    }

    /**
     * Starts one send task per shift still marked need_sync. A shift already locked by a running
     * send is skipped inside the task, so calling this twice does not post a shift twice while a
     * request is open.
     */
    public void checkSyncShifts() {
        List<Shifts> sh = new Select()
                .from(Shifts.class)
                .where("need_sync =?", true)
                .execute();
        if (sh.size() > 0) {
            for (Shifts sn : sh) {
                new sendShiftToBo(sn).execute();
            }
        }
    }

    public void sendToBo(Orders order) {
        // Unsynced shifts go first; the order is sent later
        if (isActiveShiftModule()) {
            List<Shifts> sh = new Select()
                    .from(Shifts.class)
                    .where("need_sync =?", true)
                    .execute();
            if (sh.size() > 0) {
                for (Shifts sn : sh) {
                    new sendShiftToBo(sn).execute();
                }
                // Returning here skips both the status notification and the order task. The order
                // goes out only on a later call made when no shift needs sync.
                return;
            }
        }
        ((MyApplication) context.getApplicationContext()).showStatus(order.getId().intValue(),
                STATUS_NOTIFICATION_GET_SYNC_BACKOFFICE, "\u00da\u010dtenka " + order.getName());
        // The task ignores orders still at STATUS_CREATE and only marks an already locked order as
        // pending.
        new sendOrderToBo(order).execute();
    }

    /**
     * Callbacks to the screen that owns this Base. Retrofit callbacks and onPostExecute run on the
     * main thread, but sendOrderToBo calls FinishTransaction from doInBackground when the order is
     * already locked. Implementations therefore cannot assume the UI thread there.
     */
    public interface BaseInterface {

        void FinishOrder(Object mainBackofficeTransaction);
        void ReorderItem();
        void CancalInvoice(boolean b);
        void BarcodeCheck(String code);
        void SendMessage(String barcode);
        void FinishTransaction(Object trans);
        void FinishEET(Orders tran);
        void UpdateOrder(Orders orderModel);
        void TransactionNotSend(Object trans, String messageResponse);
        /**
         * PrintToKitchenAsync and PrintToBarAsync call this from onPostExecute with their status
         * code and a null model.
         */
        void OrderPrinted(Orders order, int status, String model);
        void UpdateCustomer(Customers baseModel);
    }

    public interface BaseInterfaceCheckOrders {
        /**
         * true after a successful order download; false after a server error, a malformed reply or
         * a network failure.
         */
        void SyncWithBackoffice(boolean hasshift);
    }

    /**
     * Creates the item on the backoffice when it has no cloud id yet, and otherwise updates it. On
     * success it stores the returned id and saves before re-importing the reply, so saveItemByJson
     * finds this same row by cloud id instead of inserting a second one. Any other outcome only
     * unlocks the item, leaving it unsynced for a later itemSendToBo.
     */
    private void sendItemToBO(final Items item, JsonObject json){

        WelrarioAPI apiService = getInterfaceServiceWithTimeOut(getTimeoutSeconds(), ServiceGenerator.getBaseUrl());
        Call<JsonObject> call = null;
        if(item.getCloud_id() == 0) {
            call = apiService.createItem(auth_token, device_id, json);
        }else{
            call = apiService.updateItem(auth_token, device_id, json, item.getCloud_id());
        }
        call.enqueue(new Callback<JsonObject>(){

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject json = response.body();
                // As with every reply handled in this class, err 0 means the server accepted the
                // request.
                if(json.get("err").getAsInt() == 0) {
                    item.setCloud_id(json.get("id").getAsLong());
                    item.synced();
                    item.setLocked(false);
                    item.save();
                    saveItemByJson(json.get("data").getAsJsonObject());
                } else {
                    item.setLocked(false);
                    item.save();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);
                item.setLocked(false);
                item.save();
                call.cancel();
            }

        });
    }

    /**
     * Registers the printer with the backoffice. A non-zero err, a missing field or an empty body
     * shows the no-internet message and stops without FinishOrder. Success stores the cloud id and
     * then calls FinishOrder(null). A network failure also calls FinishOrder(null), after its
     * message.
     */
    private void syncPrinterWithBo(final Printers printer, JsonObject json){

        WelrarioAPI apiService = getInterfaceServiceWithTimeOut(getTimeoutSeconds(), ServiceGenerator.getBaseUrl());
        Call<JsonObject> call = apiService.addPrinter(auth_token, device_id, json);
        call.enqueue(new Callback<JsonObject>(){

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject json = response.body();
                // NumberFormatException is an IllegalArgumentException, so a non-numeric err or id
                // lands in the first catch. A null body or missing key gives the
                // NullPointerException. Both end like an err reply.
                try {
                    if (json.get("err").getAsInt() != 0) {
                        onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                    } else {
                        printer.setCloud_id(json.get("id").getAsLong());
                        printer.save();
                    }
                } catch (IllegalArgumentException exception){
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                    return;
                } catch (NullPointerException exception){
                    onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                    return;
                }

                onExecuteListner.FinishOrder(null);

            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailable));
                onExecuteListner.FinishOrder(null);
                call.cancel();
            }

        });
    }

    /* EET STUFFS */
    public void prepareEETData(final Orders order) throws JSONException {
        Calendar cal = Calendar.getInstance();
        double overal_price = 0;

        // ZZZZZ writes the zone offset with a colon, for example +01:00. The sale time is
        // formatted in the device time zone.
        String dataFromOrder = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                .format(order.getDate_of_paid());

        JsonObject payload = new JsonObject();
        JsonObject jsonobject = new JsonObject();
        JSONObject eetdatas = getEETdata();
        // Total of the sale. The tax breakdown below is added only for VAT payers.
        payload.addProperty("celk_trzba", order.getCostTotal());

        // For each rate 21, 15 and 10, the code looks up a used tax with that rate. When the
        // order's tax for it is non-zero, it sends the tax and the base, which is cost at that
        // rate minus its tax: cost 121 with tax 21 gives dan1 21 and zakl_dan1 100. A missing tax
        // row passes null into the Orders helpers.
        if (isVatPayer()) {
            if (order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()) != 0) {
                payload.addProperty("dan1", order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()));
                payload.addProperty("zakl_dan1", order.getCostTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()) - order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()));
            }
            if (order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()) != 0) {
                payload.addProperty("dan2", order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()));
                payload.addProperty("zakl_dan2", order.getCostTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()) - order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()));
            }
            if (order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()) != 0) {
                payload.addProperty("dan3", order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()));
                payload.addProperty("zakl_dan3", order.getCostTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()) - order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()));
            }
            if (order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 0).executeSingle()) != 0) {
                payload.addProperty("zakl_nepodl_dph", order.getCostTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 0).executeSingle()) - order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 0).executeSingle()));
            }

            // The pouzit_zboz1 to 3 amounts come from getPouzitZbozTotalByTax per rate and are
            // added only when non-zero.
            if (order.getPouzitZbozTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()) != 0) {
                payload.addProperty("pouzit_zboz1", order.getPouzitZbozTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()));
            }
            if (order.getPouzitZbozTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()) != 0) {
                payload.addProperty("pouzit_zboz2", order.getPouzitZbozTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()));
            }
            if (order.getPouzitZbozTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()) != 0) {
                payload.addProperty("pouzit_zboz3", order.getPouzitZbozTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()));
            }
        } /* VatPayer */

        // Identity fields come from the stored EET settings; the receipt number, message uuid and
        // sale time come from the order.
        payload.addProperty("dic_popl", eetdatas.getString("dic_popl"));
        payload.addProperty("id_provoz", eetdatas.getString("id_provoz"));
        payload.addProperty("id_pokl", eetdatas.getString("id_pokl"));
        payload.addProperty("porad_cis", order.getInvoiceId());
        payload.addProperty("uuid_zpravy", order.getUuid());
        payload.addProperty("dat_trzby", dataFromOrder);
        payload.addProperty("rezim", eetdatas.getInt("rezim"));
        // Sums the final prices of this order's rows whose item has liability_tender 2. The sum is
        // sent as urceno_cerp_zuct only when positive: rows of 150 and 50 send 200.
        List<Items> items_debts = new Select().from(Items.class).where("liability_tender = ?", 2).execute();
        for (Items item_debts : items_debts) {
            List<ItemsInOrder> inorders_debts = new Select().from(ItemsInOrder.class).where("item = ?", item_debts.getId()).where("orders = ?", order.getId()).execute();
            for (ItemsInOrder inorder_debts : inorders_debts) {
                overal_price = overal_price + inorder_debts.getFinalPrice();
            }
        }
        if (overal_price > 0)
            payload.addProperty("urceno_cerp_zuct", overal_price);
        // The accumulator is reset and reused for the second sum. It covers payment rows of this
        // order whose payment reference is 7 and is sent as cerp_zuct only when positive.
        overal_price = 0;
        List<PaymentsInOrders> payment_list = new Select().from(PaymentsInOrders.class).where("payment = ?", 7).where("orders = ?", order.getId()).execute();
        for (PaymentsInOrders payment : payment_list) {
            overal_price = overal_price + payment.getAmount();
        }
        if (overal_price > 0)
            payload.addProperty("cerp_zuct", overal_price);

        jsonobject.add("eet", payload);

        // rezim is stored on the order before sending, so the offline path and later backoffice
        // sends see the same value.
        order.setRezim(eetdatas.getInt("rezim"));
        order.save();

        // When the backoffice is online, it relays the payload; otherwise the order is signed
        // locally. A missing certificate file clears need_send_to_eet, so later offline attempts
        // skip the order. Any other error keeps the flag and only saves.
        if (((MyApplication) context.getApplicationContext()).isBackoffice_online(null, "")) {
            sendToEET(order, jsonobject);
        } else {
            try {
                obtainOfflineEETData(order);
            } catch (FileNotFoundException f) {
                onExecuteListner.SendMessage(context.getResources().getString(R.string.EETcertNotFound));
                order.setNeed_send_to_eet(false);
                order.save();
                onExecuteListner.UpdateOrder(order);
            } catch (Exception e) {
                onExecuteListner.SendMessage(e.getMessage());
                order.save();
                onExecuteListner.UpdateOrder(order);
            }
        }
    }

    /**
     * Posts the EET payload through the backoffice and copies the returned fiscal data onto the
     * order. On success need_send_to_bo is set, so the order goes to the backoffice again with its
     * new codes. An err reply or a network failure falls back to offline signing.
     */
    public void sendToEET(final Orders order, JsonObject eet){
        WelrarioAPI apiService = getInterfaceServiceWithTimeOut(getTimeoutSeconds(), ServiceGenerator.getBaseUrl());
        Call<JsonObject> call = apiService.sendToEET(auth_token, device_id, eet);

        call.enqueue(new Callback<JsonObject>(){

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject json = response.body();
                if(json.get("err").getAsInt() == 0) {
                    order.setNeed_send_to_bo(true);
                    order.setInvoiceId(json.get("porad_cis").getAsString());
                    order.setUuid(json.get("uuid").getAsString());
                    if(json.get("err").getAsInt() == 0) {
                        order.setBkp(json.get("bkp").getAsString());
                        order.setFik(json.get("fik").getAsString());
                        order.setPkp(json.get("pkp").getAsString());
                        // dat_prij arrives in seconds and is stored in milliseconds, so 5 becomes
                        // 5000.
                        order.setEet_date(json.get("dat_prij").getAsLong() * 1000);
                        order.setDic_popl(json.get("dic_popl").getAsString());
                        order.setId_pokl(json.get("id_pokl").getAsString());
                        order.setId_provoz(json.get("id_provoz").getAsInt());
                        order.setRezim(json.get("rezim").getAsInt());
                    }
                    order.save();
                    onExecuteListner.UpdateOrder(order);
                } else {
                    // If offline signing throws, the backoffice is marked offline and the order is
                    // saved as it is, still marked for EET.
                    try {
                        obtainOfflineEETData(order);
                    } catch (Exception e){
                        ((MyApplication)context.getApplicationContext()).setBackoffice_online(false);
                        onExecuteListner.SendMessage(e.getMessage());
                        order.save();
                        onExecuteListner.UpdateOrder(order);
                    }

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                onExecuteListner.SendMessage(context.getResources().getString(R.string.TheInternetIsNotAvailableDialog));
                ((MyApplication)context.getApplicationContext()).setBackoffice_online(false);
                // The order is saved and reported here only when offline signing throws; on
                // success obtainOfflineEETData reports it itself.
                try {
                    obtainOfflineEETData(order);
                } catch (Exception e){
                    order.save();
                    onExecuteListner.UpdateOrder(order);
                }
                call.cancel();
            }

        });
    }

    /**
     * Signs the order locally with the certificate stored as cert.p12 in the app's private eet
     * directory, through the openeet-lite request builder. It acts only when the order still needs
     * EET and has no PKP, so an order already signed keeps its codes. Only BKP and PKP are
     * produced here; no FIK is set. UpdateOrder is called whether or not anything was signed.
     */
    private void obtainOfflineEETData(Orders order) throws Exception {

        if(order.getNeed_send_to_eet() && order.getPkp().isEmpty()) {

            JSONObject eetdatas = getEETdata();
            Calendar cal = Calendar.getInstance();

            String dataFromOrder = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                    .format(order.getDate_of_paid());
            // Marks the order as changed now, so a later backoffice send carries the signing
            // moment as date_of_last_changed.
            order.setDate_of_last_changed(cal.getTimeInMillis());

            order.setRezim(eetdatas.getInt("rezim"));

            File certFile =  new File(context.getDir("eet", MODE_PRIVATE) + "/cert.p12");
            // Unlike the online payload, every tax field is passed even when zero. The
            // pkcs12password key, written by setEETPassword, is preferred over the password key.
            EetRegisterRequest eetRegisterRequest = EetRegisterRequest.builder()
                    .dic_popl(eetdatas.getString("dic_popl"))
                    .id_provoz(eetdatas.getString("id_provoz"))
                    .id_pokl(eetdatas.getString("id_pokl"))
                    .porad_cis(order.getInvoiceId())
                    .dat_trzby(dataFromOrder)
                    .celk_trzba(order.getCostTotal())
                    .rezim(eetdatas.getInt("rezim"))
                    .pkcs12(EetRegisterRequest.loadStream(new FileInputStream(certFile)))
                    .pkcs12password(eetdatas.has("pkcs12password") ? eetdatas.getString("pkcs12password") : eetdatas.getString("password"))
                    .dan1(order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()))
                    .dan2(order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()))
                    .dan3(order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()))
                    .zakl_dan1(order.getCostTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()) - order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()))
                    .zakl_dan2(order.getCostTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()) - order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()))
                    .zakl_dan3(order.getCostTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()) - order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()))
                    .zakl_nepodl_dph(order.getCostTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 0).executeSingle()) - order.getTaxTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 0).executeSingle()))
                    .pouzit_zboz1(order.getPouzitZbozTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 21).executeSingle()))
                    .pouzit_zboz2(order.getPouzitZbozTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 15).executeSingle()))
                    .pouzit_zboz3(order.getPouzitZbozTotalByTax(new Select().from(Taxes.class).where("used =?", true).where("tax = ?", 10).executeSingle()))
                    .overeni(false)
                    .build();

            // formatBkp and formatPkp return the codes computed from the request and the
            // certificate. They are saved together with the identity fields used to compute them.
            order.setBkp(eetRegisterRequest.formatBkp());
            order.setDic_popl(eetdatas.getString("dic_popl"));
            order.setId_pokl(eetdatas.getString("id_pokl"));
            order.setId_provoz(eetdatas.getInt("id_provoz"));
            order.setRezim(eetdatas.getInt("rezim"));
            order.setPkp(eetRegisterRequest.formatPkp());
            order.save();
        }
        onExecuteListner.UpdateOrder(order);
    }
    /* end EET */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == IntentIntegrator.REQUEST_CODE && resultCode == RESULT_OK) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if(scanResult != null) {
                Fragment f1 = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                f1.onActivityResult(requestCode, resultCode, intent);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The listener is stored by reference. Setting a new one redirects the results of requests
     * already in flight, because callbacks read the field when they fire.
     */
    public void setOnExecuteListner(BaseInterface mOnExecuteListner) {
        onExecuteListner = mOnExecuteListner;
    }
    public void setOnExecuteListnerCheckOrders(BaseInterfaceCheckOrders mOnExecuteListner) {
        onExecuteListnerCheckOrders = mOnExecuteListner;
    }

    /**
     * Upserts an item from server JSON by its cloud id; the new-row and existing-row branches set
     * the same fields. A JSON null makes Gson's getAs methods throw UnsupportedOperationException,
     * which each optional field turns into a default. A key missing altogether gives a null
     * element and a NullPointerException, which only some catches handle. name and weigh have no
     * fallback.
     */
    public Items saveItemByJson(JsonElement element){
        Items itemDb = new Select().from(Items.class).
                where("cloud_id = ?",element.getAsJsonObject().get("id").getAsInt()).
                executeSingle();

        if (itemDb == null){
            Items newItem = new Items();
            newItem.setCloud_id(element.getAsJsonObject().get("id").getAsLong());
            try {
                newItem.setDiscount(element.getAsJsonObject().get("discount").getAsDouble());
            }catch (UnsupportedOperationException | NumberFormatException exception){
                newItem.setDiscount(0.00);
            }
            try {
                newItem.setDiscount_in_amount(element.getAsJsonObject().get("discount_in_amount").getAsDouble());
            }catch (UnsupportedOperationException | NumberFormatException exception){
                newItem.setDiscount_in_amount(0.00);
            }
            // Builds the search text from barcode, name, SKU, category and supplier joined by
            // spaces. NFD splits accented letters into base letter plus mark, the regex drops
            // every non-ASCII char, and the result is lowercased: Káva becomes kava.
            newItem.setAscii(Normalizer.normalize(
                    Utils.getStringFromJson(element.getAsJsonObject().get("ean_code"),"") + " " +
                            Utils.getStringFromJson(element.getAsJsonObject().get("name"),"") + " " +
                            Utils.getStringFromJson(element.getAsJsonObject().get("item_id"),"") + " "+
                            Utils.getStringFromJson(element.getAsJsonObject().get("category_name"),"") + " "+
                            Utils.getStringFromJson(element.getAsJsonObject().get("supplier_name"),""),
                    Normalizer.Form.NFD).
                    replaceAll("[^\\p{ASCII}]", "").toLowerCase());
            try {
                newItem.setBarcode(element.getAsJsonObject().get("ean_code").getAsString().toLowerCase());
            }catch (UnsupportedOperationException exception){
                newItem.setBarcode(null);
            }
            try {
                newItem.setSku(element.getAsJsonObject().get("item_id").getAsString());
            }catch (UnsupportedOperationException exception){
                newItem.setSku(null);
            }
            try {
                newItem.setDescription(element.getAsJsonObject().get("description").getAsString());
            }catch (UnsupportedOperationException exception){
                newItem.setDescription(null);
            }
            try {
                newItem.setDiscountable(element.getAsJsonObject().get("discountable").getAsInt() == 1);
            }catch (UnsupportedOperationException exception){
                newItem.setDiscountable(true);
            }
            try {
                // The item counts as inventory-tracked only when element_id is above 1. A value of
                // 0 or 1, or a JSON null, means not tracked.
                newItem.setInventory(element.getAsJsonObject().get("element_id").getAsInt() > 1);
            }catch (UnsupportedOperationException exception){
                newItem.setInventory(false);
            }
            newItem.setName(element.getAsJsonObject().get("name").getAsString());
            try {
                newItem.setPrice(element.getAsJsonObject().get("price").getAsDouble());
            }catch (UnsupportedOperationException exception){
                newItem.setPrice(null);
            }
            try {
                newItem.setQuantity(element.getAsJsonObject().get("quantity").getAsDouble());
            }catch (UnsupportedOperationException exception){
                newItem.setQuantity(null);
            }
            try {
                newItem.setSell_over_stock(element.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
            }catch (UnsupportedOperationException exception){
                newItem.setSell_over_stock(true);
            }
            try {
                newItem.setShippingToPrinter(element.getAsJsonObject().get("printer_id").getAsInt());
            }catch (UnsupportedOperationException exception){
                newItem.setShippingToPrinter(0);
            }

            try{
                newItem.setLiability_tender(
                        element.getAsJsonObject().get("liability_tender_id").getAsInt()
                );
            }catch (UnsupportedOperationException | NullPointerException exception){
                newItem.setLiability_tender(0);
            }

            try{
                newItem.setLiability_tender(
                        element.getAsJsonObject().get("liability_tender_id").getAsInt()
                );
            }catch (UnsupportedOperationException | NullPointerException exception){
                newItem.setLiability_tender(0);
            }

            // Taxes are matched on their cloudId column. An unknown id stores null without any
            // exception, since executeSingle returns null when nothing matches.
            try {
                newItem.setTax(
                        new Select().
                                from(Taxes.class).
                                where("cloudId = ?",
                                        element.getAsJsonObject().get("tax_id").getAsInt()).
                                executeSingle()
                );
            }catch (UnsupportedOperationException exception){
                newItem.setTax(null);
            }

            // A null takeaway tax falls back to the regular tax set just above, so the regular tax
            // has to be assigned first.
            try {
                newItem.setTakeawayTax(
                        new Select().
                                from(Taxes.class).
                                where("cloudId = ?",
                                        element.getAsJsonObject().get("tax_takeaway_id").getAsInt()).
                                executeSingle()
                );
            }catch (UnsupportedOperationException exception){
                newItem.setTakeawayTax(newItem.getTax());
            }

            try {
                newItem.setUnit(element.getAsJsonObject().get("unit_shortcut").getAsString());
            }catch (UnsupportedOperationException exception){
                newItem.setUnit("");
            }
            try {
                newItem.setSize(element.getAsJsonObject().get("size").getAsDouble());
            }catch (UnsupportedOperationException exception){
                newItem.setSize(null);
            }
            try {
                newItem.setMeasureText(element.getAsJsonObject().get("measure_text").getAsString());
            }catch (UnsupportedOperationException exception){
                newItem.setMeasureText("");
            }
            try {
                newItem.setCategoryName(element.getAsJsonObject().get("category_name").getAsString());
            }catch (UnsupportedOperationException exception){
                newItem.setCategoryName("");
            }
            try {
                newItem.setSupplierName(element.getAsJsonObject().get("supplier_name").getAsString());
            }catch (UnsupportedOperationException exception){
                newItem.setSupplierName("");
            }

            // Any failure, including a missing key, leaves the item without an element.
            // getAllSubProducts then judges it only by its inventory and over-stock flags.
            try {
                newItem.setElement(new Select().
                        from(Element.class).
                        where("cloud_id = ?",
                                element.getAsJsonObject().get("element_id").getAsInt()).

                        executeSingle());
            }catch (Exception exception){
                newItem.setElement(null);
            }
            // weigh has no fallback. A null or missing value throws out of the method before save,
            // so the new item is not stored.
            newItem.setWeigh(element.getAsJsonObject().get("weigh").getAsInt() == 1);
            newItem.save();
        }else{
            // Existing rows get the same fields as new ones. Here discount and discount_in_amount
            // fall back only on JSON null; a non-numeric string throws.
            try {
                itemDb.setDiscount(element.getAsJsonObject().get("discount").getAsDouble());
            }catch (UnsupportedOperationException exception){
                itemDb.setDiscount(0.00);
            }
            try {
                itemDb.setDiscount_in_amount(element.getAsJsonObject().get("discount_in_amount").getAsDouble());
            }catch (UnsupportedOperationException exception){
                itemDb.setDiscount_in_amount(0.00);
            }
            itemDb.setAscii(Normalizer.normalize(
                    Utils.getStringFromJson(element.getAsJsonObject().get("ean_code"),"") + " " +
                            Utils.getStringFromJson(element.getAsJsonObject().get("name"),"") + " " +
                            Utils.getStringFromJson(element.getAsJsonObject().get("item_id"),"") + " "+
                            Utils.getStringFromJson(element.getAsJsonObject().get("category_name"),"") + " "+
                            Utils.getStringFromJson(element.getAsJsonObject().get("supplier_name"),""),
                    Normalizer.Form.NFD).
                    replaceAll("[^\\p{ASCII}]", "").toLowerCase());
            try {
                itemDb.setBarcode(element.getAsJsonObject().get("ean_code").getAsString().toLowerCase());
            }catch (UnsupportedOperationException exception){
                itemDb.setBarcode(null);
            }
            try {
                itemDb.setSku(element.getAsJsonObject().get("item_id").getAsString());
            }catch (UnsupportedOperationException exception){
                itemDb.setSku(null);
            }
            try {
                itemDb.setDescription(element.getAsJsonObject().get("description").getAsString());
            }catch (UnsupportedOperationException exception){
                itemDb.setDescription(null);
            }
            try {
                itemDb.setDiscountable(element.getAsJsonObject().get("discountable").getAsInt() == 1);
            }catch (UnsupportedOperationException exception){
                itemDb.setDiscountable(true);
            }
            try {
                itemDb.setInventory(element.getAsJsonObject().get("element_id").getAsInt() > 1);
            }catch (UnsupportedOperationException exception){
                itemDb.setInventory(false);
            }

            try{
                itemDb.setLiability_tender(
                        element.getAsJsonObject().get("liability_tender_id").getAsInt()
                );
            }catch (UnsupportedOperationException | NullPointerException exception){
                itemDb.setLiability_tender(0);
            }


            // name has no fallback in this branch either, so a null name stops the update before
            // save.
            itemDb.setName(element.getAsJsonObject().get("name").getAsString());
            try {
                itemDb.setPrice(element.getAsJsonObject().get("price").getAsDouble());
            }catch (UnsupportedOperationException exception){
                itemDb.setPrice(null);
            }
            try {
                itemDb.setQuantity(element.getAsJsonObject().get("quantity").getAsDouble());
            }catch (UnsupportedOperationException exception){
                itemDb.setQuantity(null);
            }
            try {
                itemDb.setSell_over_stock(element.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
            }catch (UnsupportedOperationException exception){
                itemDb.setSell_over_stock(true);
            }
            try {
                itemDb.setShippingToPrinter(element.getAsJsonObject().get("printer_id").getAsInt());
            }catch (UnsupportedOperationException exception){
                itemDb.setShippingToPrinter(0);
            }
            try {
                itemDb.setTax(
                        new Select().
                                from(Taxes.class).
                                where("cloudId = ?",
                                        element.getAsJsonObject().get("tax_id").getAsInt()).
                                executeSingle()
                );
            }catch (UnsupportedOperationException exception){
                itemDb.setTax(null);
            }

            try {
                itemDb.setTakeawayTax(
                        new Select().
                                from(Taxes.class).
                                where("cloudId = ?",
                                        element.getAsJsonObject().get("tax_takeaway_id").getAsInt()).
                                executeSingle()
                );
            }catch (UnsupportedOperationException exception){
                itemDb.setTakeawayTax(itemDb.getTax());
            }

            try {
                itemDb.setUnit(element.getAsJsonObject().get("unit_shortcut").getAsString());
            }catch (UnsupportedOperationException exception){
                itemDb.setUnit("");
            }
            try {
                itemDb.setSize(element.getAsJsonObject().get("size").getAsDouble());
            }catch (UnsupportedOperationException exception){
                itemDb.setSize(null);
            }
            try {
                itemDb.setMeasureText(element.getAsJsonObject().get("measure_text").getAsString());
            }catch (UnsupportedOperationException exception){
                itemDb.setMeasureText("");
            }
            try {
                itemDb.setCategoryName(element.getAsJsonObject().get("category_name").getAsString());
            }catch (UnsupportedOperationException exception){
                itemDb.setCategoryName("");
            }
            try {
                itemDb.setSupplierName(element.getAsJsonObject().get("supplier_name").getAsString());
            }catch (UnsupportedOperationException exception){
                itemDb.setSupplierName("");
            }
            try {
                itemDb.setElement(new Select().from(Element.class).
                        where("cloud_id = ?", element.getAsJsonObject().get("element_id").getAsInt()).
                        executeSingle());
            }catch (Exception exception){
                itemDb.setElement(null);
            }
            itemDb.setWeigh(element.getAsJsonObject().get("weigh").getAsInt() == 1);
            itemDb.save();

        }
        return itemDb;
    }

    /**
     * Upserts a stock element by cloud id. Optional fields catch every exception, so a missing key
     * and a JSON null both fall back. name and sell_in_empty_warehouse have no fallback and throw.
     * Unit, warehouse, supplier and item code are left untouched when absent, so an existing row
     * keeps its previous values for them.
     */
    public Element saveElementByItem(JsonElement element){
        Element mElement = new Select().from(Element.class).
                where("cloud_id = ?",element.getAsJsonObject().get("id").getAsInt()).
                executeSingle();

        if (mElement == null){
            Element newElement = new Element();
            newElement.setCloudId(element.getAsJsonObject().get("id").getAsInt());
            // An unknown category id gives null from executeSingle. A missing or null id lands in
            // the catch with the same result.
            try {
                newElement.setElementCategory(
                        new Select().
                                from(ElementCategory.class).
                                where("cloud_id = ?",element.getAsJsonObject().get("element_category_id").getAsInt())
                                .executeSingle()
                );
            }catch (Exception e){
                newElement.setElementCategory(null);
            }

            newElement.setName(element.getAsJsonObject().get("name").getAsString());
            // The search text is the name alone, with accents stripped the same way as for items
            // and lowercased.
            newElement.setAscii(Normalizer.normalize(element.getAsJsonObject().get("name").getAsString(),Normalizer.Form.NFD).
                    replaceAll("[^\\p{ASCII}]", "").toLowerCase());
            try{
                newElement.setBarcode(element.getAsJsonObject().get("ean").getAsString());
            }catch (Exception e){
                newElement.setBarcode("");
            }

            try{
                newElement.setQuantity(element.getAsJsonObject().get("quantity").getAsDouble());
            }catch (Exception e){
                newElement.setQuantity(0.0);
            }

            try{
                newElement.setCost(element.getAsJsonObject().get("cost").getAsDouble());
            }catch (Exception e){
                newElement.setCost(0.0);
            }

            // Size defaults to 1.0, not zero, when absent or unreadable.
            try{
                newElement.setSize(element.getAsJsonObject().get("size").getAsDouble());
            }catch (Exception e){
                newElement.setSize(1.0);
            }


            newElement.setSellInEmptyWarehouse(element.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);

            //null possibilities
            try{
                // The three unit fields share one try. A failure on the name also skips id and
                // shortcut, while a failure on the shortcut keeps the name and id already set.
                newElement.setUnit(element.getAsJsonObject().get("unit_name").getAsString());
                newElement.setUnitId(element.getAsJsonObject().get("unit_id").getAsInt());
                newElement.setUnitShortcut(element.getAsJsonObject().get("unit_shortcut").getAsString());
            }catch (Exception e){
            }
            try{
                newElement.setWarehouse(element.getAsJsonObject().get("warehouse_name").getAsString());
            }catch (Exception e){
            }
            try{
                newElement.setSupplier(element.getAsJsonObject().get("supplier_name").getAsString());
            }catch (Exception e){
            }

            try{
                newElement.setAlertUnder(element.getAsJsonObject().get("alert_under").getAsDouble());
            }catch (Exception e){
                newElement.setAlertUnder(0.0);
            }

            try{
                newElement.setItemCode(element.getAsJsonObject().get("item_code").getAsString());
            }catch (Exception e){
            }

            newElement.save();
        }else{
            try {
                mElement.setElementCategory(
                        new Select().
                                from(ElementCategory.class).
                                where("cloud_id = ?",element.getAsJsonObject().get("element_category_id").getAsInt())
                                .executeSingle()
                );
            }catch (Exception e){
                mElement.setElementCategory(null);
            }

            mElement.setName(element.getAsJsonObject().get("name").getAsString());
            mElement.setAscii(Normalizer.normalize(element.getAsJsonObject().get("name").getAsString(),Normalizer.Form.NFD).
                    replaceAll("[^\\p{ASCII}]", "").toLowerCase());
            try{
                mElement.setBarcode(element.getAsJsonObject().get("ean").getAsString());
            }catch (Exception e){
                mElement.setBarcode("");
            }

            try{
                mElement.setQuantity(element.getAsJsonObject().get("quantity").getAsDouble());
            }catch (Exception e){
                mElement.setQuantity(0.0);
            }

            try{
                mElement.setCost(element.getAsJsonObject().get("cost").getAsDouble());
            }catch (Exception e){
                mElement.setCost(0.0);
            }

            try{
                mElement.setSize(element.getAsJsonObject().get("size").getAsDouble());
            }catch (Exception e){
                mElement.setSize(1.0);
            }


            mElement.setSellInEmptyWarehouse(element.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);

            //null possibilities
            try{
                mElement.setUnit(element.getAsJsonObject().get("unit_name").getAsString());
                mElement.setUnitId(element.getAsJsonObject().get("unit_id").getAsInt());
                mElement.setUnitShortcut(element.getAsJsonObject().get("unit_shortcut").getAsString());
            }catch (Exception e){
            }
            try{
                mElement.setWarehouse(element.getAsJsonObject().get("warehouse_name").getAsString());
            }catch (Exception e){
            }
            try{
                mElement.setSupplier(element.getAsJsonObject().get("supplier_name").getAsString());
            }catch (Exception e){
            }

            try{
                mElement.setAlertUnder(element.getAsJsonObject().get("alert_under").getAsDouble());
            }catch (Exception e){
                mElement.setAlertUnder(0.0);
            }

            try{
                mElement.setItemCode(element.getAsJsonObject().get("item_code").getAsString());
            }catch (Exception e){
            }

            mElement.save();
        }
        return mElement;
    }

    /**
     * Imports buttons and, from fields carried on each button, the tabs they sit in. Every button
     * rewrites the tab it references, so the last button of a tab in the array decides that tab's
     * name, ordinal, image and colour.
     */
    public void saveButtonsByJson(JsonArray data){
        for ( int i = 0; i < data.size(); i++){
            JsonElement buttons = data.get(i);

            // A tab_id that is JSON null makes getAsInt throw UnsupportedOperationException here,
            // which skips the whole tab step for that button.
            try {

                //tab
                Tabs tabs = new Select().from(Tabs.class).
                        where("cloud_id = ?",buttons.getAsJsonObject().get("tab_id").getAsInt())
                        .executeSingle();

                if (tabs == null){
                    tabs = new Tabs();
                    tabs.setCloud_id(buttons.getAsJsonObject().get("tab_id").getAsLong());
                    tabs.setName(buttons.getAsJsonObject().get("tab_name").getAsString());
                    tabs.setOrdinal_number(buttons.getAsJsonObject().get("tab_ordinal_number").getAsInt());
                    // An image is used only when tab_image is not null, with the path taken from
                    // tab_image_src. The colour falls back to #009688 when button_color is null.
                    if (!buttons.getAsJsonObject().get("tab_image").isJsonNull()){
                        try {
                            tabs.setImage(pref_url_cdn + buttons.getAsJsonObject().get("tab_image_src").getAsString());
                            tabs.setIsimage(true);
                        }catch (UnsupportedOperationException exception){
                            tabs.setIsimage(false);
                        }
                    }else{
                        tabs.setIsimage(false);
                    }

                    try{
                        tabs.setColor(buttons.getAsJsonObject().get("button_color").getAsString());
                    }catch (UnsupportedOperationException exception){
                        tabs.setColor("#009688");
                    }
                    tabs.save();
                }else{
                    tabs.setName(buttons.getAsJsonObject().get("tab_name").getAsString());
                    tabs.setOrdinal_number(buttons.getAsJsonObject().get("tab_ordinal_number").getAsInt());
                    if (!buttons.getAsJsonObject().get("tab_image").isJsonNull()){
                        try {
                            tabs.setImage(pref_url_cdn + buttons.getAsJsonObject().get("tab_image_src").getAsString());
                            tabs.setIsimage(true);
                        }catch (UnsupportedOperationException exception){
                            tabs.setIsimage(false);
                        }
                    }else{
                        tabs.setIsimage(false);
                    }

                    try{
                        tabs.setColor(buttons.getAsJsonObject().get("button_color").getAsString());
                    }catch (UnsupportedOperationException exception){
                        tabs.setColor("#009688");
                    }
                    tabs.save();
                }


            }catch (UnsupportedOperationException exception){

            }

            // Buttons are matched by their own cloud id, and the item comes from item_id. Items
            // therefore have to be imported before buttons, since the search text below reads the
            // item's SKU and name.
            Buttons button = new Select().from(Buttons.class).
                    where("cloud_id = ?",buttons.getAsJsonObject().get("id").getAsInt())
                    .executeSingle();

            if (button == null){
                button = new Buttons();
                button.setCloud_id(buttons.getAsJsonObject().get("id").getAsLong());
                button.setItem(new Select().from(Items.class).
                        where("cloud_id = ?",buttons.getAsJsonObject().get("item_id").getAsLong()).
                        executeSingle());

                try{
                    button.setTab(new Select().from(Tabs.class).
                            where("cloud_id = ?",buttons.getAsJsonObject().get("tab_id").getAsLong()).
                            executeSingle());
                }catch (UnsupportedOperationException exception){
                    button.setTab(null);
                }
                button.setName(buttons.getAsJsonObject().get("final_name").getAsString());
                // The search text joins the button name, item SKU and item name, with accents
                // stripped and lowercased as for items.
                button.setAscii(Normalizer.normalize(
                        buttons.getAsJsonObject().get("final_name").getAsString() + " " + button.getItem().getSku() + " " + button.getItem().getName(),
                        Normalizer.Form.NFD).
                        replaceAll("[^\\p{ASCII}]", "").toLowerCase());
                button.setOrdinal_number(buttons.getAsJsonObject().get("ordinal_number").getAsInt());
                // A button image exists only when image_id is not null; image_src then gives its
                // path.
                if (!buttons.getAsJsonObject().get("image_id").isJsonNull()){
                    try {
                        button.setImage(pref_url_cdn + buttons.getAsJsonObject().get("image_src").getAsString());
                        button.setIsimage(true);
                    }catch (UnsupportedOperationException exception){
                        button.setIsimage(false);
                    }
                }else{
                    button.setIsimage(false);
                }

                try{
                    button.setColor(buttons.getAsJsonObject().get("button_color").getAsString());
                }catch (UnsupportedOperationException exception){
                    button.setColor("#009688");
                }

                button.save();
            }else{
                button.setItem(new Select().from(Items.class).
                        where("cloud_id = ?",buttons.getAsJsonObject().get("item_id").getAsLong()).
                        executeSingle());

                try{
                    button.setTab(new Select().from(Tabs.class).
                            where("cloud_id = ?",buttons.getAsJsonObject().get("tab_id").getAsLong()).
                            executeSingle());
                }catch (UnsupportedOperationException exception){
                    button.setTab(null);
                }
                button.setName(buttons.getAsJsonObject().get("final_name").getAsString());
                button.setAscii(Normalizer.normalize(
                        buttons.getAsJsonObject().get("final_name").getAsString() + " " + button.getItem().getSku() + " " + button.getItem().getName(),
                        Normalizer.Form.NFD).
                        replaceAll("[^\\p{ASCII}]", "").toLowerCase());
                button.setOrdinal_number(buttons.getAsJsonObject().get("ordinal_number").getAsInt());
                if (!buttons.getAsJsonObject().get("image_id").isJsonNull()){
                    try {
                        button.setImage(pref_url_cdn + buttons.getAsJsonObject().get("image_src").getAsString());
                        button.setIsimage(true);
                    }catch (UnsupportedOperationException exception){
                        button.setIsimage(false);
                    }
                }else{
                    button.setIsimage(false);
                }

                try{
                    button.setColor(buttons.getAsJsonObject().get("button_color").getAsString());
                }catch (UnsupportedOperationException exception){
                    button.setColor("#009688");
                }

                button.save();
            }

        }

    }

    /**
     * Imports one order by cloud id, then rebuilds its rows and payments from the reply. A new
     * order gets every field. An existing order that still waits to be sent is returned untouched,
     * so server data never overwrites local edits that have not yet reached the backoffice. After
     * either branch the row list is replaced, and so is the payment list when the reply has one.
     */
    public Orders saveOrderByJson(JsonElement orderJson, boolean fromLoadAllData, boolean fromUpdateCreate) {
        Orders order = new Select().from(Orders.class).where("cloudId = ?", orderJson.getAsJsonObject().get("id").getAsLong()).executeSingle();
        if (order == null) {
            order = new Orders();
            // Status is read first because the alert test below depends on it together with
            // source.
            order.setStatus(orderJson.getAsJsonObject().get("status_id").getAsInt());

            try {
                order.setSource(orderJson.getAsJsonObject().get("source").getAsString());
            } catch (UnsupportedOperationException e) {
                order.setSource("");
            }

            // New orders with status 7, or with status 2 from one particular source, are flagged
            // for an alert. The source case plays the sound here, and status 7 plays it after the
            // branch.
            if (order.getStatus() == 7 || (order.getStatus() == 2 && order.getSource().equals("woocomerce"))) {
                order.setShow_alert(true);
                if (order.getStatus() == 2 && order.getSource().equals("woocomerce")) {
                    MediaPlayer alert = MediaPlayer.create(context, R.raw.positive);
                    alert.start();
                }
            }

            // The JSON note fills the order's name; delivery_note below fills its note.
            try {
                order.setName(orderJson.getAsJsonObject().get("note").getAsString());
            } catch (NullPointerException | UnsupportedOperationException e) {
                order.setName("");
            }
            try {
                order.setFullname(orderJson.getAsJsonObject().get("fullname").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setFullname("");
            }
            try {
                order.setSource(orderJson.getAsJsonObject().get("source").getAsString());
            } catch (UnsupportedOperationException e) {
                order.setSource("");
            }
            try {
                order.setStreet(orderJson.getAsJsonObject().get("street").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setStreet("");
            }
            try {
                order.setCity(orderJson.getAsJsonObject().get("city").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setCity("");
            }
            try {
                order.setPostcode(orderJson.getAsJsonObject().get("postcode").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPostcode("");
            }
            try {
                order.setPhone(orderJson.getAsJsonObject().get("phone").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPhone("");
            }
            try {
                order.setEmail(orderJson.getAsJsonObject().get("email").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setEmail("");
            }
            try {
                order.setNote(orderJson.getAsJsonObject().get("delivery_note").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setNote("");
            }
            try {
                order.setDiscount(orderJson.getAsJsonObject().get("discount").getAsDouble());
            } catch (UnsupportedOperationException e) {
                order.setDiscount(0.0);
            }
            try {
                order.setDiscount_reason(orderJson.getAsJsonObject().get("discount_reason").getAsString());
            } catch (UnsupportedOperationException e) {
                order.setDiscount_reason("");
            }

            // Server times are Unix seconds and local ones milliseconds, hence the factor 1000: 5
            // becomes 5000. A missing paid or pickup key becomes 0.
            order.setDate_of_created(orderJson.getAsJsonObject().get("date_of_created").getAsLong() * 1000);
            order.setDate_of_last_changed(orderJson.getAsJsonObject().get("date_of_last_changed").getAsLong() * 1000);
            try {
                order.setDate_of_paid(orderJson.getAsJsonObject().get("date_of_paid").getAsLong() * 1000);
            } catch (NullPointerException e) {
                order.setDate_of_paid(0L);
            }
            try {
                order.setDate_of_pickup(orderJson.getAsJsonObject().get("date_of_pickup").getAsLong() * 1000);
            } catch (NullPointerException e) {
                order.setDate_of_pickup(0L);
            }
            order.setCloudId(orderJson.getAsJsonObject().get("id").getAsLong());
            try {
                order.setPayment_option(new Select().from(PaymentOptions.class).where("cloudId = ?", orderJson.getAsJsonObject().get("payment_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException e) {
                order.setPayment_option(null);
            }

            try {
                order.setTransport_option(new Select().from(TransportOptions.class).where("cloudId = ?", orderJson.getAsJsonObject().get("transport_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException e) {
                order.setTransport_option(null);
            }
            try {
                order.setInvoiceId(orderJson.getAsJsonObject().get("invoice_id").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setInvoiceId("");
            }
            try {
                order.setBkp(orderJson.getAsJsonObject().get("eet_bkp").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setBkp("");
            }
            try {
                order.setFik(orderJson.getAsJsonObject().get("eet_fik").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setFik("");
            }
            try {
                order.setPkp(orderJson.getAsJsonObject().get("eet_pkp").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPkp("");
            }
            try {
                order.setRezim(orderJson.getAsJsonObject().get("rezim").getAsInt());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setRezim(0);
            }
            try {
                order.setId_pokl(orderJson.getAsJsonObject().get("eet_id_pokl").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setId_pokl("");
            }
            try {
                order.setId_provoz(orderJson.getAsJsonObject().get("eet_id_provoz").getAsInt());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setId_provoz(0);
            }
            try {
                order.setDic_popl(orderJson.getAsJsonObject().get("eet_dic_popl").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setDic_popl("");
            }
            try {
                order.setPkp(orderJson.getAsJsonObject().get("eet_pkp").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPkp("");
            }

            try {
                order.setUuid(orderJson.getAsJsonObject().get("uuid").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setUuid("");
            }


            // Customers match on customerId, which saveCustomerByJson fills with the server id.
            // Employees and payment options match on cloudId, and tables on cloud_id.
            try {
                order.setCustomer(new Select().from(Customers.class).where("customerId = ?", orderJson.getAsJsonObject().get("customer_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException e) {
                order.setCustomer(null);
            }
            try {
                order.setEmployee(new Select().from(Employees.class).where("cloudId = ?", orderJson.getAsJsonObject().get("employee_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException e) {
                order.setEmployee(null);
            }
            try {
                order.setTable(new Select().from(Tables.class).where("cloud_id = ?", orderJson.getAsJsonObject().get("table_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException e) {
                order.setTable(null);
            }
            // A freshly imported order mirrors the server, so it starts with nothing to send.
            order.setNeed_send_to_bo(false);
            try {
                order.setNeed_send_to_eet(orderJson.getAsJsonObject().get("eet").getAsBoolean());
            } catch (UnsupportedOperationException e) {
                order.setNeed_send_to_eet(false);
            }

            order.setShift(null);
            // A shift is created only when unknown; an existing local shift is reused unchanged. A
            // missing key inside the shift object ends the block through the NullPointerException
            // catch, leaving the order without a shift.
            try {

                if (orderJson.getAsJsonObject().get("shift") != null && !orderJson.getAsJsonObject().get("shift").isJsonNull()) {
                    JsonObject shift = orderJson.getAsJsonObject().get("shift").getAsJsonObject();
                    Shifts shiftNew = new Select().from(Shifts.class).where("cloudId = ?", shift.get("id").getAsInt()).executeSingle();
                    if (shiftNew == null) {
                        shiftNew = new Shifts();
                        shiftNew.setCloudId(shift.get("id").getAsLong());
                        shiftNew.setAmountOnOpen(shift.get("start").getAsDouble());
                        try {
                            shiftNew.setRegister_id(shift.get("register_id").getAsLong());
                        } catch (UnsupportedOperationException e) {
                            shiftNew.setRegister_id(null);
                        }
                        try {
                            shiftNew.setAmountOnClose(shift.get("end").getAsDouble());
                        } catch (UnsupportedOperationException e) {
                            shiftNew.setAmountOnClose(0D);
                        }
                        try {
                            shiftNew.setEmployee_open(new Select().from(Employees.class).where("cloudId = ?", shift.get("start_employee_id").getAsLong()).executeSingle());
                        } catch (UnsupportedOperationException e) {
                            shiftNew.setEmployee_open(null);
                        }
                        try {
                            shiftNew.setEmployee_close(new Select().from(Employees.class).where("cloudId = ?", shift.get("end_employee_id").getAsLong()).executeSingle());
                        } catch (UnsupportedOperationException e) {
                            shiftNew.setEmployee_close(null);
                        }
                        shiftNew.setStartTime(shift.get("start_time").getAsLong() * 1000);
                        shiftNew.setEndTime(shift.get("end_time").getAsLong() * 1000);
                        shiftNew.save();
                    }
                    order.setShift(shiftNew);
                }
            } catch (NullPointerException e) {
            }
            order.save();
        } else {
            // Local changes not yet sent take priority: the order, its rows and its payments are
            // returned as they are.
            if (order.getNeed_send_to_bo()) {
                return order;
            }
            // An update clears the alert flag, so only the first import of an order raises it.
            order.setShow_alert(false);
            order.setStatus(orderJson.getAsJsonObject().get("status_id").getAsInt());
            try {
                order.setName(orderJson.getAsJsonObject().get("note").getAsString());
            } catch (NullPointerException | UnsupportedOperationException e) {
                order.setName("");
            }

            // On update, a non-numeric discount also falls back to 0.
            try {
                order.setDiscount(orderJson.getAsJsonObject().get("discount").getAsDouble());
            } catch (NumberFormatException | UnsupportedOperationException e) {
                order.setDiscount(0.0);
            }

            try {
                order.setSource(orderJson.getAsJsonObject().get("source").getAsString());
            } catch (UnsupportedOperationException e) {
                order.setSource("");
            }

            try {
                order.setDiscount_reason(orderJson.getAsJsonObject().get("discount_reason").getAsString());
            } catch (UnsupportedOperationException e) {
                order.setDiscount_reason("");
            }

            order.setDate_of_created(orderJson.getAsJsonObject().get("date_of_created").getAsLong() * 1000);
            order.setDate_of_last_changed(orderJson.getAsJsonObject().get("date_of_last_changed").getAsLong() * 1000);
            try {
                order.setDate_of_paid(orderJson.getAsJsonObject().get("date_of_paid").getAsLong() * 1000);
            } catch (NullPointerException e) {
                order.setDate_of_paid(0L);
            }
            try {
                order.setDate_of_pickup(orderJson.getAsJsonObject().get("date_of_pickup").getAsLong() * 1000);
            } catch (NullPointerException e) {
                order.setDate_of_pickup(0L);
            }
            try {
                // Update lookups also treat a non-numeric id as no match and store null.
                order.setPayment_option(new Select().from(PaymentOptions.class).where("cloudId = ?", orderJson.getAsJsonObject().get("payment_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException | NumberFormatException e) {
                order.setPayment_option(null);
            }

            try {
                order.setTransport_option(new Select().from(TransportOptions.class).where("cloudId = ?", orderJson.getAsJsonObject().get("transport_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException | NumberFormatException e) {
                order.setTransport_option(null);
            }
            try {
                order.setInvoiceId(orderJson.getAsJsonObject().get("invoice_id").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setInvoiceId("");
            }
            try {
                order.setUuid(orderJson.getAsJsonObject().get("uuid").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setUuid("");
            }

            try {
                order.setFullname(orderJson.getAsJsonObject().get("fullname").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setFullname("");
            }
            try {
                order.setStreet(orderJson.getAsJsonObject().get("street").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setStreet("");
            }
            try {
                order.setCity(orderJson.getAsJsonObject().get("city").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setCity("");
            }
            try {
                order.setPostcode(orderJson.getAsJsonObject().get("postcode").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPostcode("");
            }
            try {
                order.setPhone(orderJson.getAsJsonObject().get("phone").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPhone("");
            }
            try {
                order.setEmail(orderJson.getAsJsonObject().get("email").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setEmail("");
            }
            try {
                order.setNote(orderJson.getAsJsonObject().get("delivery_note").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setNote("");
            }
            try {
                order.setBkp(orderJson.getAsJsonObject().get("eet_bkp").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setBkp("");
            }
            try {
                order.setFik(orderJson.getAsJsonObject().get("eet_fik").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setFik("");
            }
            try {
                order.setPkp(orderJson.getAsJsonObject().get("eet_pkp").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPkp("");
            }
            try {
                order.setRezim(orderJson.getAsJsonObject().get("rezim").getAsInt());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setRezim(0);
            }
            try {
                order.setId_pokl(orderJson.getAsJsonObject().get("eet_id_pokl").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setId_pokl("");
            }
            try {
                order.setId_provoz(orderJson.getAsJsonObject().get("eet_id_provoz").getAsInt());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setId_provoz(0);
            }
            try {
                order.setDic_popl(orderJson.getAsJsonObject().get("eet_dic_popl").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setDic_popl("");
            }

            try {
                order.setCustomer(new Select().from(Customers.class).where("customerId = ?", orderJson.getAsJsonObject().get("customer_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException e) {
                order.setCustomer(null);
            } catch (NumberFormatException e) {
                order.setCustomer(null);
            }
            try {
                order.setEmployee(new Select().from(Employees.class).where("cloudId = ?", orderJson.getAsJsonObject().get("employee_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException | NumberFormatException e) {
                order.setEmployee(null);
            }
            try {
                order.setTable(new Select().from(Tables.class).where("cloud_id = ?", orderJson.getAsJsonObject().get("table_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException | NumberFormatException e) {
                order.setTable(null);
            }
            order.setNeed_send_to_bo(false);
            try {
                order.setNeed_send_to_eet(orderJson.getAsJsonObject().get("eet").getAsBoolean());
            } catch (UnsupportedOperationException e) {
                order.setNeed_send_to_eet(false);
            }

            order.setShift(null);
            try {
                // Here a missing shift key makes isJsonNull throw NullPointerException, which the
                // catch turns into no shift.
                if (!orderJson.getAsJsonObject().get("shift").isJsonNull()) {
                    JsonObject shift = orderJson.getAsJsonObject().get("shift").getAsJsonObject();
                    Shifts shiftNew = new Select().from(Shifts.class).where("cloudId = ?", shift.get("id").getAsInt()).executeSingle();
                    if (shiftNew == null) {
                        shiftNew = new Shifts();
                        shiftNew.setCloudId(shift.get("id").getAsLong());
                        shiftNew.setAmountOnOpen(shift.get("start").getAsDouble());
                        try {
                            shiftNew.setRegister_id(shift.get("register_id").getAsLong());
                        } catch (UnsupportedOperationException e) {
                            shiftNew.setRegister_id(null);
                        }
                        try {
                            shiftNew.setAmountOnClose(shift.get("end").getAsDouble());
                        } catch (UnsupportedOperationException e) {
                            shiftNew.setAmountOnClose(0D);
                        }
                        try {
                            shiftNew.setEmployee_open(new Select().from(Employees.class).where("cloudId = ?", shift.get("start_employee_id").getAsLong()).executeSingle());
                        } catch (UnsupportedOperationException e) {
                            shiftNew.setEmployee_open(null);
                        }
                        try {
                            shiftNew.setEmployee_close(new Select().from(Employees.class).where("cloudId = ?", shift.get("end_employee_id").getAsLong()).executeSingle());
                        } catch (UnsupportedOperationException e) {
                            shiftNew.setEmployee_close(null);
                        }
                        shiftNew.setStartTime(shift.get("start_time").getAsLong() * 1000);
                        shiftNew.setEndTime(shift.get("end_time").getAsLong() * 1000);

                        shiftNew.save();
                    }
                    order.setShift(shiftNew);
                }

            } catch (NullPointerException e) {
            }

            order.save();

        }
        // Status 7 plays the sound on every import of the order, new or updated.
        if (order.getStatus() == 7) {
            MediaPlayer alert = MediaPlayer.create(context, R.raw.positive);
            alert.start();
        }
        // Rows are always deleted and rebuilt from the reply, so local row ids change on each
        // import.
        new Delete().from(ItemsInOrder.class).where("orders = ?", order.getId()).execute();
        try {
            // A JSON null items_in_order leaves the order with no rows. A missing key throws
            // NullPointerException, caught below with the same effect.
            if (orderJson.getAsJsonObject().get("items_in_order").isJsonNull() && !orderJson.getAsJsonObject().get("items_in_order").isJsonArray()) {
            } else {
                JsonArray itemsJson = orderJson.getAsJsonObject().get("items_in_order").getAsJsonArray();
                for (int j = 0; j < itemsJson.size(); j++) {
                    JsonElement itemOrder = itemsJson.get(j);
                    ItemsInOrder itemInOrderNew = new ItemsInOrder();
                    itemInOrderNew.setCloudId(itemOrder.getAsJsonObject().get("id").getAsLong());
                    try {
                        itemInOrderNew.setItem(new Select().from(Items.class).where("cloud_id = ?", itemOrder.getAsJsonObject().get("item_id").getAsLong()).executeSingle());
                    } catch (UnsupportedOperationException | NumberFormatException e) {
                        itemInOrderNew.setItem(null);
                    }
                    itemInOrderNew.setAmount(itemOrder.getAsJsonObject().get("amount").getAsDouble());
                    try {
                        itemInOrderNew.setShippingToPrinter(itemOrder.getAsJsonObject().get("shipping_to_printer").getAsDouble());
                    } catch (NullPointerException | UnsupportedOperationException e) {
                        itemInOrderNew.setShippingToPrinter(0D);
                    }
                    try {
                        itemInOrderNew.setPrinter(itemOrder.getAsJsonObject().get("printer_id").getAsInt());
                    } catch (NullPointerException | UnsupportedOperationException e) {
                        itemInOrderNew.setPrinter(0);
                    }
                    try {
                        itemInOrderNew.setNote(itemOrder.getAsJsonObject().get("note").getAsString());
                    } catch (UnsupportedOperationException e) {
                        itemInOrderNew.setNote("");
                    }
                    // A dependent row finds its parent by cloud id among rows already saved. Rows
                    // are rebuilt in array order, so a parent listed after its dependent is not
                    // found and the link stays unset.
                    try {
                        itemInOrderNew.setDependent_item(new Select().from(ItemsInOrder.class).where("cloud_id = ?", itemOrder.getAsJsonObject().get("dependent_item_id").getAsInt()).executeSingle());
                    } catch (RuntimeException e) {
                    }
                    try {
                        itemInOrderNew.setNameOfDiscount(itemOrder.getAsJsonObject().get("discount_reason").getAsString());
                    } catch (UnsupportedOperationException e) {
                        itemInOrderNew.setNameOfDiscount("");
                    }
                    try {
                        itemInOrderNew.setDiscount(itemOrder.getAsJsonObject().get("discount").getAsDouble());
                    } catch (NumberFormatException e) {
                        itemInOrderNew.setDiscount(0D);
                    } catch (UnsupportedOperationException e) {
                        itemInOrderNew.setDiscount(0D);
                    }
                    try {
                        itemInOrderNew.setDiscount_in_amount(itemOrder.getAsJsonObject().get("discount_in_amount").getAsDouble());
                    } catch (NumberFormatException | UnsupportedOperationException e) {
                        itemInOrderNew.setDiscount_in_amount(0D);
                    }
                    try {
                        itemInOrderNew.setName(itemOrder.getAsJsonObject().get("name").getAsString());
                    } catch (UnsupportedOperationException e) {
                        itemInOrderNew.setName("");
                    }
                    // price_before_discount is stored as the row price; the string round trip
                    // keeps the same double.
                    try {
                        itemInOrderNew.setPrice(Double.parseDouble(String.valueOf(itemOrder.getAsJsonObject().get("price_before_discount").getAsDouble())));
                    } catch (UnsupportedOperationException | NullPointerException e) {
                        itemInOrderNew.setPrice(0D);
                    }
                    try {
                        itemInOrderNew.setTax(new Select().from(Taxes.class).where("cloudId = ?", itemOrder.getAsJsonObject().get("tax_id").getAsLong()).executeSingle());
                    } catch (UnsupportedOperationException e) {
                        itemInOrderNew.setTax(null);
                    }
                    itemInOrderNew.setOrders(order);
                    itemInOrderNew.save();
                }
            }
        } catch (NullPointerException e) {

        }
        try {

            // Old payments are deleted only after the payments array is found, so a reply without
            // one keeps the existing rows.
            JsonArray paymentsJson = orderJson.getAsJsonObject().get("payments").getAsJsonArray();
            new Delete().from(PaymentsInOrders.class).where("orders=" + order.getId()).execute();
            String date;
            for (int j = 0; j < paymentsJson.size(); j++) {
                JsonElement paymentOrder = paymentsJson.get(j);
                date = paymentOrder.getAsJsonObject().get("date").getAsString();
                // Payment dates are parsed in the device time zone. A bad date stops the loop with
                // the earlier payments already saved and is reported to Sentry; a missing field
                // stops it silently.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d = sdf.parse(date);

                PaymentsInOrders paymentsInOrdersNew = new PaymentsInOrders();
                paymentsInOrdersNew.setCloud_id(paymentOrder.getAsJsonObject().get("id").getAsLong());
                paymentsInOrdersNew.setDate(d.getTime());

                paymentsInOrdersNew.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", paymentOrder.getAsJsonObject().get("payment_id").getAsLong()).executeSingle());
                paymentsInOrdersNew.setOrder(order);
                paymentsInOrdersNew.setAmount(paymentOrder.getAsJsonObject().get("amount").getAsDouble());
                paymentsInOrdersNew.setReceivedAmount(paymentOrder.getAsJsonObject().get("amount_received").getAsDouble());
                paymentsInOrdersNew.setTipAmount(paymentOrder.getAsJsonObject().get("amount_tip").getAsDouble());

                paymentsInOrdersNew.setCurrency(new Select().from(ExchangeRates.class).where("cloudId = ?", paymentOrder.getAsJsonObject().get("currency_id").getAsLong()).executeSingle());
                paymentsInOrdersNew.setBatch_number(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("batch_number"), ""));
                paymentsInOrdersNew.setTransaction_id(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("transaction_id"), ""));
                paymentsInOrdersNew.setTerminal_id(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("terminal_id"), ""));
                paymentsInOrdersNew.setCard_type(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("card_type"), ""));
                paymentsInOrdersNew.setCard_number(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("card_number"), ""));
                paymentsInOrdersNew.setAid_identifier(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("aid_identifier"), ""));
                paymentsInOrdersNew.setAuthorization_code(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("authorization_code"), ""));
                paymentsInOrdersNew.setPresentationMode(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("presentation_mode"), ""));
                paymentsInOrdersNew.setSequenceNumber(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("sequence_number"), ""));
                paymentsInOrdersNew.setMerchantId(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("merchant_id"), ""));
                paymentsInOrdersNew.setTransactionType(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("transaction_type"), ""));
                paymentsInOrdersNew.setRequest(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("request"), ""));
                paymentsInOrdersNew.setResponse(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("response"), ""));
                paymentsInOrdersNew.setReversal(paymentOrder.getAsJsonObject().get("reversal").getAsInt() == 1);
                paymentsInOrdersNew.setStatusCode(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("status_code"), ""));
                paymentsInOrdersNew.setPrintText(JsonUtils.ifNullString(paymentOrder.getAsJsonObject().get("print_text"), ""));
                paymentsInOrdersNew.save();
            }
        } catch (NullPointerException e) {
        } catch (ParseException e) {
            Sentry.captureMessage(e.getMessage());
        }
        return order;
    }

    /**
     * Upserts a customer by the server id stored in customerId. The avatar is the CDN prefix plus
     * image_src. The search text is the invoice name without accents and, unlike items, not
     * lowercased. A null discount or credit becomes 0. contact and the two addresses have no
     * fallback, so a null there throws before save.
     */
    public Customers saveCustomerByJson(JsonElement data) {
        Customers customer = new Select().from(Customers.class).where("customerId = ?", data.getAsJsonObject().get("id").getAsLong()).executeSingle();

        if (customer == null) {
            customer = new Customers();
            customer.setCustomerId(data.getAsJsonObject().get("id").getAsInt());
            customer.setFullName(data.getAsJsonObject().get("invoice_name").getAsString());
            customer.setNote(ifNullString(data.getAsJsonObject().get("note"), ""));
            customer.setAvatar("https://cdn.vendor.example/images/content-size/" + data.getAsJsonObject().get("image_src").getAsString());
            customer.setAscii(java.text.Normalizer.normalize(data.getAsJsonObject().get("invoice_name").getAsString().toString(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
            if (data.getAsJsonObject().get("customer_discount").isJsonNull()) {
                customer.setDefault_discout(0);
            } else {
                customer.setDefault_discout(data.getAsJsonObject().get("customer_discount").getAsInt());
            }
            if (data.getAsJsonObject().get("credit").isJsonNull()) {
                customer.setCredit(0.0);
            } else {
                customer.setCredit(data.getAsJsonObject().get("credit").getAsDouble());
            }
            customer.setContact(data.getAsJsonObject().get("contact").getAsString());
            customer.setDelivery_address(data.getAsJsonObject().get("delivery_address").getAsString());
            customer.setBilling_address(data.getAsJsonObject().get("billing_address").getAsString());
            customer.setBarcode(ifNullString(data.getAsJsonObject().get("barcode"), ""));
            customer.setEmail(ifNullString(data.getAsJsonObject().get("invoice_email"), ""));
            customer.save();
        } else {
            customer.setFullName(data.getAsJsonObject().get("invoice_name").getAsString());
            customer.setNote(ifNullString(data.getAsJsonObject().get("note"), ""));
            customer.setAvatar("https://cdn.vendor.example/images/content-size/" + data.getAsJsonObject().get("image_src").getAsString());
            customer.setAscii(java.text.Normalizer.normalize(data.getAsJsonObject().get("invoice_name").getAsString().toString(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
            if (data.getAsJsonObject().get("customer_discount").isJsonNull()) {
                customer.setDefault_discout(0);
            } else {
                customer.setDefault_discout(data.getAsJsonObject().get("customer_discount").getAsInt());
            }
            if (data.getAsJsonObject().get("credit").isJsonNull()) {
                customer.setCredit(0.0);
            } else {
                customer.setCredit(data.getAsJsonObject().get("credit").getAsDouble());
            }
            customer.setContact(data.getAsJsonObject().get("contact").getAsString());
            customer.setDelivery_address(data.getAsJsonObject().get("delivery_address").getAsString());
            customer.setBilling_address(data.getAsJsonObject().get("billing_address").getAsString());
            customer.setBarcode(ifNullString(data.getAsJsonObject().get("barcode"), ""));
            customer.setEmail(ifNullString(data.getAsJsonObject().get("invoice_email"), ""));
            customer.save();
        }

        return customer;
    }

    /**
     * Fetches one order, imports it with saveOrderByJson and passes the result to UpdateOrder.
     * Error replies are ignored and network failures only cancel the call, so the listener hears
     * nothing in those cases.
     */
    public void pullOrder(Long uid) {
        Call<JsonObject> call = getInterfaceService().getOrder(auth_token, device_id, uid);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body.get("err").getAsInt() == 0) {
                    onExecuteListner.UpdateOrder(saveOrderByJson(body.get("data").getAsJsonObject(), true, true));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                call.cancel();
            }

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
            }
        });
    }

    /**
     * Fetches one item and re-imports it through saveItemByJson. Nothing is reported to the
     * listener.
     */
    public void pullItem(Long uid) {
        Call<JsonObject> call = getInterfaceService().getItem(auth_token, device_id, uid);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body.get("err").getAsInt() == 0) {
                    saveItemByJson(body.get("data").getAsJsonObject());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                call.cancel();
            }

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
            }
        });
    }

    /**
     * Fetches the element linked to an item and upserts it through saveElementByItem. Errors and
     * failures are dropped.
     */
    public void pullElementByItem(Long uid) {

        Call<JsonObject> call = getInterfaceService().getElementByItem(auth_token, device_id, uid);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body.get("err").getAsInt() == 0) {
                    saveElementByItem(body.get("data").getAsJsonObject());
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                call.cancel();
            }

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
            }
        });
    }

    /**
     * Fetches the buttons of an item as an array and imports them. The item must already be local,
     * since the button search text reads it.
     */
    public void pullButtonByItem(Long uid) {

        Call<JsonObject> call = getInterfaceService().getButtonByItem(auth_token, device_id, uid);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body.get("err").getAsInt() == 0) {
                    saveButtonsByJson(body.get("data").getAsJsonArray());
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                call.cancel();
            }

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
            }
        });

    }

    /**
     * Přepočtení kreditu uživatele a jeho vytažení z cloudu
     */
    public void pullCustomer(Long uid) {


        // reloadCredit replies with the customer record, which is upserted and then passed to
        // UpdateCustomer.
        Call<JsonObject> call = getInterfaceService().reloadCredit(auth_token, device_id, uid);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body.get("err").getAsInt() == 0) {
                    onExecuteListner.UpdateCustomer(saveCustomerByJson(body.get("data").getAsJsonObject()));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                call.cancel();
            }

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
            }
        });
    }


    /**
     * Copies an order into a new one with the given status, keeping customer, discount and name.
     * The employee comes from MainBackofficeActivity, and the source is linked only in return
     * mode. Each row gets amountReturn of minus its amount, and amount of the same negative value
     * when minus is true, otherwise 0: a row of 3 gives amount -3 or 0 and amountReturn -3.
     * Dependent links, payments and coupons are not copied.
     */
    public Orders createCloneOrder(Orders sourceOrder, int newStatus, boolean returnMode, boolean minus) {


        Orders returns = new Orders(context, this);
        returns.setStatus(newStatus);
        returns.setCustomer(sourceOrder.getCustomer());
        returns.setEmployee(((MainBackofficeActivity) context).getLoggedEmployee());
        returns.setDate_of_created(System.currentTimeMillis());
        returns.setDiscount(sourceOrder.getDiscount());
        returns.setDiscount_reason(sourceOrder.getDiscount_reason());
        returns.setName(sourceOrder.getName());
        if (returnMode) {
            returns.setDependentOrder(sourceOrder);
        }
        returns.save();

        List<ItemsInOrder> relatedItemsInOrder = new Select().from(ItemsInOrder.class).where("orders=?", sourceOrder.getId()).execute();
        for (ItemsInOrder row: relatedItemsInOrder) {

            ItemsInOrder nRow = new ItemsInOrder();
            nRow.setDiscount(row.getDiscount());
            nRow.setItem(row.getItem());
            nRow.setName(row.getName());
            nRow.setAmount(minus ? -row.getAmount() : 0);
            nRow.setAmountReturn(-row.getAmount());
            nRow.setNote(row.getNote());
            nRow.setNameOfDiscount(row.getNameOfDiscount());
            nRow.setOrders(returns);
            nRow.setPrice(row.getPrice());
            nRow.setTax(row.getTax());
            nRow.save();


        }
        return returns;
    }

    /**
     * VAT payer is assumed until the preference says otherwise. It gates the tax fields in the EET
     * payload and the tax recapitulation on receipts.
     */
    public boolean isVatPayer() {
        return preferences.getBoolean("pref_vat_payer", true);
    }

    public String getSalesChannelName() {
        return preferences.getString("pref_ticket_name", "Pokladna");
    }

    public boolean isEETReady() {
        return preferences.getBoolean("pref_eet", false);
    }

    /**
     * True only when EET is enabled and the default toggle, true when unset, is on.
     */
    public boolean isEETDefault() {
        return isEETReady() && preferences.getBoolean("pref_eet_default", true);
    }


    /**
     * Looks up the employee by the local id stored under system_logged_employee; 0 or a deleted id
     * gives null.
     */
    public Employees getLoggedEmployee() {
        return new Select().from(Employees.class).where("id=?", preferences.getLong("system_logged_employee", 0)).executeSingle();
    }

    /**
     * Top 30 buttons by summed amount of their items in paid orders, one per item through the
     * GROUP BY. It uses the same sellable-stock rule as getAllSubProducts, but with the item's own
     * quantity.
     */
    public List<Buttons> getBestSellers() {

        List<Buttons> popularItems = new ArrayList<Buttons>();

        List<Buttons> sortedItems = new Select("b.*").from(Buttons.class).as("b").join(Items.class).as("i").on("b.item = i.id").join(ItemsInOrder.class).as("iio").on("iio.item = i.id").join(Orders.class).as("o").on("iio.orders = o.id").where("o.status=1 AND date(date(iio.date_of_created/1000, 'unixepoch', 'localtime'))>date(date(iio.date_of_created/1000, 'unixepoch', 'localtime'))-(60*60*24*30) AND (i.inventory = 0 OR (i.sell_over_stock = 1 OR i.quantity>0))").orderBy("sum(amount) DESC").groupBy("iio.item").limit(30).execute();

        for (Iterator<Buttons> iter = sortedItems.iterator(); iter.hasNext(); ) {
            Buttons item = iter.next();
            popularItems.add(item);
       }
        return popularItems;
    }


    // Drops rows with zero amount and merges each remaining row into a matching row of the same order
    public void flattenOrder(Orders order, boolean permitDepeneded) {

            ItemsInOrder rootRow = null;
            List<ItemsInOrder> relatedItemsInOrder = new Select().from(ItemsInOrder.class).where("orders=" + order.getId()).execute();
            for (ItemsInOrder itemInOrder : relatedItemsInOrder) {
                // Zero-amount rows are removed first, before any merge is tried.
                if (itemInOrder.getAmount() == 0) {
                    itemInOrder.delete();
                } else {

                    if (itemInOrder.getItem() != null) {
                        // With permitDepeneded, the partner may be any row of the order, dependent
                        // rows included; otherwise only rows without a parent qualify. Both
                        // queries also require an empty note, zero discount, an empty discount
                        // reason and no weighing, so discounted, annotated or weighed rows never
                        // absorb another row.
                        if (permitDepeneded) {
                            rootRow = (ItemsInOrder) new Select().from(ItemsInOrder.class).where("item =?", itemInOrder.getItem().getId()).where("note =?", "")
                                    .where("discount =?", 0).where("discount_reason =?", "").where("weigh =?", false)
                                    .where("name =?", itemInOrder.getName()).where("tax =?", itemInOrder.getTax().getId())
                                    .where("discount =?", itemInOrder.getDiscount()).where("discount_in_amount =?", itemInOrder.getDiscount_in_amount())
                                    .where("discount_reason =?", itemInOrder.getNameOfDiscount()).where("printer =?", itemInOrder.getPrinter()).where("orders =?", order.getId())
                                    .where("id !=?", itemInOrder.getId()).executeSingle();
                        } else {
                            rootRow = (ItemsInOrder) new Select().from(ItemsInOrder.class).where("item =?", itemInOrder.getItem().getId()).where("note =?", "")
                                    .where("discount =?", 0).where("discount_reason =?", "").where("weigh =?", false).where("name =?", itemInOrder.getName())
                                    .where("tax =?", itemInOrder.getTax().getId()).where("discount =?", itemInOrder.getDiscount()).where("discount_in_amount =?", itemInOrder.getDiscount_in_amount())
                                    .where("discount_reason =?", itemInOrder.getNameOfDiscount()).where("printer =?", itemInOrder.getPrinter()).where("orders =?", order.getId())
                                    .where("id !=?", itemInOrder.getId()).where("dependent_item IS NULL").executeSingle();
                        }
                        // The partner takes over this row's amount, printer quantity and return
                        // amount and gets a fresh timestamp; this row is then deleted. Rows of 2
                        // and 1 become one row of 3.
                        if (rootRow != null) {
                            rootRow.setAmount(rootRow.getAmount() + itemInOrder.getAmount());
                            rootRow.setShippingToPrinter(rootRow.getShippingToPrinter() + itemInOrder.getShippingToPrinter());
                            rootRow.setAmountReturn(rootRow.getAmountReturn() + itemInOrder.getAmountReturn());
                            rootRow.setDate_of_created(System.currentTimeMillis());
                            rootRow.save();
                            itemInOrder.delete();
                        }
                    }
                }
            }

    }

    public String getPref_eet_sign() {
        return preferences.getString("pref_default_eet_sign", "Zaslat do EET");
    }

    public String getLanguageCode() {
        return preferences.getString("pref_language_code", "cs");
    }

    public boolean getPref_ask_on_item_name() {
        return preferences.getBoolean("pref_ask_on_name_of_item_in_calc", true);
    }


    public boolean isPrintButtonChecked() {
        return preferences.getBoolean("pref_print_button", true);
    }

    public boolean isAllowChangeSalesChannel() {
        return preferences.getBoolean("pref_allow_change_sales_channel", true);
    }

    public boolean isAllowShowChangeLog() {
        return preferences.getBoolean("pref_allow_show_changelog", false);
    }

    public boolean isAllowPrintNoteToReceipt() {
        return preferences.getBoolean("pref_allow_print_note_on_receipt", false);
    }

    public boolean isAllowChangeEETSet() {
        return preferences.getBoolean("pref_allow_change_eet_cert", true);
    }

    /**
     * The EET settings live as one JSON text in pref_eet_data. An unset preference gives an empty
     * object, and invalid text throws JSONException.
     */
    public org.json.JSONObject getEETdata() throws JSONException {
        return new org.json.JSONObject(preferences.getString("pref_eet_data", "{}"));
    }

    public boolean getEETShortReceipt() {
        return preferences.getBoolean("pref_print_eet_button", false);
    }

    public boolean isEETToggle() {
        return preferences.getBoolean("pref_eet_toggle", true);
    }

    public int getDefaultScreen() {
        return preferences.getInt("pref_default_screen", 0);
    }

    /**
     * Returns the JSON text of each stored button whose activated is 1. Entries that are not
     * objects or lack activated are skipped, and an unparsable array gives an empty list.
     */
    public ArrayList<String> getCustomButtons() throws JSONException {
        try {
            ArrayList<String> customButtons = new ArrayList<>();
            JSONArray jsonArr = new JSONArray(preferences.getString("pref_custom_buttons", "[]"));

            for (int i = 0, count = jsonArr.length(); i < count; i++) {
                try {
                    JSONObject jsonObj = jsonArr.getJSONObject(i);
                    if (jsonObj.getInt("activated") == 1) {
                        customButtons.add(jsonArr.get(i).toString());
                    }
                } catch (JSONException e) {

                }
            }
            return customButtons;

        } catch (org.json.JSONException e) {
            return new ArrayList<>();
        }
    }

    public int getUserId() {
        int uid = 0;
        try {
            uid = preferences.getInt("pref_user_id", 0);
        } catch (NullPointerException e) {

        }
        return uid;
    }

    /**
     * Each EET setter reads the whole JSON object, changes one key and writes it back with commit.
     * A parse failure leaves the stored text as it was.
     */
    public void setEETDIC(String DIC) {
        try {
            org.json.JSONObject eetData = getEETdata();
            eetData.put("dic_popl", DIC);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pref_eet_data", eetData.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setEETIdProvozovny(String IdProvozovny) {
        try {
            org.json.JSONObject eetData = getEETdata();
            eetData.put("id_provoz", IdProvozovny);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pref_eet_data", eetData.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void setEETNameOfCashdesk(String nameOfDesk) {
        try {
            org.json.JSONObject eetData = getEETdata();
            eetData.put("id_pokl", nameOfDesk);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pref_eet_data", eetData.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored under pkcs12password, which obtainOfflineEETData prefers over the password key.
     */
    public void setEETPassword(String password) {
        try {
            org.json.JSONObject eetData = getEETdata();
            eetData.put("pkcs12password", password);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pref_eet_data", eetData.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores 1 for true and 0 for false; both EET paths send this number as rezim.
     */
    public void setEETRezim(boolean mode) {
        try {
            org.json.JSONObject eetData = getEETdata();
            eetData.put("rezim", mode ? 1 : 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pref_eet_data", eetData.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the upload through editEETASync so the dialog shows. doInBackground only enqueues the
     * request, so onPostExecute dismisses the dialog before the reply, which reaches the listener
     * through SendMessage.
     */
    public void editEET(JsonObject data) {
        new editEETASync(data).execute();

    }

    class editEETASync extends AsyncTask<Orders, String, Integer> {

        private final JsonObject data;

        public editEETASync(JsonObject data) {
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            pDialog.show(context.getResources().getString(R.string.UploadEETsettingsToCloud) );
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Orders... tran) {

            addEETRetrofit(data);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer rew) {
            pDialog.dismiss();

        }
    }
    /**
     * An err 0 reply sends an empty message and any other reply its msg text. A missing err field
     * also falls back to msg.
     */
    private void addEETRetrofit(JsonObject data) {
        Call<JsonObject> call = getInterfaceService().editEET(auth_token, device_id, data);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();

                try {
                    if (body.get("err").getAsInt() == 0) {
                        onExecuteListner.SendMessage("");
                    } else {
                        onExecuteListner.SendMessage(body.get("msg").getAsString());
                    }
                } catch (NullPointerException e) {
                    onExecuteListner.SendMessage(body.get("msg").getAsString());
                }

            }


            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                call.cancel();
            }
        });
    }


    public boolean isAllowReturnToHomepageOfLibraryByAddItem() {
        return preferences.getBoolean("pref_return_to_hp_of_library_by_add_item", false);
    }

    /**
     * Asks the backoffice to email the receipt for the order's cloud id. Any HTTP reply, error or
     * not, clears need_send_email and saves. A network failure clears the flag on the object as
     * well.
     */
    public void EmailInvoice(Orders order, String email) {
        JsonObject data = new JsonObject();
        data.addProperty("id", order.getCloudId());
        data.addProperty("email", email);
        Call<JsonObject> call = getInterfaceService().emailReceipt(auth_token, device_id, data);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                order.setNeed_send_email(false);
                order.save();
                onExecuteListner.UpdateOrder(order);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                order.setNeed_send_email(false);
                onExecuteListner.UpdateOrder(order);
                call.cancel();
            }


        });
    }

    /**
     * Defaults to the operator line of the receipt header when no merchant text is stored.
     */
    public String getPaymentCardMerchantInfo() {
        return preferences.getString("pref_paymentcard_merchant_info", cPref_ticket_operator);
    }


    public boolean isActiveShiftModule() {
        return preferences.getBoolean("pref_use_shifts", false);
    }

    /**
     * Shows the sync status under id 0, then downloads open orders in a task. getOrders cancels
     * that status in every outcome.
     */
    public void getOrdersFromBo() {
        ((MyApplication) context.getApplicationContext()).showStatus(0, Constant.STATUS_NOTIFICATION_GET_SYNC_BACKOFFICE, "");
        new OrdersFromBoAsync().execute();
    }

    /**
     * Shows notification 3 during the download. The task itself only enqueues the request, so
     * onPostExecute removes the icon before the reply arrives.
     */
    class OrdersFromBoAsync extends AsyncTask<String, String, Integer> {

        @Override
        protected void onPreExecute() {
            ((MyApplication)context.getApplicationContext()).showNotificationIcon(
                    3,
                    R.drawable.ic_cloud_queue_white_24dp,
                    context.getResources().getString(R.string.DownloadOrders), "");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {

            JsonObject object = new JsonObject();
            // Asks only for orders whose status is STATUS_ORDER.
            object.addProperty("status",STATUS_ORDER);

            getOrders(object);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer rew) {
            ((MyApplication)context.getApplicationContext()).cancelNotificationIcon(
                    3);

        }
    }

    /**
     * Imports each downloaded order and then reports SyncWithBackoffice(true). An err reply is
     * rethrown as NullPointerException so it takes the same path as a malformed body: the
     * backoffice is marked offline and SyncWithBackoffice(false) is called. The check-orders
     * listener is used without a null check, so it must be set beforehand.
     */
    private void getOrders(JsonObject data) {
        Call<JsonObject> call = getInterfaceService().getOrders(auth_token, device_id, data);
        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();

                try {
                    if (body.get("err").getAsInt() == 0) {
                        JsonArray jArray = body.get("data").getAsJsonArray();
                        for (int i = 0; i < jArray.size(); i++) {
                            JsonElement orderEl = jArray.get(i);
                            saveOrderByJson(orderEl, true, false);
                        }
                        onExecuteListnerCheckOrders.SyncWithBackoffice(true);
                    } else {
                        throw new NullPointerException(body.get("msg").toString());

                    }
                    ((MyApplication) context.getApplicationContext()).cancelStatus(0);
                } catch (NullPointerException e) {
                    ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);
                    onExecuteListnerCheckOrders.SyncWithBackoffice(false);
                    ((MyApplication) context.getApplicationContext()).cancelStatus(0);

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);
                onExecuteListnerCheckOrders.SyncWithBackoffice(false);
                ((MyApplication) context.getApplicationContext()).cancelStatus(0);
                call.cancel();
            }
        });
    }

    /**
     * The selected currency is kept as a local row id. An unset or deleted id gives null.
     */
    public ExchangeRates getCurrencyMode() {

        return new Select().from(ExchangeRates.class).where("id=?", preferences.getLong("pref_currency_mode", 0)).executeSingle();
    }

    public void setCurrencyMode(ExchangeRates oneRate) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("pref_currency_mode", oneRate.getId());
        editor.commit();
    }

    /**
     * The base currency is the active row with rate 1; showMoneyNice prints its symbol.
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

    /**
     * Restricting backoffice use on mobile data also changes the invoice id format in
     * getNextInvoiceId and turns off auto-send in isOnline.
     */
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

    /**
     * The stored values 0, 1, 8 and 9 equal the ActivityInfo constants for landscape, portrait,
     * reverse landscape and reverse portrait. An unset preference gives 0, so landscape. Any other
     * value picks portrait where the is_phone resource is true, and landscape elsewhere.
     */
    public void setOrientation() {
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

    public void setNeedWeigh(boolean bool) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_is_need_a_weigh_by_usb", bool);
        editor.commit();
    }

    /**
     * Empty or null text is rejected before the platform email pattern is applied.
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
     * Checks open by default only when the checks module is on and its default preference is set.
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
     * The current shift is kept as a local row id; 0 or a missing row gives null.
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
     * Stored as a long and returned as a double; 10000000 when unset.
     */
    public double getLimitCostOrder() {

        return preferences.getLong("pref_limit_on_receipt", 10000000L);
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
     * Formats with two decimals in the German locale, so 12.5 prints as 12,50 followed by the base
     * currency symbol.
     */
    public String showMoneyNice(double x) {
        return String.format(Locale.GERMAN, "%.2f", x) + " " + getBasedCurrency().getCurrency_symbol();
    }

    public boolean isNeedSyncAfterStart() {
        return preferences.getBoolean("pref_need_sync_after_start", true);
    }

    /**
     * Formats a millisecond time as yyyy-MM-dd'T'HH:mm:ss in the device time zone. 0 stands for no
     * time and gives null, which Gson addProperty turns into a JSON null.
     */
    public String getMysqlDateTime(long TimeStamp) {
        if (TimeStamp == 0) return null;
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return String.valueOf(simpledateformat.format(new Date(TimeStamp)));
    }

    /**
     * Types 1 to 5 append the unit in brackets, with type 5 dropping the fraction; other types
     * return the bare number. 2.5 with unit kg gives 2.5 (kg) for type 1 and 2 (kg) for type 5.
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
     * True only for the single Build.MODEL value compared here.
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
     * Posts a shift. Success stores the cloud id and clears need_sync. An err reply shows msg, a
     * network failure marks the backoffice offline, and both keep need_sync so checkSyncShifts
     * sends the shift again. Every outcome unlocks the shift.
     */
    protected void sendShiftToBO(Shifts shift, JsonObject object) {
        getInterfaceServiceWithTimeOut(getTimeoutSeconds(), ServiceGenerator.getBaseUrl()).pushShift(auth_token, device_id, object).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject responseJson = response.body();
                if (responseJson.get("err").getAsInt() == 0) {
                    shift.setCloudId(responseJson.get("id").getAsLong());
                    shift.setNeedSync(false);
                    shift.setLocked(false);
                    shift.save();
                } else {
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
     * Returns the default both for a missing key, caught as NullPointerException, and for a JSON
     * null.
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
     * Only id Constant.ISO_CZK is mapped; every other id gives "N/A".
     */
    private String getCurrencyText(int CurrencyId) {

        switch (CurrencyId) {
            case Constant.ISO_CZK:
                return "CZK";
            default:
                return "N/A";
        }
    }

    public String getCurrency()
    {
        return "Kč";
    }

    /**
     * Prints a check bill with the order's rows and totals. A missing printer, a cloud printer and
     * every print error all return 0, which onPostExecute shows as the printer-not-set message.
     */
    class PrintCheck extends AsyncTask<Long, String, Integer> {
        Orders order;

        public PrintCheck(Orders order) {
            this.order = order;
        }

        @Override
        protected void onPreExecute() {
            // The blocking dialog appears only when fast charging is off; the notification shows
            // either way.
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
            // The header date is the order's last change, formatted as day.month year and time.
            String dateTimeInvoice = sdf.format(resultDate);

            dataItemsInInvoice.clear();
            for (ItemsInOrder item : getAllPINO(this.order)) {
                dataItemsInInvoice.add(item);
            }
            PrintersHelper printersHelper = ((MainBackofficeActivity) context).getPrinterForInvoice();
            // Cloud printers are not driven from here; they take the same 0 path as a missing
            // printer.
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
                    // The tax recapitulation prints for VAT payers, or when the order itself
                    // carries tax.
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
            if (status == 0) {
                onExecuteListner.SendMessage(context.getResources().getString(R.string.PrinterIsNotSet));
            }
            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(11);
            pDialog.dismiss();

        }
    }

    /**
     * Prints raw text on the printer held by MyApplication instead of the activity's. Any
     * exception, including a failed connect, gives the error status.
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
     * Prints a warehouse document. The title follows status 10, 11 or 12, the STATUS_WAREHOUSE
     * codes; other statuses print no title. Rows print with their notes, totals use the base
     * currency, and inventory documents end with a line asking to finish them in the backoffice.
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
            PrintersHelper printersHelper = ((MainBackofficeActivity) context).getPrinterForInvoice();
            if (!(printersHelper == null) && printersHelper.isCloud() == false) {
                if (!printersHelper.isConnect()) {
                    printersHelper.connectTMT20ii();
                }
                Iterator i = dataItemsInInvoice.iterator();

                try {
                    printersHelper.startPrintPrinter();
                    printersHelper.setLargeFont();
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
     * Compact check ticket: order name, the current time instead of the order's, customer, then
     * each row as amount x name with its note. The optional total is the plain sum of amount times
     * price, without discounts: 2 x 45 plus 1 x 30 gives 120.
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
                    printersHelper.addText(context.getResources().getString(R.string.OrderTime) + ": " + sdf.format(new Date()) + "\n");
                    if (this.order.getCustomer() != null) {
                        printersHelper.addText(context.getResources().getString(R.string.Customer) + ": " + this.order.getCustomer().getFullName() + "\n");
                    }
                    printersHelper.addLineDash();
                    printersHelper.setLeftAlign();
                    double priceOrder = 0;
                    for (ItemsInOrder item : dataItemsInInvoice) {
                        printersHelper.addText(item.getAmount() + "x" + "\t" + item.getName() + "\n");
                        priceOrder = priceOrder + item.getAmount() * item.getPrice();
                        if (item.getNote() != null)
                            printersHelper.addText("\t\t" + item.getNote() + "\n");
                    }
                    printersHelper.setNormalFont();
                    if (isActivePriceOfOrderOnTicket())
                        printersHelper.addText("Cena objednávky: " + priceOrder + " " + getCurrencyMode().getCurrency_symbol() + "\n");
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

    /**
     * Feeds and cuts paper on the invoice printer, optionally after the store logo and header.
     * lines of 0 or less feed nothing extra.
     */
    class PrintFeedPaper extends AsyncTask<Long, String, Integer> {
        boolean header = true;
        int lines = 10;

        public PrintFeedPaper(boolean header, int lines) {
            this.header = header;
            this.lines = lines;
        }

        protected void onPreExecute() {

            super.onPreExecute();
        }

        protected Integer doInBackground(Long... params) {
            PrintersHelper printerHelperInvoicePrinter;
            printerHelperInvoicePrinter = ((MainBackofficeActivity) Base.this.context).getPrinterForInvoice();

            if (printerHelperInvoicePrinter == null) {
                return STATUS_PRINTED_INVOICE_ERROR;
            }
            if (!printerHelperInvoicePrinter.isConnect()) {
                try {
                    printerHelperInvoicePrinter.connect();
                } catch (PrinterHelperException e) {
                    return STATUS_PRINTED_INVOICE_ERROR;
                }
            }

            Base.dataItemsInInvoice.iterator();

            try {
                printerHelperInvoicePrinter.startPrintPrinter();

                if (header) {
                    Localization localization = new Localization(Base.this.context.getApplicationContext(), Base.this.getLanguageCode());
                    printerHelperInvoicePrinter.printStoreLogo();
                    printerHelperInvoicePrinter.setNormalFont();
                    printerHelperInvoicePrinter.addStoreHeader(localization);
                    printerHelperInvoicePrinter.printStoreHeaderText();
                }

                for (int i = 0; i < lines; i = i + 1) {
                    printerHelperInvoicePrinter.newline();
                }

                printerHelperInvoicePrinter.endPaper();
                printerHelperInvoicePrinter.cutPaper();
                printerHelperInvoicePrinter.print(null);
            } catch (EposException ex) {
                return STATUS_PRINTED_INVOICE_ERROR;
            } catch (IOException e) {
                return STATUS_PRINTED_INVOICE_ERROR;
            } catch (PrinterHelperException e) {
                return STATUS_PRINTED_INVOICE_ERROR;
            }

            return STATUS_PRINTED_INVOICE_DONE;
        }

        protected void onPostExecute(Integer str) {
        }
    }

    /**
     * Prints the receipt of a paid order. An order marked for a simplified EET slip and not for a
     * full print gets only the slip. Otherwise the full receipt prints when need_print is set,
     * plus a second copy when auto copy is on and onlyPrint is false.
     */
    class PrintInvoiceAsync extends AsyncTask<Long, String, Integer> {
        Orders order;
        Boolean onlyPrint;

        public PrintInvoiceAsync(Orders order, boolean onlyPrint) {
            this.order = order;
            this.onlyPrint = onlyPrint;
        }

        protected void onPreExecute() {
            ((MyApplication) context.getApplicationContext()).showStatus(this.order.getId().intValue(), Base.STATUS_NOTIFICATION_GET_PRINT, "Účtenka " + this.order.getName());
            super.onPreExecute();
        }

        /**
         * Full receipt layout. Row and total amounts use the selected currency mode, and card
         * details follow for each qualifying payment.
         */
        protected void printData(PrintersHelper printerHelperInvoicePrinter, ArrayList<ItemsInOrder> dataI, String date) throws EposException, PrinterHelperException, IOException, JSONException {
            Localization localization = new Localization(Base.this.context.getApplicationContext(), Base.this.getLanguageCode());
            Iterator it = dataI.iterator();
            printerHelperInvoicePrinter.startPrintPrinter();
            printerHelperInvoicePrinter.printStoreLogo();
            printerHelperInvoicePrinter.setNormalFont();

            printerHelperInvoicePrinter.addStoreHeader(localization);
            printerHelperInvoicePrinter.printStoreHeaderText();

            printerHelperInvoicePrinter.setLeftAlign();
            printerHelperInvoicePrinter.addText(date + "\n");
            printerHelperInvoicePrinter.setCenterAlign();
            printerHelperInvoicePrinter.addLineDash();
            printerHelperInvoicePrinter.setLeftAlign();

            if (it != null) {
                while (it.hasNext()) {
                    ItemsInOrder ino = ((ItemsInOrder) it.next());
                    printerHelperInvoicePrinter.addItem(ino, Base.this.getCurrencyMode(), isAllowPrintNoteToReceipt(), localization);
                }
            }
            printerHelperInvoicePrinter.addOrderDiscount(order);
            printerHelperInvoicePrinter.addOrderTotal(localization, Base.this.getCurrencyMode(), order);
            printerHelperInvoicePrinter.addReceivedInfo(order, Base.this.getBase(), localization);
            if (Base.this.getBase().isVatPayer() || order.hasTax()) {
                printerHelperInvoicePrinter.addTaxRecapitulation(order, localization);
            }
            printerHelperInvoicePrinter.addText(localization.getModel().getBill() + ": " + this.order.getName() + "\n");
            printerHelperInvoicePrinter.addEmployeeInfo(localization.getModel().getServedBy(), order);
            printerHelperInvoicePrinter.addInvoiceId(localization.getModel().getReceiptNumber(), order, Base.this.getBase());

            if (order.getCustomer() != null && order.getCustomer().getCredit() > 0) {
                printerHelperInvoicePrinter.addCustomerCredit(order);
            }

            // Only payments that received money are listed, so rows with nothing received print no
            // card data.
            List<PaymentsInOrders> listPayments = new Select()
                    .from(PaymentsInOrders.class)
                    .where("received_amount != 0 AND orders=?", order.getId())
                    .execute();
            for (PaymentsInOrders pio : listPayments) {
                // The switch keys on the payment option's cloud id, not its local id.
                int typeOfPay = (int) pio.getPayment().getCloudId();

                // card details printed per payment type (cloud id); other types print nothing
                switch (typeOfPay) {
                    case 5:
                    case 6:
                    case 10:
                        printerHelperInvoicePrinter.addPaymentCardInfo(getPaymentCardMerchantInfo(), pio);
                        break;
                    case 15:
                        if (!pio.getReversal()) {
                            printerHelperInvoicePrinter.addPaymentCardComgateInfo(pio);
                        }
                        break;
                    case 12:
                        printerHelperInvoicePrinter.addGPEPaymentInfo(pio);
                        break;
                    case 16:
                        printerHelperInvoicePrinter.addGPTomPaymentCardInfo(pio);
                        break;
                }
            }
            printerHelperInvoicePrinter.addFooterText();
            printerHelperInvoicePrinter.addPoweredBy(localization);
            printerHelperInvoicePrinter.addFooterImage();
            printerHelperInvoicePrinter.endPaper();
            printerHelperInvoicePrinter.cutPaper();
            printerHelperInvoicePrinter.print(null);
        }

        protected Integer doInBackground(Long... params) {
            try {
                long timestamp = this.order.getDate_of_paid();
                Date date = new Date(timestamp);
                SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM yyyy HH:mm:ss");
                String strDate = sdfDate.format(date);
                Base.dataItemsInInvoice.clear();
                List<ItemsInOrder> listPINO = getAllPINO(this.order);
                for (ItemsInOrder ino : listPINO) {
                    Base.dataItemsInInvoice.add(ino);
                }
                PrintersHelper printerHelperInvoicePrinter;
                printerHelperInvoicePrinter = ((MainBackofficeActivity) Base.this.context).getPrinterForInvoice();
                if (printerHelperInvoicePrinter == null) {
                    return STATUS_PRINTED_INVOICE_ERROR;
                }
                if (!printerHelperInvoicePrinter.isConnect()) {
                    try {
                        printerHelperInvoicePrinter.connect();
                    } catch (PrinterHelperException e) {
                        return STATUS_PRINTED_INVOICE_ERROR;
                    }
                }

                try {
                    // An order marked neither for the slip nor for print prints nothing and still
                    // returns DONE.
                    if (!order.isNeed_print() && order.getNeed_send_to_eet() && order.isEet_simplified()) {
                        printerHelperInvoicePrinter.startPrintPrinter();
                        try {
                            // Unreadable EET settings still print the slip, with null data.
                            printerHelperInvoicePrinter.setSimplifyData(this.order, getEETdata(), strDate);
                        } catch (JSONException e){
                            printerHelperInvoicePrinter.setSimplifyData(this.order, null, strDate);
                        }
                        printerHelperInvoicePrinter.endPaper();
                        printerHelperInvoicePrinter.cutPaper();
                        printerHelperInvoicePrinter.print(null);
                    } else {
                        // onlyPrint suppresses the automatic copy here and the listener call in
                        // onPostExecute.
                        if (order.isNeed_print()) {
                            printData(printerHelperInvoicePrinter, dataItemsInInvoice, strDate);
                            if (isAllowCopyReceipt() && !onlyPrint) {
                                printData(printerHelperInvoicePrinter, dataItemsInInvoice, strDate);
                            }
                        }
                    }
                } catch (EposException ex) {
                    Sentry.captureException(ex);
                    return STATUS_PRINTED_INVOICE_ERROR;
                } catch (IOException e) {
                    Sentry.captureException(e);
                    return STATUS_PRINTED_INVOICE_ERROR;
                } catch (JSONException e) {
                    Sentry.captureException(e);
                    return STATUS_PRINTED_INVOICE_ERROR;
                } catch (PrinterHelperException e) {
                    Sentry.captureException(e);
                    return STATUS_PRINTED_INVOICE_ERROR;
                }
                return STATUS_PRINTED_INVOICE_DONE;
            } catch (Exception e) {
                Sentry.captureException(e);
                return STATUS_PRINTED_INVOICE_ERROR;
            }
        }

        /**
         * Clears need_print and eet_simplified whatever the status, so a failed print is not
         * repeated on its own. With onlyPrint the listener is not told.
         */
        protected void onPostExecute(Integer str) {
            order.setNeed_print(false);
            order.setEet_simplified(false);
            order.save();
            if (!onlyPrint) {
                onExecuteListner.UpdateOrder(order);
            }
            ((MyApplication) context.getApplicationContext()).cancelStatus(this.order.getId().intValue());
        }
    }

    /**
     * Sends the printer's settings to the backoffice. The request is only enqueued, so the dialog
     * and notification close before the reply, which syncPrinterWithBo reports.
     */
    class syncPrinterWithBoPrepare extends AsyncTask<Long, String, String> {
        private final Printers printer;

        public syncPrinterWithBoPrepare(Printers printers) {
            this.printer = printers;
        }

        protected void onPreExecute() {
            if (Base.this.isNotFastCharge()) {
                pDialog.show(context.getResources().getString(R.string.SendToCloudPrinter));
            }
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(9, R.drawable.ic_cloud_queue_white_24dp, context.getResources().getString(R.string.SendToCloudPrinter), "");
            super.onPreExecute();
        }

        protected String doInBackground(Long... params) {

            JsonObject object = new JsonObject();
            object.addProperty("cloud_id", this.printer.getCloud_id());
            object.addProperty("device_name", this.printer.getDevice_name());
            object.addProperty("devtype", this.printer.getDevtype());
            object.addProperty("printer_name", this.printer.getPrinter_name());
            object.addProperty("mac_adress", this.printer.getMac_adress());
            object.addProperty("printer_model", this.printer.getPrinter_model());
            object.addProperty("codepage", this.printer.getCodepage());
            object.addProperty("clip_to", this.printer.getClip_to());
            object.addProperty("width_of_paper", this.printer.getWidth_of_paper());
            object.addProperty("amount_chars_on_line", this.printer.getAmount_chars_on_line());
            object.addProperty("printer_type", this.printer.getPrinter_type());
            // isActive is sent as 1 or 0.
            object.addProperty("activated", this.printer.isActive() ? 1 : 0);

            syncPrinterWithBo(this.printer, object);

            return null;
        }

        protected void onPostExecute(String str) {
            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(9);
            pDialog.dismiss();
        }
    }

    /**
     * Sends an item unless it is already locked by a send in flight. The lock is saved before the
     * request and cleared by the callbacks in sendItemToBO.
     */
    class sendItemToBoExecute extends AsyncTask<Long, String, String> {
        private final Items item;

        public sendItemToBoExecute(Items items) {
            this.item = items;
        }

        protected void onPreExecute() {


            super.onPreExecute();
        }

        protected String doInBackground(Long... params) {

            if (!this.item.isLocked()) {
                this.item.setLocked(true);
                this.item.save();
                JsonObject object = new JsonObject();
                // The payload carries the tax's cloud id, so the item must have a tax before it is
                // sent.
                object.addProperty("name", this.item.getName());
                object.addProperty("ean_code", this.item.getBarcode());
                // A missing price goes out as empty text; other prices as the number's string.
                object.addProperty("price", this.item.getPrice() == null ? "" : this.item.getPrice().toString());
                object.addProperty("size", this.item.getSize());
                object.addProperty("item_id", this.item.getSku());
                object.addProperty("tax_id", this.item.getTax().getCloudId());
                object.addProperty("unit_name", this.item.getUnit());
                object.addProperty("weigh", this.item.isWeigh());

                sendItemToBO(this.item, object);
            }
            return null;
        }

        protected void onPostExecute(String str) {
            pDialog.dismiss();
        }
    }

    /**
     * Sends a shift unless a send for it is already in flight. Open and close times of 0 go out as
     * JSON null, and employee ids only when set.
     */
    class sendShiftToBo extends AsyncTask<Long, String, String> {
        private final Shifts shift;

        public sendShiftToBo(Shifts shifts) {
            this.shift = shifts;
        }

        protected void onPreExecute() {

            super.onPreExecute();
        }

        protected String doInBackground(Long... params) {

            if (!this.shift.isLocked()) {
                this.shift.setLocked(true);
                this.shift.save();
                JsonObject object = new JsonObject();
                object.addProperty("id", this.shift.getCloudId());
                object.addProperty("start_time", getMysqlDateTime(this.shift.getStartTime()));
                object.addProperty("start", this.shift.getAmountOnOpen());
                object.addProperty("end_time", getMysqlDateTime(this.shift.getEndTime()));
                object.addProperty("end", this.shift.getAmountOnClose());
                if (this.shift.getEmployee_open() != null) {
                    object.addProperty("start_employee_id", this.shift.getEmployee_open().getCloudId());
                }
                if (this.shift.getEmployee_close() != null) {
                    object.addProperty("end_employee_id", this.shift.getEmployee_close().getCloudId());
                }

                sendShiftToBO(this.shift, object);
            }
            return null;
        }

        protected void onPostExecute(String str) {
        }
    }


    /**
     * Builds the whole order payload and posts it. Draft orders are skipped, and an order already
     * locked is only marked pending. Top-level rows carry their dependent rows nested, followed by
     * coupons, payments, the order fields and, when fiscal codes exist, the EET block.
     */
    class sendOrderToBo extends AsyncTask<Long, String, String> {

        private final Orders order;

        public sendOrderToBo(Orders order) {
            this.order = order;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(Long... Long) {
            if (order.getStatus() == Base.STATUS_CREATE) {
                return null;
            }

            // The lock is saved before the payload is built, so a second task for the same order
            // takes the else branch.
            if (!order.isLocked()) {
                order.setLocked(true);
                order.save();

                dataItemsInInvoice.clear();

                //seznam vsech polozek patricici pod order
                Iterator iterator = new Select().from(ItemsInOrder.class).where("orders=" + order.getId()).where("dependent_item IS NULL").execute().iterator();
                JsonObject requestObject = new JsonObject();
                JsonObject order1 = new JsonObject();
                JsonObject eet = new JsonObject();
                JsonArray items = new JsonArray();
                JsonArray dependantItems = new JsonArray();
                JsonArray coupons = new JsonArray();
                JsonArray payments = new JsonArray();

                while (iterator.hasNext()) {
                    ItemsInOrder item = (ItemsInOrder) iterator.next();
                    JsonObject item_item1 = new JsonObject();
                    // Each row sends its tax's cloud id and rate, so every row needs a tax.
                    item_item1.addProperty("tax_id", item.getTax().getCloudId());
                    item_item1.addProperty("id", item.getCloudId());
                    item_item1.addProperty("tax_rate", item.getTax().getTax());
                    if (item.getItem() != null) {
                        item_item1.addProperty("item_id", String.valueOf(item.getItem().getCloud_id()));
                    } else {
                        item_item1.addProperty("item_id", 0);
                    }
                    item_item1.addProperty("note", item.getNote());
                    item_item1.addProperty("price", item.getPrice());
                    item_item1.addProperty("amount", item.getAmount());
                    item_item1.addProperty("discount_reason", item.getDiscountReason());
                    item_item1.addProperty("discount", String.valueOf(item.getDiscount()));
                    item_item1.addProperty("price_before_discount", String.valueOf(item.getPrice_before_discount()));
                    item_item1.addProperty("discount_in_amount", item.getDiscount_in_amount());
                    item_item1.addProperty("shipping_to_printer", item.getShippingToPrinter());
                    item_item1.addProperty("printer_id", item.getPrinter());
                    item_item1.addProperty("name", String.valueOf(item.getName()));

                    if ((item.getItem() != null && item.getItem().getLiability_tender() > 0)) {
                        item_item1.addProperty("liability_tender_id", item.getItem().getLiability_tender());
                    }

                    // Dependent rows go under their parent in dependent_item, not in the top-level
                    // items array.
                    JsonArray dependent_items = new JsonArray();
                    for (ItemsInOrder dependent_item : new Select().from(ItemsInOrder.class)
                            .where("orders=" + order.getId())
                            .where("dependent_item=" + item.getId())
                            .execute()) {

                        JsonObject dependent_items_item = new JsonObject();
                        dependent_items_item.addProperty("id", dependent_item.getCloudId());

                        dependent_items_item.addProperty("tax_id", dependent_item.getTax().getCloudId());
                        dependent_items_item.addProperty("tax_rate", dependent_item.getTax().getTax());
                        if (dependent_item.getItem() != null) {
                            dependent_items_item.addProperty("item_id", String.valueOf(dependent_item.getItem().getCloud_id()));
                        } else {
                            dependent_items_item.addProperty("item_id", 0);
                        }
                        dependent_items_item.addProperty("note", dependent_item.getNote());
                        dependent_items_item.addProperty("price", dependent_item.getPrice());
                        dependent_items_item.addProperty("amount", dependent_item.getAmount());
                        dependent_items_item.addProperty("discount_reason", dependent_item.getDiscountReason());
                        dependent_items_item.addProperty("discount", String.valueOf(dependent_item.getDiscount()));
                        dependent_items_item.addProperty("price_before_discount", String.valueOf(dependent_item.getPrice_before_discount()));
                        dependent_items_item.addProperty("discount_in_amount", dependent_item.getDiscount_in_amount());
                        dependent_items_item.addProperty("shipping_to_printer", dependent_item.getShippingToPrinter());
                        dependent_items_item.addProperty("printer_id", item.getPrinter());
                        dependent_items_item.addProperty("name", String.valueOf(dependent_item.getName()));

                        if ((dependent_item.getItem() != null && dependent_item.getItem().getLiability_tender() > 0)) {
                            dependent_items_item.addProperty("liability_tender_id", dependent_item.getItem().getLiability_tender());
                        }

                        dependent_items.add(dependent_items_item);

                    }
                    item_item1.add("dependent_item", dependent_items);

                    items.add(item_item1);
                }


                // Coupons are sent as their cloud ids in text form.
                for (Coupons coupon : new Select().from(Coupons.class).where("orders = ?", order.getId()).execute()) {
                    JsonObject coupons_item = new JsonObject();
                    coupons_item.addProperty("coupon_id", String.valueOf(coupon.getCloudId()));
                    coupons.add(coupons_item);
                }

                for (PaymentsInOrders payment : new Select().from(PaymentsInOrders.class).where("orders = ?", order.getId()).execute()) {
                    JsonObject payment_item = new JsonObject();
                    // A payment that throws NullPointerException, for example one with no
                    // currency, is left out and reported to Sentry while the others still go.
                    try {

                        long date = payment.getDate();
                        SimpleDateFormat date_formatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date date_out = new Date(date);

                        payment_item.addProperty("id", Utils.isStringNullSet(String.valueOf(payment.getCloud_id()), "0"));
                        payment_item.addProperty("payment_id", String.valueOf(payment.getPayment().getCloudId()));
                        payment_item.addProperty("amount", String.valueOf(payment.getAmount()));
                        payment_item.addProperty("amount_received", String.valueOf(payment.getReceivedAmount()));
                        payment_item.addProperty("amount_tip", String.valueOf(payment.getTipAmount()));
                        payment_item.addProperty("currency_id", String.valueOf(payment.getCurrency().getCloudId()));
                        payment_item.addProperty("aid_identifier", Utils.isStringNullSet(payment.getAid_identifier(), ""));
                        payment_item.addProperty("receipt_number", Utils.isStringNullSet(payment.getReceiptNumber(), ""));
                        payment_item.addProperty("authorization_code", Utils.isStringNullSet(payment.getAuthorization_code(), ""));
                        payment_item.addProperty("batch_number", Utils.isStringNullSet(payment.getBatch_number(), ""));
                        payment_item.addProperty("card_number", Utils.isStringNullSet(payment.getCard_number(), ""));
                        payment_item.addProperty("card_type", Utils.isStringNullSet(payment.getCard_type(), ""));
                        payment_item.addProperty("date", Utils.isStringNullSet(date_formatter2.format(date_out), ""));
                        payment_item.addProperty("terminal_id", Utils.isStringNullSet(payment.getTerminal_id(), ""));
                        payment_item.addProperty("transaction_id", Utils.isStringNullSet(payment.getTransaction_id(), ""));
                        payment_item.addProperty("presentation_mode", Utils.isStringNullSet(payment.getPresentationMode(), ""));
                        payment_item.addProperty("sequence_number", Utils.isStringNullSet(payment.getSequenceNumber(), ""));
                        payment_item.addProperty("merchant_id", Utils.isStringNullSet(payment.getMerchantId(), ""));
                        payment_item.addProperty("transaction_type", Utils.isStringNullSet(payment.getTransactionType(), ""));
                        payment_item.addProperty("print_text", Utils.isStringNullSet(payment.getPrintText(), ""));
                        payment_item.addProperty("request", Utils.isStringNullSet(payment.getRequest(), ""));
                        payment_item.addProperty("response", Utils.isStringNullSet(payment.getResponse(), ""));
                        payment_item.addProperty("status_code", Utils.isStringNullSet(payment.getStatusCode(), ""));
                        payment_item.addProperty("reversal", payment.getReversal() ? 1 : 0);
                        payment_item.addProperty("pin_ok", payment.isPinOk() ? 1 : 0);

                        payments.add(payment_item);

                    } catch (NullPointerException e) {
                        Sentry.captureMessage("PaymentsInOrders send error " + e.getMessage());
                    }
                }

                try {
                    long date = order.getDate_of_created();
                    SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Date date_out = new Date(date);

                    long last_changed = order.getDate_of_last_changed();
                    SimpleDateFormat date_last_changed = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Date last_changed_out = new Date(last_changed);

                    long date_paid = order.getDate_of_paid();
                    SimpleDateFormat date_formatter3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Date date_paid_out = new Date(date_paid);


                    Shifts shift = order.getShift();
                    if (shift != null) {
                        order1.addProperty("shift_id", order.getShift().getCloudId());
                    }

                    if (order.getEmployee() != null) {
                        order1.addProperty("employee_id", (order.getEmployee().getCloudId()));
                    }

                    order1.addProperty("invoice_id", String.valueOf(order.getInvoiceId()));

                    // id goes out only for orders with a cloud id; a new order has none to send.
                    if (order.getCloudId() > 0) {
                        order1.addProperty("id", String.valueOf(order.getCloudId()));
                    }

                    order1.addProperty("uuid", String.valueOf(order.getUuid()));
                    order1.addProperty("note", String.valueOf(order.getRealName()));
                    // The accepted total is the cost minus coupons: 500 with 100 in coupons sends
                    // 400.
                    order1.addProperty("total_accepted", order.getCostTotal() - order.getCouponsAmount());

                    if (order.getPayment_option() != null) {
                        order1.addProperty("payment_id", order.getPayment_option().getCloudId());
                        // For cash tenders the rounding difference goes along: a total of 99.60
                        // rounded to 100 sends 0.40.
                        if (order.getPayment_option().getCash_tender()) {
                            order1.addProperty("rounded", order.getRoundedCost() - order.getCostTotal());
                        }
                    }

                    order1.addProperty("date_of_created", String.valueOf(date_formatter.format(date_out)));
                    // An unpaid order, with a paid time of 0, sends no date_of_paid.
                    if (date_paid > 0) {
                        order1.addProperty("date_of_paid", String.valueOf(date_formatter3.format(date_paid_out)));
                    }

                    if (order.getDate_of_pickup() > 0) {
                        order1.addProperty("date_of_pickup", String.valueOf(date_formatter.format(new Date(order.getDate_of_pickup()))));
                    }

                    order1.addProperty("date_of_last_changed", String.valueOf(date_last_changed.format(last_changed_out)));
                    order1.addProperty("discount", String.valueOf(order.getDiscount()));
                    order1.addProperty("discount_reason", String.valueOf(order.getDiscount_reason()));
                    order1.addProperty("status_id", order.getStatus());

                    order1.addProperty("eet", order.getNeed_send_to_eet() ? 1 : 0);
                    order1.addProperty("street", order.getStreet());
                    order1.addProperty("city", order.getCity());
                    order1.addProperty("postcode", order.getPostcode());
                    order1.addProperty("email", order.getEmail());
                    order1.addProperty("phone", order.getPhone());
                    order1.addProperty("delivery_note", order.getNote());
                    order1.addProperty("city", order.getCity());
                    order1.addProperty("city", order.getCity());
                    // The eet block is filled only when a FIK or PKP exists, which is after online
                    // or offline signing.
                    if (!order.getFik().isEmpty() || !order.getPkp().isEmpty()) {
                        eet.addProperty("fik", order.getFik());
                        eet.addProperty("bkp", order.getBkp());
                        eet.addProperty("pkp", order.getPkp());
                        eet.addProperty("rezim", order.getRezim());
                        eet.addProperty("dic_popl", order.getDic_popl());
                        eet.addProperty("id_provoz", order.getId_provoz());
                        eet.addProperty("id_pokl", order.getId_pokl());
                    }
                    if (order.getNeed_send_to_eet()) {
                        order1.addProperty("eet", 1);
                    }
                    if (order.getCustomer() != null) {
                        order1.addProperty("customer_id", (order.getCustomer().getCustomerId()));
                    }

                    if (order.getTable() != null) {
                        order1.addProperty("table_id", (order.getTable().getCloud_id()));
                    }
                } catch (Exception e) {
                    // An exception among the order fields is logged, and the request still goes
                    // out with the fields set so far.
                    Log.e("orderdata", e.getMessage());
                    Log.e("orderdata", e.toString());
                }

                Log.e("orderdata", order1.toString());

                requestObject.add("order", order1);
                requestObject.add("items", items);
                requestObject.add("coupons", coupons);
                requestObject.add("payments", payments);
                requestObject.add("eet", eet);
                requestObject.addProperty("last_invoice_id", pref_last_invoice_id);

                // need_send_to_bo is saved before the request, so a failure or an interrupted
                // process leaves the order pending. sendOrderToBO clears it only on success.
                order.setNeed_send_to_bo(true);
                order.save();
                Log.e("OrdersModel", requestObject.toString() + ": odesilani na bo");
                sendOrderToBO(order, requestObject);

            } else {
                //pokud je zamknuty, pouze to zaevidujeme
                order.setNeed_send_to_bo(true);
                // This branch runs on the background thread, so FinishTransaction is called off
                // the UI thread.
                order.save();
                Log.e("OrdersModel", order.getId() + ": waiting");
                onExecuteListner.FinishTransaction(order);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {


            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(8);


            pDialog.dismiss();
        }
    }

    /**
     * Posts a deposit with its elements. The deposits and info values are JSON texts sent as
     * string properties, not nested objects. The context must be MainBackofficeActivity, since the
     * employee lookup casts to it.
     */
    class sendDepositToBo extends AsyncTask<Long, String, String> {

        private final Deposit deposit;

        public sendDepositToBo(Deposit deposit) {
            this.deposit = deposit;
        }


        @Override
        protected void onPreExecute() {
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(7,
                    R.drawable.ic_cloud_queue_white_24dp,
                    context.getResources().getString(R.string.SavingInBackoffice),
                    "");

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Long... Long) {
            dataItemsInInvoice.clear();
            Iterator iterator = new Select().from(DepositElement.class).where("deposit=" + deposit.getId()).execute().iterator();

            JSONObject info = new JSONObject();
            JSONArray items = new JSONArray();
            try {
                info.put("type", deposit.getDepositType());
                info.put("employee_id", ((MainBackofficeActivity) context).getLoggedEmployee() != null ? ((MainBackofficeActivity) context).getLoggedEmployee().getCloudId() : null);
                info.put("name", deposit.getNote());
            } catch (JSONException e) {
            }

            // elements that fail to convert are skipped, the rest is still sent
            while (iterator.hasNext()) {
                DepositElement item = (DepositElement) iterator.next();
                try {
                    JSONObject item_item = new JSONObject();
                    item_item.put("id", item.getElement().getCloudId());
                    item_item.put("note", item.getNote());
                    item_item.put("quantity", item.getAmount());
                    item_item.put("employee_id", ((MainBackofficeActivity) context).getLoggedEmployee() != null ? ((MainBackofficeActivity) context).getLoggedEmployee().getCloudId() : null);

                    items.put(item_item);
                } catch (JSONException e1) {
                }
            }


            // Marked pending before the request; sendDepositToBoRetrofit clears the flag only on
            // success.
            deposit.setNeedSendToBo(true);
            deposit.save();

            JsonObject requestObject = new JsonObject();
            requestObject.addProperty("deposits", items.toString());
            requestObject.addProperty("info", info.toString());

            sendDepositToBoRetrofit(deposit, requestObject);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(7);
        }
    }

    /**
     * Posts a warehouse document kept as an order and resets its creation time to now. The type is
     * the order status, and each row goes as item cloud id, note and quantity. need_send_to_eet is
     * cleared so these documents are never signed, and the order stays pending until the reply.
     */
    class sendDeprecationToBo extends AsyncTask<Long, String, String> {

        private final Orders order;

        public sendDeprecationToBo(Orders order) {
            this.order = order;
        }

        @Override
        protected void onPreExecute() {
            ((MyApplication) context.getApplicationContext()).showNotificationIcon(7,
                    R.drawable.ic_cloud_queue_white_24dp,
                    context.getResources().getString(R.string.SavingInBackoffice),
                    "");
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(Long... Long) {
            order.setDate_of_created(System.currentTimeMillis());

            dataItemsInInvoice.clear();
            Iterator iterator = new Select().from(ItemsInOrder.class).where("orders=" + order.getId()).execute().iterator();

            JSONObject info = new JSONObject();
            JSONArray items = new JSONArray();
            try {
                info.put("type", order.getStatus());
                // The employee is optional here. A context that is not MainBackofficeActivity
                // leaves it out instead of failing.
                try {
                    info.put("employee_id", ((MainBackofficeActivity) context).getLoggedEmployee() != null ? ((MainBackofficeActivity) context).getLoggedEmployee().getCloudId() : null);
                } catch (ClassCastException e) {
                }
                info.put("name", order.getName());
            } catch (JSONException e) {
            }

            // items that fail to convert are skipped, the rest is still sent
            while (iterator.hasNext()) {
                ItemsInOrder item = (ItemsInOrder) iterator.next();
                try {
                    JSONObject item_item = new JSONObject();
                    item_item.put("id", item.getItem().getCloud_id());
                    item_item.put("note", item.getNote());
                    item_item.put("quantity", item.getAmount());
                    try {
                        item_item.put("employee_id", ((MainBackofficeActivity) context).getLoggedEmployee() != null ? ((MainBackofficeActivity) context).getLoggedEmployee().getCloudId() : null);
                    } catch (ClassCastException e) {
                    }
                    items.put(item_item);
                } catch (JSONException e) {
                }
            }


            order.setNeed_send_to_eet(false);
            order.setNeed_send_to_bo(true);
            order.save();

            JsonObject requestObject = new JsonObject();
            requestObject.addProperty("deposits", items.toString());
            requestObject.addProperty("info", info.toString());

            sendDeprecationToBoRetrofit(order, requestObject);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(7);
        }
    }

    /**
     * Gets a ticket number from the backoffice when it is online, or from the local kitchen
     * counter otherwise, then starts the kitchen print.
     */
    class ObtainOrderKitchenId extends AsyncTask<Orders, String, Integer> {

        private final Orders order;

        public ObtainOrderKitchenId(Orders order) {
            this.order = order;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Status notification
            ((MyApplication)context.getApplicationContext()).showStatus(
                    order.getId().intValue(),
                    STATUS_NOTIFICATION_GET_ORDER_ID,
                    "Účtenka " + order.getName());
        }

        @Override
        protected Integer doInBackground(Orders... orders) {
            Log.e("Backoffice","Transaction " + this.order.getName() + " obdrzuji cislo objednavky");

            if (((MyApplication)context.getApplicationContext()).isBackoffice_online(null, "")) {
                obtainOrderKitchenId(order);
            } else {
                notObtainKitchenId(order);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {

        }
    }

    class ObtainOrderBarId extends AsyncTask<Orders, String, Integer> {

        private final Orders order;

        public ObtainOrderBarId(Orders order) {
            this.order = order;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Status notification
            ((MyApplication)context.getApplicationContext()).showStatus(
                    order.getId().intValue(),
                    STATUS_NOTIFICATION_GET_ORDER_ID,
                    "Účtenka " + order.getName());
        }

        @Override
        protected Integer doInBackground(Orders... orders) {
            Log.e("Backoffice","Transaction " + this.order.getName() + " obdrzuji cislo objednavky");

            if (((MyApplication)context.getApplicationContext()).isBackoffice_online(null, "")) {
                obtainOrderBarId(order);
            } else {
                notObtainBarId(order);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {

        }
    }


    /**
     * Prints the kitchen ticket for rows with a positive printer quantity on printer 1. The cloud
     * and missing-printer cases print nothing and leave the quantities as they are. Quantities are
     * zeroed only after a successful print, so rows that failed print again next time.
     */
    class PrintToKitchenAsync extends AsyncTask<Orders, String, Integer> {

        private final Orders order;
        private final int number;

        public PrintToKitchenAsync(Orders order, int number) {
            this.order = order;
            this.number = number;
        }

        @Override
        protected void onPreExecute() {
            ((MyApplication)context.getApplicationContext()).showStatus(
                    order.getId().intValue(),
                    STATUS_NOTIFICATION_GET_KITCHEN,
                    "Účtenka " + order.getName());
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Orders... tran) {

            ArrayList<ItemsInOrder> items = new ArrayList<>();
            items.clear();
            List<ItemsInOrder> e = new Select().
                    from(ItemsInOrder.class).
                    where("orders = ?", this.order.getId()).
                    execute();

            for (ItemsInOrder item : e) {
                // Only rows that still owe a quantity to the printer qualify; rows already printed
                // hold 0.
                if (item.getShippingToPrinter() > 0 ) {
                    // printer 1 = kitchen
                    if (item.getPrinter() == 1) {
                        items.add(item);
                    }
                }
            }

            // With no qualifying rows the task returns NOINIT without touching any printer.
            if (items.size() > 0) {
                //Ziskam nastavenou tiskarnu
                PrintersHelper eposPrinter = ((MainBackofficeActivity) context).getPrinterForKitchen();
                if (eposPrinter == null) {
                    return STATUS_PRINTED_TO_KITCHEN_ERROR;
                }

                //check if printer is cloud
                if (eposPrinter.isCloud()) {
                    return STATUS_PRINTED_TO_KITCHEN_CLOUD;
                } else {

                    try {
                        printData(eposPrinter, items);
                        //check if print copy bon
                        if (isAllowCopyBon()) {
                            // With copies on, the same ticket also goes to the invoice printer
                            // before the quantities are cleared.
                            PrintersHelper eposPrinterBackoffice = ((MainBackofficeActivity) context).getPrinterForInvoice();
                            printData(eposPrinterBackoffice, items);
                        }
                        //Nastavim informaci ze byl uvzdej vytisknut - vynuluji radek
                        for (ItemsInOrder item : items) {
                            item.setShippingToPrinter(0);
                            item.save();
                        }
                        return STATUS_PRINTED_TO_KITCHEN_DONE;
                    } catch (PrinterHelperException pe) {
                        return STATUS_PRINTED_TO_KITCHEN_ERROR;
                    } catch (EposException ece) {
                        ece.printStackTrace();
                        return STATUS_PRINTED_TO_KITCHEN_ERROR;
                    } catch (IOException ie) {
                        ie.printStackTrace();
                        return STATUS_PRINTED_TO_KITCHEN_ERROR;
                    }
                }
            } else {
                return STATUS_PRINTED_TO_KITCHEN_NOINIT;
            }

        }

        /**
         * Ticket body: a header with order name, current time, customer and the ticket number,
         * then each row's pending printer quantity and name with its note. The optional price is
         * that quantity times the unit price: 2 x 45 gives 90.
         */
        protected void printData(PrintersHelper eposPrinter, ArrayList<ItemsInOrder> items) throws EposException, PrinterHelperException, IOException {

            eposPrinter.startPrintPrinter();
            eposPrinter.addText("\n\n\n\n");
            eposPrinter.setLargeFont();
            eposPrinter.setLeftAlign();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            eposPrinter.addText(context.getResources().getString(R.string.OrderTicket) + " " + order.getName() + "\n");
            eposPrinter.addText(context.getResources().getString(R.string.OrderTime) + ": " + simpleDateFormat.format(new Date()) + "\n");
            if (order.getCustomer() != null) {
                eposPrinter.addText(context.getResources().getString(R.string.Customer) + ": " + order.getCustomer().getFullName() + "\n");
            }
            // The number is the one obtained from the backoffice or taken from the local counter.
            eposPrinter.addText("#" + number + "\n");
            eposPrinter.addLineDash();
            eposPrinter.setLeftAlign();

            double price = 0;

            for (ItemsInOrder item : items) {
                eposPrinter.addText(item.getShippingToPrinter() + "x\t" + item.getName() + "\n");
                price = price + (item.getShippingToPrinter() * item.getPrice());
                if (item.getNote() != null ) {
                    eposPrinter.addText("\t\t" + item.getNote() + "\n");
                }
            }

            eposPrinter.setNormalFont();

            if (isActivePriceOfOrderOnTicket()) {
                eposPrinter.addText("Cena objednávky: " + price + " " + getCurrencyMode().getCurrency_symbol() + "\n");
            }

            eposPrinter.addText("\n\n\n");

            eposPrinter.cutPaper();

            eposPrinter.print(null);
        }


        @Override
        protected void onPostExecute(Integer rew) {
            onExecuteListner.OrderPrinted(this.order,rew, null);
        }
    }

    /**
     * Same flow as PrintToKitchenAsync, for rows on printer 2, with the bar printer and the bar
     * status codes 5 to 8.
     */
    class PrintToBarAsync extends AsyncTask<Orders, String, Integer> {

        private final Orders order;
        private final int number;

        public PrintToBarAsync(Orders order, int number) {
            this.order = order;
            this.number = number;
        }

        @Override
        protected void onPreExecute() {
            ((MyApplication)context.getApplicationContext()).showStatus(
                    order.getId().intValue(),
                    STATUS_NOTIFICATION_GET_BAR,
                    "Účtenka " + order.getName());
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Orders... tran) {

            ArrayList<ItemsInOrder> items = new ArrayList<>();
            items.clear();
            List<ItemsInOrder> e = new Select().
                    from(ItemsInOrder.class).
                    where("orders = ?", this.order.getId()).
                    execute();

            for (ItemsInOrder item : e) {
                if (item.getShippingToPrinter() > 0 ) {
                    // printer 2 = bar
                    if (item.getPrinter() == 2) {
                        items.add(item);
                    }
                }
            }

            if (items.size() > 0) {
                //Ziskam nastavenou tiskarnu
                PrintersHelper eposPrinter = ((MainBackofficeActivity) context).getPrinterForBar();
                if (eposPrinter == null) {
                    return STATUS_PRINTED_TO_BAR_ERROR;
                }

                //check if printer is cloud
                if (eposPrinter.isCloud()) {
                    return STATUS_PRINTED_TO_BAR_CLOUD;
                } else {

                    try {
                        printData(eposPrinter, items);
                        //check if print copy bon
                        if (isAllowCopyBon()) {
                            PrintersHelper eposPrinterBackoffice = ((MainBackofficeActivity) context).getPrinterForInvoice();
                            printData(eposPrinterBackoffice, items);
                        }
                        //Nastavim informaci ze byl uvzdej vytisknut - vynuluji radek
                        for (ItemsInOrder item : items) {
                            item.setShippingToPrinter(0);
                            item.save();
                        }
                        return STATUS_PRINTED_TO_BAR_DONE;
                    } catch (PrinterHelperException pe) {
                        return STATUS_PRINTED_TO_BAR_ERROR;
                    } catch (EposException ece) {
                        ece.printStackTrace();
                        return STATUS_PRINTED_TO_BAR_ERROR;
                    } catch (IOException ie) {
                        ie.printStackTrace();
                        return STATUS_PRINTED_TO_BAR_ERROR;
                    }
                }
            } else {
                return STATUS_PRINTED_TO_BAR_NOINIT;
            }

        }


        /**
         * Same layout as the kitchen ticket.
         */
        protected void printData(PrintersHelper eposPrinter, ArrayList<ItemsInOrder> items) throws EposException, PrinterHelperException, IOException {
            eposPrinter.startPrintPrinter();
            eposPrinter.addText("\n\n\n\n");
            eposPrinter.setLargeFont();
            eposPrinter.setLeftAlign();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            eposPrinter.addText(context.getResources().getString(R.string.OrderTicket) + " " + order.getName() + "\n");
            eposPrinter.addText(context.getResources().getString(R.string.OrderTime) + ": " + simpleDateFormat.format(new Date()) + "\n");
            if (order.getCustomer() != null) {
                eposPrinter.addText(context.getResources().getString(R.string.Customer) + ": " + order.getCustomer().getFullName() + "\n");
            }
            eposPrinter.addText("#" + number + "\n");
            eposPrinter.addLineDash();
            eposPrinter.setLeftAlign();

            double price = 0;

            for (ItemsInOrder item : items) {
                eposPrinter.addText(item.getShippingToPrinter() + "x\t" + item.getName() + "\n");
                price = price + (item.getShippingToPrinter() * item.getPrice());
                if (item.getNote() != null ) {
                    eposPrinter.addText("\t\t" + item.getNote() + "\n");
                }
            }

            eposPrinter.setNormalFont();

            if (isActivePriceOfOrderOnTicket()) {
                eposPrinter.addText("Cena objednávky: " + price + " " + getCurrencyMode().getCurrency_symbol() + "\n");
            }

            eposPrinter.addText("\n\n\n");

            eposPrinter.cutPaper();

            eposPrinter.print(null);
        }


        @Override
        protected void onPostExecute(Integer rew) {
            onExecuteListner.OrderPrinted(this.order,rew, null);
        }
    }


    /**
     * Each entry point below starts one task. Results arrive through the listener, except for
     * PrintText and PrintFeedPaper, which report nothing.
     */
    public void PrintInvoice(Orders order, boolean onlyPrint) {
        new PrintInvoiceAsync(order, onlyPrint).execute();
    }

    /**
     * isCheckShort chooses the compact ticket over the full check bill.
     */
    public void PrintCheckInvoice(Orders order) {
        if (isCheckShort()) {
            new PrintCheckShort(order).execute();
        } else {
            new PrintCheck(order).execute();
        }
    }

    public void PrintText(String text) {
        new PrintText(text).execute();
    }

    public void PrintFeedPaper(boolean header, int lines) {
        new PrintFeedPaper(header, lines).execute();
    }

    /**
     * Kitchen and bar printing first obtain a ticket number, then print with it.
     */
    public void PrintToKitchen(Orders order) {
        new ObtainOrderKitchenId(order).execute();
    }

    public void PrintToBar(Orders order) {
        new ObtainOrderBarId(order).execute();
    }

    public void syncPrinterWithBo(Printers printer) {
        new syncPrinterWithBoPrepare(printer).execute();
    }

    /**
     * The order is unlocked and saved on every outcome. Only a reply with err == 0 stores the
     * cloud id and clears need_send_to_bo, so a failed order is sent again later.
     */
    private void sendOrderToBO(final Orders order, JsonObject json) {
        getInterfaceService().createOrder(auth_token, device_id, json).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject responseJson = response.body();
                // Unlocking before the branch means both outcomes save an unlocked order.
                order.setLocked(false);
                if (responseJson.get("err").getAsInt() == 0) {
                    order.setCloudId(responseJson.get("id").getAsLong());
                    order.setNeed_send_to_bo(false);
                    order.save();
                    onExecuteListner.FinishTransaction(order);
                } else {
                    order.save();
                    onExecuteListner.TransactionNotSend(order, responseJson.get("msg").getAsString());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);
                order.setLocked(false);
                order.save();
                onExecuteListner.TransactionNotSend(order, context.getResources().getString(R.string.TheInternetIsNotAvailableDialog));
                call.cancel();
            }
        });
    }

    /**
     * On success the deposit is no longer pending. An err reply or a failure keeps it pending, and
     * a failure also marks the backoffice offline.
     */
    private void sendDepositToBoRetrofit(final Deposit deposit, JsonObject json) {
        getInterfaceService().createDeposit(auth_token, device_id, json).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject responseJson = response.body();
                if (responseJson.get("err").getAsInt() == 0) {
                    deposit.setNeedSendToBo(false);
                    deposit.save();
                    onExecuteListner.FinishTransaction(deposit);
                } else {
                    onExecuteListner.TransactionNotSend(deposit, responseJson.get("msg").getAsString());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);
                onExecuteListner.TransactionNotSend(deposit, context.getResources().getString(R.string.TheInternetIsNotAvailableDialog));
                call.cancel();
            }
        });
    }

    /**
     * Stock documents go to the same warehouse endpoint as deposits.
     */
    private void sendDeprecationToBoRetrofit(final Orders order, JsonObject json) {
        getInterfaceService().createDeposit(auth_token, device_id, json).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject responseJson = response.body();
                if (responseJson.get("err").getAsInt() == 0) {
                    order.setNeed_send_to_bo(false);
                    order.save();
                    onExecuteListner.FinishTransaction(order);
                } else {
                    onExecuteListner.TransactionNotSend(order, responseJson.get("msg").getAsString());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);
                onExecuteListner.TransactionNotSend(order, context.getResources().getString(R.string.TheInternetIsNotAvailableDialog));
                call.cancel();
            }
        });
    }

    /**
     * The ticket number comes from the backoffice; when it gives none, the local counter is used.
     */
    private void obtainOrderKitchenId(final Orders order) {
        getInterfaceService().getOrderIdKitchen(auth_token, device_id).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject responseJson = response.body();
                if (responseJson.get("err").getAsInt() == 0) {
                    // The server number is used as it is, and the local counter is not advanced.
                    new PrintToKitchenAsync(order, responseJson.get("id").getAsInt()).execute();
                } else {
                    notObtainKitchenId(order);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);
                notObtainKitchenId(order);
                call.cancel();
            }
        });
    }

    /**
     * Bar counterpart: a server number prints directly, and any error or failure falls back to the
     * local bar counter.
     */
    private void obtainOrderBarId(final Orders order) {
        getInterfaceService().getOrderIdBar(auth_token, device_id).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject responseJson = response.body();
                if (responseJson.get("err").getAsInt() == 0) {
                    new PrintToBarAsync(order, responseJson.get("id").getAsInt()).execute();
                } else {
                    notObtainBarId(order);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ((MyApplication) context.getApplicationContext()).setBackoffice_online(false);
                notObtainBarId(order);
                call.cancel();
            }
        });
    }

    /**
     * Each fallback consumes one local number, even if printing then fails.
     */
    private void notObtainKitchenId(Orders order) {
        new PrintToKitchenAsync(order, getNextOrderIdKitchen()).execute();
    }

    private void notObtainBarId(Orders order) {
        new PrintToBarAsync(order, getNextOrderIdBar()).execute();
    }

    /**
     * Same ANDROID_ID value as getDeviceId_2.
     */
    public String getUniqueDeviceId() {
        return this.device_id;
    }

    /**
     * Empty text when no key is stored.
     */
    public String getQerkoApiKey() {
        return preferences.getString("pref_qerko_api_key", "");
    }
}
