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

public class Base extends AppCompatActivity {

    public int pref_last_order_id_kitchen = 1;
    public int pref_last_order_id_bar = 1;
    protected LocationManager locMgr;
    public static boolean pref_is_local_invoice_id = false;

    public static String pref_prefix_invoice_id = "";
    public static String pref_subfix_invoice_id = "";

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
    public static int STATUS_NOTIFICATION_GET_INVOICE_ID = 2;
    public static int STATUS_NOTIFICATION_GET_EET = 3;
    public static int STATUS_NOTIFICATION_GET_PRINT = 4;
    public static int STATUS_NOTIFICATION_GET_KITCHEN = 5;
    public static int STATUS_NOTIFICATION_GET_ORDER_ID = 6;
    public static int STATUS_NOTIFICATION_SEND_INVOICE_BY_EMAIL = 7;
    public static int STATUS_NOTIFICATION_WORK_WITH_TRANSACTION = 8;
    public static int STATUS_NOTIFICATION_GET_BAR = 9;

    BaseInterface onExecuteListner;
    BaseInterfaceCheckOrders onExecuteListnerCheckOrders;
    public static String BASE_URL_EET = "https://eet-api.pos-vendor.example/";
    public static boolean cPref_auto_bo_send = true;
    public static boolean cPref_use_shifts = false;
    public static boolean cPref_use_employees = false;

    /**
     * Kitchen codes 1 to 4 and bar codes 5 to 8 do not overlap. NOINIT is the highest code in each
     * group.
     */
    public static int STATUS_PRINTED_TO_KITCHEN_NOINIT = 4;
    public static int STATUS_PRINTED_TO_KITCHEN_DONE = 1;
    public static int STATUS_PRINTED_TO_KITCHEN_ERROR = 2;
    public static int STATUS_PRINTED_TO_KITCHEN_CLOUD = 3;

    public static int STATUS_PRINTED_TO_BAR_NOINIT = 8;
    public static int STATUS_PRINTED_TO_BAR_DONE = 5;
    public static int STATUS_PRINTED_TO_BAR_ERROR = 6;
    public static int STATUS_PRINTED_TO_BAR_CLOUD = 7;

    public static int STATUS_PRINTED_INVOICE_DONE = 1;
    public static int STATUS_PRINTED_INVOICE_ERROR = 2;
    public static int STATUS_PRINTED_INVOICE_CLOUD = 3;

    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();


    public static long pref_last_invoice_id;
    final byte[] CodepageData = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x08, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12,
            0x13, 0x21, 0x22, 0x24, 0x25, 0x2E, 0x2F, 0x30, 0x31, 0x32, 0x33};
    public int PAYMENT_CREDIT_CARD = 2;

    //BO
    public static String cPref_ticket_operator = "";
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

    public static boolean cPref_ticket_print_logo = false;
    public static boolean cPref_ticket_print_footer = false;
    public static String cPref_ticket_logo_src;
    public static String cPref_ticket_footer_src;

    JSONParser jParser = new JSONParser();
    Map<String, String> data = new HashMap<String, String>();
    String TAG = "Base";
    String auth_token = null;
    String device_id = null;
    String sales_channel_name = "Pokladna";

    private boolean tarifOnline = true;
    private String activity = null;
    private ArrayList<ItemsInOrder> vio = new ArrayList<>();
    private Context context;
    protected LoadingDialog pDialog;
    private SharedPreferences prefs;
    private Employees loggedEmployee;
    String pref_url_cdn = "https://cdn.pos-vendor.example/images/content-size/";
    SharedPreferences preferences;

    public Base() {
    }

    /**
     * Copies the preferences into fields. The static ones are shared, so the most recently
     * constructed Base sets them for every instance. A missing ticket street, name, city,
     * postcode, logo source or footer source stays null; the other strings default to "".
     */
    public Base(Context context, String activity) {
        this.context = context;
        this.activity = activity;
        pDialog = new LoadingDialog(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        auth_token = prefs.getString("pref_auth_token", null);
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
            // Any other context type leaves loggedEmployee null.
            loggedEmployee = ((MainBackofficeActivity) context).getLoggedEmployee();
        } catch (ClassCastException e) {
        }
    }

    /**
     * Static, so it can be used without a Base instance. Connect and read are each bounded by the
     * given seconds.
     */
    public static WelrarioAPI getInterfaceServiceWithTimeOutEET(int seconds) {
        //HttpLoggingInterceptor
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs complete request and response bodies, headers included.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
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
     * Scales by 10^places and rounds with Math.round, so halves go toward positive infinity.
     * round(1.2345, 2) scales to 123.45, rounds to 123 and returns 1.23. Negative places throw
     * IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    public boolean iscPref_rounded_price() {
        return preferences.getBoolean("pref_rounded_price", false);
    }

    public String valueOf(Object obj) {
        // Same result as String.valueOf(Object): null becomes the text "null".
        return (obj == null) ? "null" : obj.toString();
    }

    public List<Buttons> getAllSubProducts(ButtonsKeeper category) {


        List<Buttons> buttons = new ArrayList<Buttons>();
        // A null category selects buttons that have no tab. A button is listed only if its item is
        // not inventory-tracked, may be sold over stock, or its element has a quantity above zero.
        // The left join keeps items without an element, and those pass only on the first two
        // conditions. At most 500 buttons come back.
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

        // The caller gets a new ArrayList of its own rather than the query result.
        for (Buttons btn : buttonsRaw) {
            buttons.add(btn);
        }
        return buttons;
    }

    public List<Buttons> getAllSubProductsWarehouse(ButtonsKeeper category) {


        List<Buttons> buttons = new ArrayList<Buttons>();
        // Unlike getAllSubProducts, no stock filter and no limit apply here, so out-of-stock items
        // still appear.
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

    public List<ElementButton> getElementsByCategory(Tabs category) {
        List<ElementButton> buttons = new ArrayList<>();

        // A null category selects elements without a category. Both branches sort by name.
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

    public List<Tabs> getElementCategories() {
        List<Tabs> tabs = new ArrayList<Tabs>();
        List<ElementCategory> ratw = new Select().from(ElementCategory.class)
                .orderBy("name ASC")
                .execute();
        for (ElementCategory ec : ratw) {
            // Categories whose amount is 0 are left out.
            if (ec.getAmount() != 0) {
                Tabs itemTabs = new Tabs();
                // The tab carries the local ElementCategory id in its cloud id.
                // getElementsByCategory matches element_category against that value.
                itemTabs.setCloud_id(ec.getId());
                itemTabs.setColor(ec.getColor());
                itemTabs.setName(ec.getName());

                tabs.add(itemTabs);
            }
        }
        return tabs;
    }

    public List<ItemsInOrder> getAllPINO(Orders order) {
        List<ItemsInOrder> i = new Select()
                .from(ItemsInOrder.class)
                .where("orders = ?", order.getId())
                .execute();
        return i;
    }

    public double getTotalPriceOfOrder(Orders order) {
        double price = order.getCostTotal();
        if (order.getDiscount() > 0) {
            // The discount is a percentage of the total. Cost 200 with discount 15 gives 200 - 2 *
            // 15 = 170. A discount of zero or below leaves the total unchanged.
            price = price - ((price / 100) * order.getDiscount());
        }

        return price;
    }

    public List<Tabs> getAllCategories() {
        List<Tabs> i =
                new Select()
                        .from(Tabs.class)
                        .orderBy("ordinal_number ASC")
                        .execute();
        return i;
    }


    /**
     * No timeouts are set here, so OkHttp's defaults apply.
     */
    public WelrarioAPI getInterfaceService() {
        //HttpLoggingInterceptor
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        //OkHttpClient
        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build();
        //Interface service
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.pos-vendor.example/")
                .client(okClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(WelrarioAPI.class);
    }

    /**
     * Scalars is registered before Gson so that String and primitive bodies are read as plain
     * text. Gson accepts any type and would otherwise take them. Retrofit rejects a baseUrl that
     * does not end in "/". The same number of seconds bounds both connecting and each read.
     */
    public WelrarioAPI getInterfaceServiceWithTimeOut(int seconds, String baseUrl) {
        //HttpLoggingInterceptor
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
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

    public boolean iscPref_auto_send_to_bo() {
        return preferences.getBoolean("pref_use_auto_bo_send", true);
    }

    public boolean isCheckShort() {
        return preferences.getBoolean("pref_is_check_short", false);
    }

    public void setcPref_auto_send_to_bo(Boolean auto) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_use_auto_bo_send", auto);
        editor.commit();
    }

    public void setPaymentTerminalIP(String ip) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_payment_terminal_ip", ip);
        editor.commit();
    }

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

    public boolean iscPref_waiter() {
        // A positive value means waiter mode. The same key holds the main register id returned by
        // getMainRegisterId, with 0 meaning none.
        return preferences.getInt("pref_is_waiter", 0) > 0;
    }

    public int getMainRegisterId() {
        return preferences.getInt("pref_is_waiter", 0);
    }

    public boolean isPushyEnabled() {
        return preferences.getBoolean("pref_pushy_enabled", false);
    }

    public int getTimeoutSeconds() {
        // Defaults to 30 seconds when nothing is stored.
        return preferences.getInt("pref_timeout_receipt_send", 30);
    }

    public boolean iscPref_logout_after_close_order() {
        return preferences.getBoolean("pref_logout_after_close_order", false);
    }

    public boolean getActiveEmployeesModule() {
        // The query result is the default only when the preference is unset. The employee query
        // still runs on every call, because Java evaluates the argument first.
        return preferences.getBoolean("pref_use_employees", new Select().from(Employees.class).where("active=?", true).execute().size() > 0);
    }

    /**
     * Reads the counter from preferences, not the cached field, so an increment made through
     * another Base instance is not handed out twice. The new value is committed synchronously
     * before it is returned; with nothing stored the first id is 1.
     */
    public String getNextInvoiceId() {
        SharedPreferences.Editor editor = preferences.edit();
        pref_last_invoice_id = preferences.getLong("pref_invoice_id", 0);
        pref_last_invoice_id++;
        editor.putLong("pref_invoice_id", pref_last_invoice_id);
        editor.commit();
        // The "x" prefix is added only when local invoice numbering is off and
        // getRestrictBackofficeOnSim() returns false. With prefix "A", counter 42 and suffix "/B"
        // this returns "xA42/B", otherwise "A42/B".
        return (!pref_is_local_invoice_id && !getRestrictBackofficeOnSim()) ?
                valueOf("x" + pref_prefix_invoice_id + pref_last_invoice_id + pref_subfix_invoice_id) :
                valueOf(pref_prefix_invoice_id + pref_last_invoice_id + pref_subfix_invoice_id);
    }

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

        if (Build.VERSION.SDK_INT >= 17) {
            // On API 17 and later, setTestProviderLocation rejects a location without elapsed
            // realtime nanos.
            newLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }

        locMgr.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locMgr.setTestProviderStatus(LocationManager.GPS_PROVIDER,
                LocationProvider.AVAILABLE, null, System.currentTimeMillis());
        locMgr.setTestProviderLocation(LocationManager.GPS_PROVIDER, newLocation);
    }

    /**
     * Returns the stored value and saves the next one, so with nothing stored the first call
     * returns 1 and leaves 2. Kitchen and bar keep separate counters under separate keys.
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

    public int getNextOrderIdBar() {
        SharedPreferences.Editor editor = preferences.edit();
        pref_last_order_id_bar = preferences.getInt("pref_order_id_bar", 1);
        int orderId = pref_last_order_id_bar;
        pref_last_order_id_bar++;
        editor.putInt("pref_order_id_bar", pref_last_order_id_bar);
        editor.commit();
        return orderId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Uses context, so it needs the two-argument constructor. Besides reporting connectivity, it
     * rewrites the auto-send preference on every call. A mobile connection with
     * getRestrictBackofficeOnSim() true turns auto-send off, and any other connection turns it on.
     * A connection still being set up already counts as online.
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

    public void deprecationSendToBo(Orders order) {
        new sendDeprecationToBo(order).execute();
    }

    public void depositSendToBo(Deposit deposit) {
        new sendDepositToBo(deposit).execute();
    }

    /**
     * Starts one sendShiftToBo per shift flagged need_sync.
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
                // Here the order gets no status notification and is not sent on this call.
                return;
            }
        }
        ((MyApplication) context.getApplicationContext()).showStatus(order.getId().intValue(),
                STATUS_NOTIFICATION_GET_SYNC_BACKOFFICE, "\u00da\u010dtenka " + order.getName());
        new sendOrderToBo(order).execute();
    }

    public interface BaseInterface {
        void FinishTransaction(Object trans);

        void FinishEET(Orders result);

        void FinishOrder(Object orderObj);

        void CancalInvoice(boolean finish);

        void TransactionNotSend(Object trans, String trasType);

        void OrderPrinted(Orders result, int type, String typeKitchen);

        void BarcodeCheck(String barcode);

        void UpdateCustomer(Customers customers);

        void SendMessage(String mess);

        void ReorderItem();

        void UpdateOrder(Orders orderChange);
    }

    public interface BaseInterfaceCheckOrders {
        void SyncWithBackoffice(boolean finish);
    }

}
