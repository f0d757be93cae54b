package cz.welrario.pos;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

import cz.welrario.pos.adapter.ButtonsTabletAdapter;
import cz.welrario.pos.adapter.CashdeskGridViewAdapterItems;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.adapter.RecyclerTouchListener;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.dialog.PaymentDialog;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.object.ButtonsKeeper;
import cz.welrario.pos.payment.NexoPay;
import cz.welrario.pos.utils.LockScrener;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most state below is static, so it belongs to the class rather than to one fragment instance. It
 * outlives a destroyed or recreated fragment until the process ends. A new instance sees whatever
 * the previous one left behind, unless it resets those fields itself.
 */
public class CashdeskFragment extends Fragment
        implements BarcodeNotFoundDialog.BarcodeNotFoundInterface,
        ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface,
        GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment,
        Base.BaseInterface, DeliveryDialog.DeliveryDialogInterface {

    private static final String TAG = "CashdeskFragment";
    /**
     * This is public and static, so any class can read or write it, and every instance shares one
     * value. It starts at 0.
     */
    public static long ORDER_ID = 0L;
    public ImageLoader imageLoader;
    TextView invoiceListEmptyview;
    static InvoiceListRecyclerView invoiceListAdapter;
    /**
     * These start as false and 0 on class load, not on each fragment creation.
     */
    static boolean subcategory = false;
    static long activeCat = 0;
    static ArrayList<ButtonsKeeper> tabs = new ArrayList<>();
    static ArrayList<PaymentOptions> paymentOptionses = new ArrayList<>();
    static JSONParser jParser = new JSONParser();
    static int idItem = 0;
    static double orderDiscountAmount = 0;
    static String orderDiscountReason = "";
    static boolean orderDiscountInPercentage = true;
    static String barcode = "";
    static Shifts shift = null;
    static Timer t = new Timer();
    static TimerTask mTimerTask;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that loads this class.
     * Because the field is static, that load has to happen on a thread with a Looper, normally the
     * main thread, or construction throws. Posted work then always runs on that thread.
     */
    static final Handler handler = new Handler();
    LockScrener lockScrener;
    TabLayout tabLayout;
    LinearLayout btn_order_discount_tablet;
    Long timer;
    Button btn_clear_tablet;
    public View.OnClickListener handlerGoToPay;
    private TextView cancelReason;
    View.OnClickListener handlerToggleItemsToReturn;
    protected boolean toogleItemsToReturn;
    View.OnClickListener handlerAddSaleToOrder;
    protected TextView openOrderSale;
    protected FloatingActionButton openOrderSaleFab;
    protected LinearLayout returnHeaderList;
    protected LinearLayout orderlist_table_tablet_wrapper;
    protected LinearLayout orderlist_customer_tablet_wrapper;
    private String kiri;
    private String kanan;
    private String bufferPrice;
    private String bufferMultiple;
    private String bufferDiscount;

    View.OnClickListener optionalHandler;
    View.OnClickListener calcHandler;

    private TextView cashdesk_calc_amount;
    private TextView cashdesk_optional_amount;
    private int cashdesk_calc_type;
    /**
     * These static items start as null and are shared across instances like the other static
     * fields.
     */
    private static ItemsInOrder cashdesk_calc_vio = null;
    private static ItemsInOrder cashdesk_optional_vio = null;
    private EditText itemInCartAmount;
    private TextView itemInCartAddNote;
    private TextView itemInCartAddDiscount;
    private CheckBox itemInCartTaxTakeaway;
    private Buttons dropButton;

    private HardwareFragment hardwareFragment;
    private ShiftsFragment finalFragment;

    View.OnClickListener handlerSaveOrder;
    View.OnLongClickListener handlerLongSaveOrder;
    private int position;
    private int[] positions;

    private double[][] itemsInOrderSaved;
    /**
     * This list is shared by all instances. ArrayList is not synchronized, so touching it off the
     * main thread needs external locking.
     */
    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();
    BarcodeNotFoundDialog barcodeNotFoundDialog;
    MaterialDialog barcodeWarningDialog;
    private ItemsInOrder itemCurrentlyEditable;
    private String soal;
    private CashdeskFragment mContext;
    private Base base;
    private static RecyclerView mRecyclerView;
    private static RecyclerView.Adapter mAdapter;
    private static RecyclerView.LayoutManager mLayoutManager;
    private static RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private static RecyclerView.Adapter mWrappedAdapter;
    protected Items tempItem;
    private Orders order;
    static Button gotopayTablet;
    private boolean newCalcValue;
    View.OnClickListener stornoListener;
    View.OnClickListener HandlerClear;

    private ArrayList<ButtonsKeeper> btnkeeper;
    static Button btn_save_tablet;

    static TextView customer_tablet;

    static TextView tableadd_tablet;
    static ImageView tableicon_tablet;

    static ArrayList<Tables> tables = new ArrayList<>();
    static ArrayList<String> tablesString = new ArrayList<>();
    static ArrayList<TableCategories> tableCategories = new ArrayList<>();
    static ArrayList<String> tableCategoriesString = new ArrayList<>();

    /**
     * These view and adapter references are static, so they keep pointing at the views of
     * whichever instance last assigned them.
     */
    static View rootView = null;
    static ListView categoryItems;
    static Menu menu = null;

    static ButtonsTabletAdapter tableGridviewAdapterItems;

    static CashdeskGridViewAdapterItems gridviewAdapterCategories;

    static GridViewAdapterItems gridviewAdapterItems;

    static GridView gridviewItems;

    static RecyclerView gridviewItemsMobile;

    static ArrayList<Items> items = new ArrayList<>();
    View.OnClickListener itemDialogListener;
    View.OnClickListener itemMinusListener;
    View.OnClickListener itemMinusQuickListener;

    static SearchView searchView;
    private LoadingDialog pDialog;
    private SharedPreferences prefs;
    private Toolbar toolbar;

    TextView activeTab;

    protected RelativeLayout linearLayoutcashdeskRightColumnContent;
    protected NexoPay nexoPay;

    protected Activity mActivity;
    protected PaymentDialog paymentDialog;

    protected FloatingActionMenu orderFab;
    protected RecyclerView invoiceListview;
    protected RecyclerView.LayoutManager mInvoiceLayoutManager;

    FloatingActionButton btn_cancel_order_fab;

    protected ArrayList<String> containersString;

    private RecyclerTouchListener touchListener;


    /**
     * These blank finals have no initializer, so every constructor must assign each one exactly
     * once. A constructor that skips one will not compile.
     */
    private final int TAB_CASHDESK_CALC;
    private final int TAB_CASHDESK_OPTIONAL;
    private final int TAB_CASHDESK_LIBRARY;
    private final int TAB_CASHDESK_ORDER;

    /**
     * The same rule applies here. The three calc type values are also what cashdesk_calc_type is
     * compared against.
     */
    private final int CASHDESK_CALC_TYP_PRICE;
    private final int CASHDESK_CALC_TYP_MULTIPLE;
    private final int CASHDESK_CALC_TYP_DISCOUNT;

    /**
     * Unlike the constants above, these widths are not final. They stay 0 until code assigns them,
     * so layout math should run only after that.
     */
    int INT_MIN_ORDER_LAYOUT_WIDTH;
    int INT_CATEGORY_LAYOUT_WIDTH;
    int INT_PRODUCT_LAYOUT_WIDTH;
    private int TAB_ITEMS;
    private int TAB_ORDER;

    private int width_of_display;
    private int height_of_display;
    private float button_keeper_size;
    private int num_of_buttons_in_row;

    private FloatingActionButton fabBack;

    View.OnClickListener removeListener;

    private long startTimeWNR;
    private Handler customHandlerWNR;

    View.OnClickListener HandlerSearchCustomer;
    View.OnClickListener HandlerAttachTable;
}
