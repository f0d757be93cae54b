/*
 * Holds app-wide constants: backoffice, CDN and EET base addresses, activity request codes,
 * broadcast actions, fragment tags, and numeric codes for statuses, payment methods, printers,
 * units and transport. Most are static finals, but INT_PRODUCT_LAYOUT_WIDTH, pref_url_cdn and
 * ITEM_GRID_LAYOUT_MOVE are plain statics that any code can reassign for the whole process. The
 * one method, getAuthToken, reads the device token from default shared preferences without needing
 * a Context argument.
 */
package cz.welrario.pos;

import android.preference.PreferenceManager;

public class Constant {
    public static final String COMGATE_PASSWORD = "COMGATE_PASSWORD_PLACEHOLDER";
    public static final String COMGATE_PASSWORD_DEBUG = "COMGATE_PASSWORD_DEBUG_PLACEHOLDER";

    public static final String SUMUP_AFFILATE_KEY = "SUMUP_AFFILIATE_KEY_PLACEHOLDER";

    /**
     * BACKOFFICE_DEBUG and BACKOFFICE_API_V2 below hold the same value as BACKOFFICE_URL, while
     * BACKOFFICE_API points to a different host.
     */
    public static final String BACKOFFICE_URL = "https://api.vendor.example/";
    public static final String BACKOFFICE_API = "https://backoffice1.vendor.example/";

    public static final String BACKOFFICE_DEBUG = "https://api.vendor.example/";
    public static final String BACKOFFICE_API_V2 = "https://api.vendor.example/";
    public static int INT_PRODUCT_LAYOUT_WIDTH = 190;

    /**
     * Not final, so it can be reassigned at runtime; PREF_URL_CDN_CONTENT_SIZE is the fixed
     * alternative.
     */
    public static String pref_url_cdn = "http://cdn1.vendor.example/images/content-size/";
    public static final String PREF_URL_CDN_CONTENT_SIZE = "https://cdn.vendor.example/images/content-size/";
    public static final String BASE_URL_EET = "https://eetapi.vendor.example/";
    public static final String BASE_URL_EET_DEBUG = "http://dev.example/eet/";

     /**
      * Activity request codes; the four values differ so a result handler can tell whether an
      * image came from the camera or the gallery, and whether it was for a tab or a button.
      */
     public static final int CAMERA_REQUEST_FOR_TABS = 1196;
    public static final int PICK_IMAGE_FOR_TABS = 1197;

    public static final int CAMERA_REQUEST_FOR_BUTTON = 1198;
    public static final int PICK_IMAGE_FOR_BUTTON = 1199;

    public static final int RC_SIGN_IN = 555;

    /**
     * Pattern in SimpleDateFormat syntax, with a 24-hour hour of day and seconds but no time zone
     * field.
     */
    public final static String DATE_WELRARIO = "yyyy-MM-dd HH:mm:ss";

    /**
     * Broadcast action strings; receivers must register for these exact values, which use the
     * android.intent.action prefix although the app defines them.
     */
    public final static String INTENT_FCM_ORDER = "android.intent.action.PULL_ORDER";
    public final static String INTENT_FCM_ORDER_RECEIPT = "android.intent.action.PRINT_ORDER_RECEIPT";

    public final static String INTENT_FCM_ITEM = "android.intent.action.PULL_ITEM";
    public final static String INTENT_FCM_CUSTOMER = "android.intent.action.PULL_CUSTOMER";
    public final static String INTENT_FCM_SYNC = "android.intent.action.SYNCPOS";

    public final static int MENU_ITEM_CASHDESK = 1;
    public final static int MENU_ITEM_AUTOUPDATE = 23;

    /**
     * Fragment tags; some differ from the constant's name, e.g. FRAGMENT_REPORT is SalesFragment
     * and FRAGMENT_BROWSER is WebBrowser, so look them up by constant rather than by guessing the
     * string.
     */
    public static final String FRAGMENT_CASHDESK = "CashdeskFragment";
    public static final String FRAGMENT_ORDERS = "OrdersFragment";
    public static final String FRAGMENT_TRANSACTIONS = "TransactionFragment";
    public static final String FRAGMENT_REPORT = "SalesFragment";
    public static final String FRAGMENT_SHIFTS = "ShiftsFragment";
    public static final String FRAGMENT_ITEMS = "ItemsFragment";
    public static final String FRAGMENT_TRANSACTIONS_DETAIL = "TransactionDetailFragment";
    public static final String FRAGMENT_HARDWARE = "HardwareFragment";
    public static final String FRAGMENT_WAREHOUSE = "WarehouseFragment";
    public static final String FRAGMENT_WAREHOUSE_OVERVIEW = "WarehouseOverviewFragment";
    public static final String FRAGMENT_HELP = "HelpFragment";
    public static final String FRAGMENT_BROWSER = "WebBrowser";
    public static final String FRAGMENT_BACKOFFICE = "BackofficeFragment";
    public static final String FRAGMENT_LOGINEMP = "LoginEmployeeFragment";

    public final static int PRINT_KITCHEN=1;
    public final static int PRINT_BAR=2;

    //PRINTER STATUS
    public static final int UPDATE_STATUS = 1;
    public static final int DELETE_STATUS = 2;

    //SEND TO PRINTER (Kitchen & Bar & Receipt)
    public static final int STATUS_PRINTED_TO_KITCHEN_NOINIT = 4;
    /**
     * Kitchen print outcome codes run from 1 (done) to 4 (not initialised), with 2 for error and 3
     * for cloud.
     */
    public static final int STATUS_PRINTED_TO_KITCHEN_CLOUD = 3;
    public static final int STATUS_PRINTED_TO_KITCHEN_ERROR = 2;
    public static final int STATUS_PRINTED_TO_KITCHEN_DONE = 1;

    //NOTIFICATION STATUS
    public static final int STATUS_NOTIFICATION_GET_SYNC_BACKOFFICE = 1;
    /**
     * Notification codes are declared out of numeric order, with EET as 3; 9 and 11 to 19 are not
     * assigned.
     */
    public static final int STATUS_NOTIFICATION_GET_INVOICE_ID = 2;
    public static final int STATUS_NOTIFICATION_GET_PRINT = 4;
    public static final int STATUS_NOTIFICATION_GET_KITCHEN = 5;
    public static final int STATUS_NOTIFICATION_GET_EET = 3;
    public static final int STATUS_NOTIFICATION_GET_ORDER_ID = 6;
    public static final int STATUS_NOTIFICATION_SEND_INVOICE_BY_EMAIL = 7;
    public static final int STATUS_NOTIFICATION_WORK_WITH_TRANSACTION = 8;
    public static final int STATUS_NOTIFICATION_UPDATE_POS_LAYOUT = 10;
    public static final int STATUS_NOTIFICATION_UPDATE = 20;

    //PAYMENT METHOD
    public static final int PAYMENT_CASH = 1;
    /**
     * Payment method ids, starting with cash as 1, are not contiguous (4, 8, 9, 11, 13 and 14 are
     * missing), so they cannot serve as array indexes.
     */
    public static final int PAYMENT_EXTERNAL_CARD = 2;
    public static final int PAYMENT_INVOICE = 3;
    public static final int PAYMENT_POS = 5;
    public static final int PAYMENT_SUMUP = 6;
    public static final int PAYMENT_CREDIT = 7;
    public static final int PAYMENT_WELRARIO_PAY = 10;
    public static final int PAYMENT_GPE = 12;
    public static final int PAYMENT_COMGATE = 15;

    public static final int LIABILITY_TENDER_DEPOSIT = 1;
    public static final int LIABILITY_TENDER_CREDIT = 2;
    public static final int LIABILITY_TENDER_EET_POUZIT_ZBOZI = 3;
    public static final int LIABILITY_TENDER_CONTAINER = 6;

    public static final int DIALOG_ERROR_SAVE = 1;
    public static final int DIALOG_ERROR_API = 2;
    public static final int DIALOG_INFO = 4;
    public static final int DIALOG_ERROR_PRINTER = 4;

    /**
     * Order status codes; 5 is not assigned, so a switch over these has no case for it.
     */
    public static final int STATUS_CREATE = 0;
    public static final int STATUS_PAID = 1;
    public static final int STATUS_ORDER = 2;
    public static final int STATUS_RETURN = 3;
    public static final int STATUS_CANCEL = 4;
    public static final int STATUS_ON_DELIVERY = 6;
    public static final int STATUS_NEED_APPROVED = 7;
    public static final int STATUS_PENDING = 8;

    //STATUS WAREHOUSE
    public static final int STATUS_WAREHOUSE_STOCKING = 13;
    /**
     * Warehouse statuses, starting at 13, stay clear of the order statuses 0 to 8.
     */
    public static final int STATUS_WAREHOUSE_INVENTORY = 14;
    public static final int STATUS_WAREHOUSE_DEPRECATION = 15;

    /**
     * Fixed ids for the special POS layout controls; all of them fall between 9999990 and 9999999.
     */
    public static final int ID_POS_LAYOUT_BUTTON_BACK = 9999998;
    public static final int ID_POS_LAYOUT_BUTTON_NEW = 9999999;
    public static final int ID_POS_LAYOUT_CALC = 9999997;
    public static final int ID_POS_LAYOUT_OPTIONAL_ITEM = 9999996;
    public static final int ID_POS_LAYOUT_BUTTON_TAB_NEW = 9999990;

    public static final int DEMO_ACCOUNT_USER_ID = 87;

    /**
     * Printer connection types, with cloud as 0 and the local links as 1 to 3.
     */
    public final static int USB_PRINTER = 1;
    public final static int WIFI_PRINTER = 2;
    public final static int BLUETOOTH_PRINTER = 3;
    public final static int CLOUD_PRINTER = 0;

    //Transport Service ===================================
    public static final int TRANSPORT_TAKEAWAY = 1;
    public static final int TRANSPORT_LOCAL_DELIVERY = 2;
    public static final int TRANSPORT_SHIPPING = 3;

    public static final int REQUEST_CODE_SUNMI_SCAN = 55;

    //CUSTOMER DISPLAY ======================================
    public static final int CD_PDTFT = 1;
    public static final int CD_PT7003 = 2;

    // REQUEST CODE FOR PAYMENTS ======================================
    public static final int SUMUP_REQUEST_CODE_LOGIN = 1;
    /**
     * Payment request codes 1 to 3 do not clash with the other request codes here (55, 555, 1196
     * to 1199), so one result handler can dispatch on all of them.
     */
    public static final int SUMUP_REQUEST_CODE_PAYMENT = 2;
    public static final int SUMUP_REQUEST_CODE_PAYMENT_SETTINGS = 3;


    //UNITS ===========
    public final static int UNIT_KILOGRAM = 1;
    /**
     * Unit ids, starting with kilogram as 1; mass and volume each have two codes, gram and
     * kilogram, litre and millilitre.
     */
    public final static int UNIT_LITR = 2;
    public final static int UNIT_MILILITR = 3;
    public final static int UNIT_GRAM = 4;
    public final static int UNIT_PCS = 5;

    // ISO 4217 numeric currency code
    public static final int ISO_CZK = 203;

    /**
     * Plain static, shared and changeable across the process.
     */
    public static int ITEM_GRID_LAYOUT_MOVE = 0;

    /**
     * The device's backoffice token, or null before a sales channel is chosen.
     */
    public static String getAuthToken() {
        // Reads through MyApplication.getAppContext, so the application context must already be
        // available; the key matches BaseController.getAuthToken.
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getString("pref_auth_token", null);
    }
}
