/*
 * Backoffice screen for building one stock document at a time: a library of product buttons on one
 * side and a cart of ItemsInOrder rows on the other, both stored in the database under an Orders
 * record tagged with the warehouse status chosen by the "type" argument. Taps, search hits and
 * barcode scans all lead to initProductToOrder and addVariantToOrder, which save a row and call
 * initViewIII to reload the cart from the database and recompute the total. The confirm button
 * stamps the order as paid, adjusts Items quantities and passes it to closeOrder for backoffice
 * sync; the Base callbacks this fragment registers for then clear the order and reset the screen.
 * Many views and lists are static fields, so they are shared by every instance of the class.
 * onResume has to run openOrder before initViewIII, and initView before setDataAdapter, because
 * the grid code uses fabBack and views that initView looks up.
 */
package cz.welrario.pos;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import cz.welrario.pos.adapter.ButtonsTabletAdapter;
import cz.welrario.pos.adapter.CashdeskGridViewAdapterItems;
import cz.welrario.pos.adapter.GridAutofitLayoutManager;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.adapter.PaymentOptionsAdapter;
import cz.welrario.pos.adapter.RecyclerTouchListener;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.OrderException;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.object.ButtonsKeeper;
import cz.welrario.pos.utils.LockScrener;
import cz.welrario.pos.utils.Utils;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the amount-dialog, phone-grid, cart-row and Base listener interfaces so each of those
 * components calls back into this fragment; several of the Base callbacks have empty bodies here.
 */
public class WarehouseFragment extends Fragment
        implements ItemAmountDialog.ItemAmountDialogInterface,
        GridViewAdapterItems.PhoneItemsListInterface,
        InvoiceListRecyclerView.CashdeskFragment,
        Base.BaseInterface {

    public ImageLoader imageLoader;
    static ListView categoryItems;
    static RecyclerView gridviewItemsMobile;
    static CashdeskGridViewAdapterItems gridviewAdapterCategories;
    static GridViewAdapterItems gridviewAdapterItems;
    static ButtonsTabletAdapter tableGridviewAdapterItems;
    static RecyclerView invoiceListview;
    static InvoiceListRecyclerView invoiceListAdapter;
    static SearchView searchView;
    static GridView gridviewItems;
    static Button gotopayTablet;
    static TextView customer_tablet;
    static Button btn_ean_tablet;
    /**
     * Created when the class loads and bound to that thread's looper; the weight task uses it to
     * move each scale reading onto the UI thread before touching a TextView.
     */
    static final Handler handler = new Handler();
    static Menu menu;
    public static long ORDER_ID = 0;
    /**
     * True while the grid shows a drill-down or search results rather than the root library;
     * setDataAdapter picks the FAB arrow icon from it.
     */
    static boolean subcategory = false;
    // 0 = žádná aktivní kategorie
    static long activeCat = 0;

    /**
     * Buttons for the tablet category column, rebuilt from base.getAllCategories in onResume and
     * read by position in the category click handlers.
     */
    static ArrayList<ButtonsKeeper> tabs = new ArrayList<>();
    static ArrayList<Tables> tables = new ArrayList<>();
    static ArrayList<String> tablesString = new ArrayList<>();

    static ArrayList<TableCategories> tableCategories = new ArrayList<>();
    static ArrayList<String> tableCategoriesString = new ArrayList<>();

    static ArrayList<PaymentOptions> paymentOptionses = new ArrayList<>();
    static ArrayList<Items> items = new ArrayList<>();
    /**
     * Cart rows of the open order. The same list object is handed to invoiceListAdapter, so
     * clearing and refilling it in initViewIII and resetData changes what the adapter shows.
     */
    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();
    static JSONParser jParser = new JSONParser();
    static int idItem = 0;
    /**
     * Copies of the order's discount fields, refreshed each time initViewIII reloads the cart.
     */
    static double orderDiscountAmount = 0.0;
    static String orderDiscountReason = "";
    static boolean orderDiscountInPercentage = true;
    static View rootView = null;
    static String barcode = "";
    static Shifts shift = null;

    /**
     * One static timer shared by all instances; every weight task from startWeightTaskViaFTDI is
     * scheduled on it.
     */
    static Timer t = new Timer();
    static TimerTask mTimerTask;

    protected TextView invoiceListEmptyview;

    private static ItemsInOrder cashdesk_calc_vio = null;
    private static ItemsInOrder cashdesk_optional_vio = null;

    /**
     * Returns whether Integer.parseInt accepts the text: "42" and "-7" give true, while "4.2", "",
     * null and values past int range such as "3000000000" give false, because parseInt throws
     * NumberFormatException for each of them.
     */
    public static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Cancels only the task held in mTimerTask, which is the one from the latest
     * startWeightTaskViaFTDI call; the shared Timer itself stays alive for later tasks.
     */
    public static void stopWeightTaskViaFTDI() {
        if (mTimerTask != null) {
            Log.i("TIMER", "timer canceled");
            mTimerTask.cancel();
        }
    }

    /**
     * Reads the scale through the host activity every 200 ms, starting at once. The read runs
     * inside the posted runnable, so it happens on the handler's thread, not the timer's, and
     * views are only changed there. The host must be a MainBackofficeActivity or the cast fails on
     * the first tick.
     */
    public void startWeightTaskViaFTDI(final MaterialDialog dialog, final TextView textview) {
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        textview.setText(String.valueOf(((MainBackofficeActivity) getActivity()).getDataFromWeightViaFTDI()));
                    }
                });
            }
        };
        t.schedule(mTimerTask, 0, 200);
    }

    private static RecyclerView mRecyclerView;
    private static RecyclerView.Adapter mAdapter;
    private static RecyclerView.Adapter mWrappedAdapter;
    private static RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private static RecyclerView.LayoutManager mLayoutManager;
    private WarehouseFragment mContext;
    private int typeOfLayout;
    private final int TAB_CASHDESK_LIBRARY = 0;
    private final int TAB_CASHDESK_ORDER = 1;
    /**
     * Widths in dp used by the column math in initView; onCreateView overwrites all three from
     * preferences before initView runs.
     */
    int INT_MIN_ORDER_LAYOUT_WIDTH = 290;
    int INT_CATEGORY_LAYOUT_WIDTH = 105;
    int INT_PRODUCT_LAYOUT_WIDTH = 210;
    TabLayout tabLayout;
    TextView activeTab = null;
    ImageButton btn_add_quick_product_tablet;
    LinearLayout btn_order_discount_tablet;
    Button btn_clear_tablet;
    Button btn_reason;
    private TextView cashdesk_calc_amount;
    private int cashdesk_calc_type;
    private TextView cashdesk_optional_amount;
    private SharedPreferences prefs;
    private int[] positions;
    private View dialogpaymentview;
    private MaterialDialog paymentDialogAddCustomer;
    private boolean eetSimplifyReceipt;
    LockScrener lockScrener;


    private boolean printTransactions;
    private boolean emailTransactions;
    protected LoadingDialog pDialog;
    private Toolbar toolbar;
    private Base base;
    long timeInMillisecondsWNR = 0L;
    long timeSwapBuffWNR = 0L;
    long updatedTimeWNR = 0L;

    /**
     * The open stock document; null until openOrder finds or creates one, and null again after
     * FinishOrder or FinishTransaction. It stays null on the stock overview type because openOrder
     * returns early when STATUS_WAREHOUSE is null.
     */
    private Orders order = null;
    /**
     * Current contents of the product grid, replaced by fillItemsBox and by search. The adapters
     * are built over this same list, and OnItemClicked reads it by adapter position, so the two
     * must stay in step.
     */
    private ArrayList<ButtonsKeeper> btnkeeper = new ArrayList<ButtonsKeeper>();
    private boolean salesLayout = true;

    /**
     * Row open in the edit dialog; the minus handler, the PIN callback and the note label read it
     * after the dialog is built.
     */
    private ItemsInOrder itemCurrentlyEditable = null;
    private EditText itemInCartAmount;

    private TextView itemInCartAddNote;
    private TextView itemInCartAddDiscount;
    private long startTimeWNR = 0L;
    private Handler customHandlerWNR = new Handler();
    PaymentOptionsAdapter paymentOptionsAdapter;
    private ArrayList<Customers> paymentDialogCustomers = new ArrayList<>();

    private int TAB_ITEMS = 1;
    private int TAB_ORDER = 2;
    /**
     * Cart row index saved by deleteInvoiceItem so removeListener can still find the row after the
     * manager PIN dialog closes.
     */
    private int position;
    protected RecyclerTouchListener touchListener;
    protected RecyclerView.LayoutManager mInvoiceLayoutManager;
    /**
     * PIN callback used when an employee whose group is not 1 asks to open a shift. Only a PIN
     * that matches an employee with manager = 1 replaces the screen with finalFragment, which
     * CheckBeforeAddDataToCart sets to a new ShiftsFragment. The PIN is cleared after every
     * attempt, right or wrong, so each retry starts empty.
     */
    View.OnClickListener openFragment = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Employees Menager = new Select()
                    .from(Employees.class)
                    .where("manager = 1 AND pin=?", lockScrener.getPin())
                    .executeSingle();

            if (Menager != null) {
                if (finalFragment != null) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, finalFragment).commit();
                } else {
                    // error in creating fragment
                    Log.i("MainActivity", "Error in creating fragment");
                }

                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), R.string.ThePinIsIncorrect, Toast.LENGTH_SHORT).show();
            }
            lockScrener.clearPin();
        }
    };


    /**
     * Replaces the activity's menu with the search menu and wires up its SearchView. The view is
     * kept in the static searchView so closeOrder can collapse it later. Phones show search as an
     * icon that expands on tap; tablets keep the field open.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.clearFocus();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        if (getResources().getBoolean(R.bool.is_phone)) {
            // telefon: vyhledávání se otevře kliknutím na lupu
            searchView.setIconifiedByDefault(true);
        } else {
            // tablet: vyhledávání je vždy zobrazené
            searchView.setIconifiedByDefault(false);
        }

        // The grid is rebuilt on every keystroke; submit does nothing except hide the keyboard.
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {

                if (s.length() > 0) {

                    // On phones the library tab (index 0) is selected first, so the results are
                    // visible even if the cart tab was open.
                    if (getResources().getBoolean(R.bool.is_phone)) {
                        tabLayout.getTabAt(0).select();
                    }

                    // NFD splits each accented letter into a base letter plus a combining mark,
                    // and the regex then drops every non-ASCII code point, so "čaj" becomes "caj"
                    // and matches the stored ascii column through LIKE %caj%.
                    String ascii = Normalizer.normalize(s, Normalizer.Form.NFD);
                    ascii = ascii.replaceAll("[^\\p{ASCII}]", "");

                    List<Buttons> filteredItems;
                    if (ascii != null) {
                        filteredItems = new Select()
                                .from(Buttons.class)
                                .where("ascii LIKE ?", "%" + ascii + "%")
                                .execute();
                    } else {
                        filteredItems = new Select()
                                .from(Buttons.class)
                                .execute();
                    }
                    // The matching Buttons replace the grid contents, and subcategory is set so
                    // the FAB shows the left arrow.
                    btnkeeper.clear();
                    for (Buttons btn : filteredItems) {
                        btnkeeper.add(new ButtonsKeeper(btn.getCloud_id(), btn.getName(), btn.getAscii(), btn.getTab(), btn.getItem(), btn.getColor(), btn.isimage(), btn.getImage(), btn.getOrdinal_number()));
                    }
                    subcategory = true;
                    setDataAdapter();
                    if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
                        // After the database query, the adapter's own filter is run on the same
                        // ASCII text.
                        gridviewAdapterItems.getFilter().filter(ascii);
                    } else {
                        tableGridviewAdapterItems.getFilter().filter(ascii);
                    }
                } else {
                    // An empty query returns the grid to the root library.
                    subcategory = false;
                    fillItemsBox(null);
                    setDataAdapter();
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {

                // Only hides the soft keyboard, because the results are already on screen from
                // onQueryTextChange.
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                return true;
            }
        };

        searchView.setOnQueryTextListener(queryTextListener);


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * On tablets, first rebuilds the category column from the database. It then reopens or creates
     * the order, reloads the cart only when an order exists (the stock overview keeps the empty
     * view), resets the library to its root and builds the adapters. initView must come before
     * setDataAdapter because the latter uses fabBack, gridviewItems and categoryItems, which
     * initView looks up.
     */
    @Override
    public void onResume() {
        super.onResume();

        // vyplnění kategorii jen u tabletu
        if (!getActivity().getResources().getBoolean(R.bool.is_phone)) {
            tabs.clear();
            for (Tabs btn : base.getAllCategories()) {
                tabs.add(new ButtonsKeeper(btn.getCloud_id(), btn.getName(), null, btn, null, btn.getColor(), btn.isimage(), btn.getImage(), btn.getOrdinal_number()));
            }
        }


        openOrder();
        if (order != null) {
            initViewIII();
        }
        subcategory = false;
        fillItemsBox(null);
        initView();
        setDataAdapter();

    }


    /**
     * A scanned code that barcodeCheck rejects, meaning no inventory item has that barcode, ends
     * in the toast from askNewVariant.
     */
    public void getProductByScanner(String result) {
        boolean correct = barcodeCheck(result);
        if (!correct) {
            askNewVariant(result.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Inflates the layout and keeps it in the static rootView, which many other methods read. It
     * registers this fragment as Base's listener so sync and print results come back here, sets up
     * the phone tabs and the cart list, and loads the size preferences that initView relies on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.warehouse_fragment, container, false);
        pDialog = new LoadingDialog(getContext());

        setHasOptionsMenu(true);

        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        base = new Base(getActivity(), "WarehouseFragment");
        base.setOnExecuteListner(this);
        mContext = this;

        // The "type" argument is required. Type 15 sets status 15 with the Odpis title, 33 sets
        // Base.STATUS_WAREHOUSE_INVENTORY, 32 sets Base.STATUS_WAREHOUSE_STOCKING, and 30 keeps
        // null, which turns the screen into a browse-only stock list. Any other value also leaves
        // STATUS_WAREHOUSE null and keeps the action bar title unchanged.
        typeOfLayout = getArguments().getInt("type");
        ((MainBackofficeActivity) getActivity()).getSupportActionBar().show();
        switch (typeOfLayout) {
            case 15:
                ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.Odpis));
                STATUS_WAREHOUSE = 15;
                break;
            case 33:
                ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.Inventura));
                STATUS_WAREHOUSE = Base.STATUS_WAREHOUSE_INVENTORY;
                break;
            case 32:
                ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.Naskladneni));
                STATUS_WAREHOUSE = Base.STATUS_WAREHOUSE_STOCKING;
                break;
            case 30:
                ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.SkladoveZasoby));
                STATUS_WAREHOUSE = null;
                break;
        }

        gotopayTablet = (Button) rootView.findViewById(R.id.gotopay);
        btn_clear_tablet = (Button) rootView.findViewById(R.id.cashdesk_cancel);
        btn_reason = (Button) rootView.findViewById(R.id.cashdesk_name);
        // Both buttons stay disabled until openOrder enables them.
        gotopayTablet.setEnabled(false);
        btn_clear_tablet.setEnabled(false);
        gotopayTablet.setOnClickListener(handlerGoToPay);
        btn_reason.setOnClickListener(HandlerReason);

        if (getResources().getBoolean(R.bool.is_phone)) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cashdesk_order_list).setVisibility(View.GONE);

            tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
            tabLayout.addTab(tabLayout.newTab().setTag(0).setText(getResources().getString(R.string.Library)));
            // The order detail tab is added only when there is a document to edit, so the stock
            // overview has a single library tab.
            if (STATUS_WAREHOUSE != null) {
                tabLayout.addTab(tabLayout.newTab().setTag(1).setText(getResources().getString(R.string.DetailOfOrder)));

            }
            tabLayout.setTabTextColors(getActivity().getResources().getColor(R.color.primary_text), getActivity().getResources().getColor(R.color.primary_text));
            tabLayout.setSelectedTabIndicatorColor(getActivity().getResources().getColor(R.color.accent));
            btn_ean_tablet = (Button) rootView.findViewById(R.id.cashdesk_ean);

            btn_ean_tablet.setOnClickListener(handlerEANCode);

            tabLayout.setTabTextColors(getActivity().getResources().getColor(R.color.primary_text), getActivity().getResources().getColor(R.color.primary_text));
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                    // The tags 0 and 1 set in addTab choose which pane to show; onTabUnselected
                    // has already hidden both.
                    switch (Integer.parseInt(String.valueOf(tab.getTag()))) {
                        case 0:
                            rootView.findViewById(R.id.itemsLayout).setVisibility(View.VISIBLE);

                            break;
                        case 1:
                            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.VISIBLE);
                            break;
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                    switch (tab.getPosition()) {
                        case 0:
                            rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                            break;

                        case 1:
                            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                            break;
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    tab.getPosition();
                }
            });
        }


        invoiceListview = (RecyclerView) rootView.findViewById(R.id.listView1);

        btn_clear_tablet.setOnClickListener(HandlerClear);

        imageLoader = new ImageLoader(getActivity());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;


        // Preference values replace the field defaults. The category width falls back to 210 here
        // even though the field starts at 105. If pref_width_product was stored as another type,
        // getInt throws ClassCastException and the product width keeps its field value of 210.
        INT_CATEGORY_LAYOUT_WIDTH = sharedPref.getInt("pref_width_category", 210);
        INT_MIN_ORDER_LAYOUT_WIDTH = sharedPref.getInt("pref_min_width_order", INT_MIN_ORDER_LAYOUT_WIDTH);
        try {
            INT_PRODUCT_LAYOUT_WIDTH = sharedPref.getInt("pref_width_product", 126);
        } catch (ClassCastException e) {
        }

        // Stores the local shift whose endTime column holds the text null in the static shift, or
        // null when there is none.
        shift = (Shifts) new Select().from(Shifts.class).where("local=1 AND endTime =?", "null").executeSingle();

        if (getResources().getBoolean(R.bool.is_phone)) {
            rootView.findViewById(R.id.itemsLayout).setVisibility(View.VISIBLE);
            tabLayout.getTabAt(0).select();
        }

        // In the stock overview no cart can be confirmed, so the confirm button is hidden, and on
        // phones the tab bar is hidden too.
        if (STATUS_WAREHOUSE == null) {
            if (getResources().getBoolean(R.bool.is_phone)) {
                tabLayout.setVisibility(View.GONE);
            }
            gotopayTablet.setVisibility(View.GONE);
        }

        invoiceListview = (RecyclerView) rootView.findViewById(R.id.listView1);

        mInvoiceLayoutManager = new LinearLayoutManager(getActivity());
        invoiceListview.setLayoutManager(mInvoiceLayoutManager);

        // The adapter wraps the shared dataItemsInInvoice list and formats amounts with the base
        // currency mode; row clicks come back through the CashdeskFragment interface.
        invoiceListAdapter = new InvoiceListRecyclerView(getActivity(), dataItemsInInvoice, base.getCurrencyMode());
        invoiceListAdapter.notifyDataSetChanged();
        invoiceListview.setAdapter(invoiceListAdapter);
        invoiceListAdapter.setOnItemClickListner(this);
        // Swiping a row reveals the delete view. The unswipeable and unclickable counts are given
        // the current row count here and set again by initViewIII and resetData each time the list
        // changes.
        touchListener = new RecyclerTouchListener(getActivity(), invoiceListview);
        touchListener
                .setClickable(new RecyclerTouchListener.OnRowClickListener() {
                    @Override
                    public void onRowClicked(int position) {
                    }

                    @Override
                    public void onIndependentViewClicked(
                            int independentViewID, int position) {
                    }
                })
                .setSwipeOptionViews(R.id.delete)
                .setUnSwipeableRows(dataItemsInInvoice.size())
                .setSwipeable(R.id.iiiWrapper, R.id.swipe, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
                    @Override
                    public void onSwipeOptionClicked(int viewID, int position) {
                        // Only the delete option is handled; it goes through deleteInvoiceItem and
                        // its PIN check.
                        if (viewID == R.id.delete) {
                            deleteInvoiceItem(position);
                        }
                    }
                });

        invoiceListview.addOnItemTouchListener(touchListener);
        invoiceListEmptyview = (TextView) rootView.findViewById(R.id.empty_view);
        // Starts on the empty view; initViewIII switches to the list once rows exist.
        invoiceListview.setVisibility(View.GONE);
        invoiceListEmptyview.setVisibility(View.VISIBLE);

        return rootView;
    }

    /**
     * Shows a confirm dialog when an order exists. On confirm it deletes every ItemsInOrder of
     * that order but keeps the order row itself, then reloads the cart, which is now empty.
     * Without an order it does nothing.
     */
    private void cancelOrder() {

        if (order != null) {
            final MaterialDialog modal_storno = new MaterialDialog.Builder(getActivity())
                    .neutralText(getResources().getString(R.string.Back))
                    .customView(R.layout.modal_storno_without_reason, false)
                    .build();

            Button storno_confirm = (Button) modal_storno.getCustomView().findViewById(R.id.button);

            storno_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new Delete()
                            .from(ItemsInOrder.class)
                            .where("orders=?", order.getId())
                            .execute();

                    initViewIII();

                    modal_storno.dismiss();

                }
            });

            modal_storno.show();

        }

    }

    /**
     * Navigates to the activity's employee logout entry; FinishOrder and FinishTransaction call it
     * when the logout-after-close preference is on.
     */
    private void changeEmployye() {
        ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_LOGOUT_EMPLOYEE());
    }

    /**
     * Dialog for typing a barcode; its neutral button switches to the camera scanner. A typed code
     * goes straight to barcodeCheck and its result is not checked, so an unknown typed code shows
     * no toast, unlike a scanned one.
     */
    private void handWriteBarcode() {
        new MaterialDialog.Builder(getActivity())
                .title(getActivity().getResources().getString(R.string.Barcode))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .neutralText(R.string.LoadBarcode)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        loadBarcodeFromCamera();
                    }
                })
                .input("", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        barcodeCheck(input.toString());
                    }
                }).show();
    }

    /**
     * Starts the ZXing scan activity; the result is parsed in onActivityResult.
     */
    private void loadBarcodeFromCamera() {
        IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());
        scanIntegrator.initiateScan();
    }

    /**
     * Reuses the unpaid order (date_of_paid 0) that has the current warehouse status, or creates
     * and saves a new one, so reopening the screen continues an unfinished document. Returns false
     * and leaves order untouched when STATUS_WAREHOUSE is null.
     */
    public boolean openOrder() {

        if (STATUS_WAREHOUSE == null) return false;

        // executeSingle takes only one row, so if several unpaid orders share the status, only one
        // of them is reused.
        order = new Select()
                .from(Orders.class)
                .where("status=?", STATUS_WAREHOUSE)
                .where("date_of_paid=?", 0)
                .executeSingle();
        if (order == null) {
            order = new Orders(getActivity(), base);
            order.save();
        }
        // Every call rewrites these fields and saves again, so a reused order has its name cleared
        // and its EET flag turned off.
        order.setBase(base);
        order.setNeed_send_to_eet(false);
        order.setStatus(STATUS_WAREHOUSE);
        order.setDate_of_paid(0L);
        order.setName("");
        order.setContext(getActivity());
        order.save();

        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_order_list).setVisibility(View.VISIBLE);
        }

        // An open order allows confirming and clearing, which resetData turns off again.
        gotopayTablet.setEnabled(true);
        btn_clear_tablet.setEnabled(true);

        return true;
    }

    private String bufferPrice;
    private String bufferMultiple;
    private String bufferDiscount;

    /**
     * Reloads the row by id and writes the note to that loaded copy, then refreshes both the cart
     * and the note label in the open edit dialog. The input starts filled with the current note.
     */
    public void setNoteOfItem(final ItemsInOrder getItem) {


        new MaterialDialog.Builder(getActivity())
                .title(getItem.getName())
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getActivity().getResources().getString(R.string.Note), getItem.getNote(), new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        ItemsInOrder item = ItemsInOrder.load(ItemsInOrder.class, getItem.getId());
                        item.setNote(input.toString());
                        item.save();
                        initViewIII();
                        initItemCurrentlyEdited();
                    }
                }).show();
    }

    @Override
    public void editAVariantInCart(final ItemsInOrder item) {
        itemCurrentlyEditable = item;

        final MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
                .title(item.getProductName())
                .neutralText(getResources().getString(R.string.EditItem))
                .customView(R.layout.dialog_item_in_deprecated, false)
                .build();

        View customView = materialDialog.getCustomView();
        itemInCartAmount = (EditText) customView.findViewById(R.id.itemInCartAmount);
        Button itemInCartMinus = (Button) customView.findViewById(R.id.itemInCartMinus);
        Button itemInCartPlus = (Button) customView.findViewById(R.id.itemInCartPlus);
        itemInCartAddNote = (TextView) customView.findViewById(R.id.itemInCartAddNote);

        initItemCurrentlyEdited();

        // Filled before the watcher is attached, so this first setText does not trigger a save;
        // the later setText calls in the plus and minus handlers do go through the watcher and
        // save the same value again.
        itemInCartAmount.setText(String.valueOf(item.getAmount()));

        itemInCartAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the field clears it and shows the old amount as a hint, so typing
                // replaces the value instead of appending to it.
                itemInCartAmount.setText("");
                itemInCartAmount.setHint(String.valueOf(item.getAmount()));
            }
        });

        itemInCartAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("input", "beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("input", "onTextChanged");

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("input", "afterTextChanged");
                try {
                    item.setAmount(Double.valueOf(s.toString()));
                    item.save();
                    initViewIII();
                } catch (NumberFormatException e) {

                }
            }
        });

        itemInCartAddNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNoteOfItem(itemCurrentlyEditable);
            }
        });


        itemInCartMinus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // An employee with a group other than 1 needs a manager PIN to lower the amount;
                // group 1, or no logged employee, lowers it at once. The amount has no floor, so 0
                // becomes -1.
                if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1) {
                    final MaterialDialog lockDialog = new MaterialDialog.Builder(getActivity())
                            .customView(R.layout.manager_pin_layout, false)
                            .build();
                    lockScrener = new LockScrener(lockDialog, itemMinusListener, getActivity());
                    lockScrener.getLockDialog().show();
                } else {
                    itemCurrentlyEditable.setAmount(itemCurrentlyEditable.getAmount() - 1);
                    itemCurrentlyEditable.save();
                    initViewIII();
                    itemInCartAmount.setText(String.valueOf(itemCurrentlyEditable.getAmount()));
                }

            }
        });

        itemInCartPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Raising the amount never needs a PIN.
                item.setAmount(item.getAmount() + 1);
                item.save();
                initViewIII();
                itemInCartAmount.setText(String.valueOf(item.getAmount()));
            }
        });

        materialDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        materialDialog.show();
    }

    /**
     * PIN callback for the minus button: a PIN matching an employee with manager = 1 applies the
     * same decrement as the direct path and closes the PIN dialog. A wrong PIN shows a toast and
     * keeps the dialog open.
     */
    View.OnClickListener itemMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Employees Menager = new Select()
                    .from(Employees.class)
                    .where("manager = 1 AND pin=?", lockScrener.getPin())
                    .executeSingle();

            if (Menager != null) {
                itemCurrentlyEditable.setAmount(itemCurrentlyEditable.getAmount() - 1);
                itemCurrentlyEditable.save();
                initViewIII();
                itemInCartAmount.setText(String.valueOf(itemCurrentlyEditable.getAmount()));
                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }
            lockScrener.clearPin();
        }
    };

    View.OnClickListener HandlerClear = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cancelOrder();
        }
    };

    /**
     * Text from the reason dialog. It is written as the note of every row already in the order
     * and, through addVariantToOrder, of each row added later.
     */
    private String reason = "";
    View.OnClickListener HandlerReason = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.Reason)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .neutralText(getActivity().getResources().getString(R.string.Back))
                    .input(reason, "", new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            reason = input.toString();
                            if (order != null)
                                new Update(ItemsInOrder.class).set("note =?", reason).where("orders = ?", order.getId()).execute();
                            initViewIII();
                        }
                    }).show();
        }
    };

    /**
     * Plus and minus callbacks from the cart rows; neither asks for a PIN.
     */
    public void itemAdd(ItemsInOrder item) {
        item.setAmount(item.getAmount() + 1);
        item.saveWithoutUpdate();
        initViewIII();
    }

    public void itemRemove(ItemsInOrder item) {
        item.setAmount(item.getAmount() - 1);
        item.saveWithoutUpdate();
        initViewIII();
    }

    /**
     * PIN callback for swipe-delete: on a manager match it deletes the row at the saved position.
     * The query also requires the current order id, so a row id from another order matches
     * nothing.
     */
    View.OnClickListener removeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((MainBackofficeActivity) getActivity()).beep();
            Employees Menager = new Select()
                    .from(Employees.class)
                    .where("manager = 1 AND pin=?", lockScrener.getPin())
                    .executeSingle();

            if (Menager != null) {
                new Delete()
                        .from(ItemsInOrder.class)
                        .where("id=" + invoiceListAdapter.getItemInOrder(position).getId() + " AND orders = ?", order.getId())
                        .execute();
                initViewIII();
                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }
            lockScrener.clearPin();
        }
    };

    /**
     * Saves the position for removeListener first, because the PIN path finishes later in that
     * callback. Employees with a group other than 1 must enter a manager PIN; others delete at
     * once.
     */
    public void deleteInvoiceItem(int position) {
        this.position = position;
        if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1) {
            final MaterialDialog lockDialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.manager_pin_layout, false)
                    .build();
            lockScrener = new LockScrener(lockDialog, removeListener, getActivity());
            lockScrener.getLockDialog().show();
        } else {
            new Delete()
                    .from(ItemsInOrder.class)
                    .where("id=" + invoiceListAdapter.getItemInOrder(position).getId() + " AND orders = ?", order.getId())
                    .execute();
            initViewIII();
        }
    }

    /**
     * Needs the dialog views from editAVariantInCart. A non-empty note is shown in dark text; a
     * null or empty note shows the AddNoteOnItem prompt followed by " >" in the divider colour.
     */
    private void initItemCurrentlyEdited() {
        if (itemCurrentlyEditable.getNote() != null && !itemCurrentlyEditable.getNote().isEmpty()) {
            itemInCartAddNote.setText(itemCurrentlyEditable.getNote());
            itemInCartAddNote.setTextColor(getResources().getColor(R.color.dark));
        } else {
            itemInCartAddNote.setText(getResources().getString(R.string.AddNoteOnItem) + " >");
            itemInCartAddNote.setTextColor(getResources().getColor(R.color.divider));
        }
    }

    /**
     * Reloads the cart from the database rather than patching the list, so every path that saves a
     * row stays in step with the screen.
     */
    public void initViewIII() {

        // May open the order as a side effect, or show the open-shift dialog and return before
        // anything changes.
        if (!CheckBeforeAddDataToCart()) return;

        dataItemsInInvoice.clear();
        // Newest first by last_update, so a row just added or edited moves to the top.
        List<ItemsInOrder> itemsInCart = new Select()
                .from(ItemsInOrder.class)
                .where("orders=?", order.getId())
                .orderBy("last_update DESC")
                .execute();

        for (ItemsInOrder item : itemsInCart) {
            dataItemsInInvoice.add(item);
        }

        orderDiscountAmount = 0.0;
        // Any RuntimeException from getDiscount is treated as no discount.
        try {
            orderDiscountAmount = order.getDiscount();
        } catch (RuntimeException e) {
            orderDiscountAmount = 0.0;
        }
        orderDiscountReason = order.getDiscount_reason();
        orderDiscountInPercentage = true;


        if (dataItemsInInvoice.size() == 0) {
            invoiceListview.setVisibility(View.GONE);
            invoiceListEmptyview.setVisibility(View.VISIBLE);
        } else {
            invoiceListview.setVisibility(View.VISIBLE);
            invoiceListEmptyview.setVisibility(View.GONE);
        }
        // Closes any swiped row before the data changes, then updates the row counts for the new
        // size.
        touchListener.closeVisibleBG(null);
        invoiceListAdapter.setData(dataItemsInInvoice);
        invoiceListAdapter.notifyDataSetChanged();
        touchListener.setUnSwipeableRows(dataItemsInInvoice.size());
        touchListener.setUnClickableRows(dataItemsInInvoice.size());

        recountTotalPrice();
    }


    /**
     * Rebuilds btnkeeper for the given drill-down target. Phone: a null target, or one that holds
     * an item, gives categories followed by top-level products; a category gives a Back entry plus
     * its products. Tablet: a target with an item or tab gives Back plus its products; anything
     * else gives the top-level products, since categories sit in their own column.
     */
    public void fillItemsBox(ButtonsKeeper dropButton) {
        btnkeeper.clear();
        if (MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {

            if (dropButton == null || dropButton.getItem() != null) {

                for (Tabs btn : base.getAllCategories()) {
                    btnkeeper.add(new ButtonsKeeper(btn.getCloud_id(), btn.getName(), null, btn, null, btn.getColor(), btn.isimage(), btn.getImage(), btn.getOrdinal_number()));
                }

                for (Buttons btn : base.getAllSubProductsWarehouse(null)) {
                    btnkeeper.add(new ButtonsKeeper(btn.getCloud_id(), btn.getName(), btn.getAscii(), btn.getTab(), btn.getItem(), btn.getColor(), btn.isimage(), btn.getImage(), btn.getOrdinal_number()));
                }
            } else {
                // A synthetic Back entry with id 0 and neither tab nor item. setNewData looks for
                // id 0 at index 0 to choose the left arrow, and reloadProductList sends an entry
                // without tab or item back to the root.
                btnkeeper.add(new ButtonsKeeper(0L, getResources().getString(R.string.Back), null, null, null, "#009688", false, "", 0));
                for (Buttons btn : base.getAllSubProductsWarehouse(dropButton)) {
                    btnkeeper.add(new ButtonsKeeper(btn.getCloud_id(), btn.getName(), btn.getAscii(), btn.getTab(), btn.getItem(), btn.getColor(), btn.isimage(), btn.getImage(), btn.getOrdinal_number()));
                }
            }

        } else {

            if (dropButton != null && (dropButton.getItem() != null || dropButton.getTab() != null)) {
                List<Buttons> subProducts = base.getAllSubProductsWarehouse(dropButton);
                if (dropButton != null)
                    btnkeeper.add(new ButtonsKeeper(0L, getResources().getString(R.string.Back), null, null, null, "#009688", false, "", 0));
                for (Buttons btn : subProducts) {
                    btnkeeper.add(new ButtonsKeeper(btn.getCloud_id(), btn.getName(), btn.getAscii(), btn.getTab(), btn.getItem(), btn.getColor(), btn.isimage(), btn.getImage(), btn.getOrdinal_number()));

                }
            } else {


                for (Buttons btn : base.getAllSubProductsWarehouse(null)) {
                    btnkeeper.add(new ButtonsKeeper(btn.getCloud_id(), btn.getName(), btn.getAscii(), btn.getTab(), btn.getItem(), btn.getColor(), btn.isimage(), btn.getImage(), btn.getOrdinal_number()));
                }
                // Resets the previously active category label to plain bold when the tablet
                // returns to the root.
                if (activeTab != null) activeTab.setTypeface(null, Typeface.BOLD);
            }
        }
    }


    /**
     * Confirms the document: sets the paid and last-changed times, flags the order for backoffice
     * sync and updates stock per row, then calls closeOrder. An order exists only when
     * STATUS_WAREHOUSE is non-null, so unboxing it in the switch below is safe on this path.
     */
    View.OnClickListener handlerGoToPay = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (order != null) {
                order.setStatus(STATUS_WAREHOUSE);
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                df.format(c.getTime());
                order.setNeed_send_to_bo(true);

                order.setDate_of_paid(c.getTimeInMillis());
                order.setDate_of_last_changed(c.getTimeInMillis());
                order.save();
                dataItemsInInvoice.clear();
                List<ItemsInOrder> items = base.getAllPINO(order);

                for (ItemsInOrder item : items) {
                    Items tmp = (Items) new Select()
                            .from(Items.class)
                            .where("id=?", item.getItem().getId())
                            .executeSingle();
                    // Items with a null quantity are skipped, so their stock is never changed.
                    if (tmp.getQuantity() != null) {
                        // Status 11 adds the row amount and status 15 subtracts it; any other
                        // status saves the item unchanged. For example, quantity 10 with a row
                        // amount of 3 gives 13 under 11 and 7 under 15.
                        switch (STATUS_WAREHOUSE) {
                            case 11:
                                tmp.setQuantity(tmp.getQuantity() + item.getAmount());
                                break;
                            case 15:
                                tmp.setQuantity(tmp.getQuantity() - item.getAmount());
                                break;
                        }
                        tmp.save();
                    }
                }
                closeOrder();
                gotopayTablet.setEnabled(true);
            }


        }
    };

    View.OnClickListener handlerEANCode = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handWriteBarcode();
        }
    };

    /**
     * Null items are ignored, which lets Back entries pass through reloadProductList harmlessly.
     * Weighed items open the amount dialog; other items are added with the given amount.
     * IndexOutOfBoundsException is only logged.
     */
    public void initProductToOrder(Items selectedItem, double amount) {
        if (selectedItem != null) {
            idItem++;
            items.clear();
            try {


                if (selectedItem.isWeigh()) {
                    scaleDialog(selectedItem);
                } else {
                    addVariantToOrder(selectedItem, amount);
                }
            } catch (IndexOutOfBoundsException e) {
                Log.i("CashdeskFragment", e.toString());
            }
        }
    }

    private FloatingActionButton fabBack = null;

    /**
     * Blocks adding when checks and the shift module are both on but no shift is open: it shows a
     * dialog offering to open one, with the manager PIN rule used elsewhere, and returns false.
     * Otherwise it opens an order if needed and returns whether one exists, which is false in the
     * stock overview.
     */
    private boolean CheckBeforeAddDataToCart() {
        if (base.isPref_use_checks() && base.isActiveShiftModule()) {
            if (((MainBackofficeActivity) getActivity()).getCurrentShift() == null) {
                new MaterialDialog.Builder(getActivity())
                        .title(getResources().getString(R.string.OpenShift))
                        .content(getResources().getString(R.string.BeforeSellIsOpenShiftNecessery))
                        .positiveText(getResources().getString(R.string.OpenShift))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                try {

                                    finalFragment = new ShiftsFragment();

                                    if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1) {
                                        final MaterialDialog lockDialog = new MaterialDialog.Builder(getActivity())
                                                .customView(R.layout.manager_pin_layout, false)
                                                .build();
                                        lockScrener = new LockScrener(lockDialog, openFragment, getActivity());
                                        lockScrener.getLockDialog().show();
                                    } else {
                                        if (finalFragment != null) {
                                            getActivity().getSupportFragmentManager().beginTransaction()
                                                    .replace(R.id.frame_container, finalFragment).commit();
                                        } else {
                                            // error in creating fragment
                                            Log.i("MainActivity", "Error in creating fragment");
                                        }
                                    }
                                } catch (NullPointerException e) {
                                }
                            }
                        })
                        .neutralText(getResources().getString(R.string.Back)).show();
                return false;
            }
        }
        if (order == null) {
            openOrder();
        }
        return order == null ? false : true;
    }

    /**
     * Each call creates a new row even if the product is already in the cart. It copies the
     * product's discount, price (only when not null), tax and name, uses the current reason as the
     * note, and stamps the creation time. It then saves, reloads the cart and bounces the confirm
     * button.
     */
    public void addVariantToOrder(Items selectedItem, double amount) {
        if (!CheckBeforeAddDataToCart()) return;
        if (salesLayout) {
            ((MainBackofficeActivity) getActivity()).beep();


            String nameOfItem = selectedItem.getName();

            ItemsInOrder newItem = new ItemsInOrder();
            newItem.setAmount(amount);
            newItem.setItem(selectedItem);
            newItem.setWeigh(selectedItem.isWeigh());
            newItem.setInProcess(false);

            newItem.setDiscount(selectedItem.getDiscount());
            newItem.setDiscount_in_amount(selectedItem.getDiscount_in_amount());
            newItem.setOrders(order);
            if (selectedItem.getPrice() != null) {
                newItem.setPrice(selectedItem.getPrice());
            }
            newItem.setName(nameOfItem);
            newItem.setNote(reason);
            newItem.setNameOfDiscount("");
            newItem.setTax(selectedItem.getTax());
            newItem.setDate_of_created(System.currentTimeMillis());

            newItem.save();
            initViewIII();
            YoYo.with(Techniques.Bounce).duration(700).playOn(gotopayTablet);

        }
    }

    /**
     * Short and long clicks behave the same: a product is added with amount 1, and anything else
     * drills into or out of the library.
     */
    @Override
    public void OnItemClicked(boolean isLongClick, int position) {
        if (btnkeeper.get(position).getItem() != null) {
            initProductToOrder((Items) btnkeeper.get(position).getItem(), 1);
        } else {
            reloadProductList(btnkeeper.get(position));
        }
    }


    /**
     * Builds the library adapters and listeners over the current btnkeeper. When the app does not
     * jump back to the library root after an add, the FAB offers that return step: a left arrow
     * inside a subcategory, an up arrow at the root.
     */
    public void setDataAdapter() {


        if (!base.isAllowReturnToHomepageOfLibraryByAddItem()) {
            // pokud není nastaven návrat na úvodní položky knihovny po přidání položky,
            // použít FAB pro návrat
            if (subcategory) {
                fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_left_white_32dp));
            } else {
                fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_32dp));
            }

            // The FAB is hidden at first and shown again when scrolling stops; scrolling down
            // hides it, and scrolling up hides it only if it is showing.
            fabBack.hide(true);
            fabBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subcategory = false;
                    fillItemsBox(null);
                    setNewData();
                }
            });
        }

        if (MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {


            GridAutofitLayoutManager glm;

            // A product width of 0 selects a one-column linear list with the category row layout;
            // any other width gives an auto-fit grid with cells of that width.
            glm = new GridAutofitLayoutManager(getActivity(), INT_PRODUCT_LAYOUT_WIDTH);


            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_items_view);
            mLayoutManager = new LinearLayoutManager(getActivity());

            // drag & drop manager
            mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
            mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
                    (NinePatchDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.material_shadow_z3));
            mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
            mRecyclerViewDragDropManager.setInitiateOnMove(false);
            if (INT_PRODUCT_LAYOUT_WIDTH == 0) {
                mRecyclerView.setLayoutManager(mLayoutManager);
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.grid_category, base, INT_PRODUCT_LAYOUT_WIDTH);
            } else {
                mRecyclerView.setLayoutManager(glm);
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.button_keeper_phone, base, INT_PRODUCT_LAYOUT_WIDTH);
            }


            mRecyclerView.setAdapter(gridviewAdapterItems);
            gridviewAdapterItems.setOnItemClickListner(this);
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    if (dy > 0 ||
                            ((dy < 0) && fabBack.isShown()))
                        fabBack.hide(true);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE)
                        fabBack.show(true);

                    super.onScrollStateChanged(recyclerView, newState);
                }


            });


        } else {

            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
            rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);

            int grid_cat = R.layout.grid_product_large;
            int grid_cat_no_image = R.layout.grid_product_large_without_img;

            // Maps the product width preset to a layout: 0 and 210 use large, 126 extra small, 157
            // small; any other width keeps the large defaults set just above.
            switch (INT_PRODUCT_LAYOUT_WIDTH) {
                case 0:
                case 210:
                    grid_cat = R.layout.grid_product_large;
                    grid_cat_no_image = R.layout.grid_product_large_without_img;
                    break;
                case 126:
                    grid_cat = R.layout.grid_product_extra_small;
                    grid_cat_no_image = R.layout.grid_product_extra_small_without_img;
                    break;
                case 157:
                    grid_cat = R.layout.grid_product_small;
                    grid_cat_no_image = R.layout.grid_product_small_without_img;
                    break;
            }

            gridviewAdapterCategories = new CashdeskGridViewAdapterItems(getActivity(), R.layout.grid_categories, tabs, base);

            gridviewAdapterCategories.notifyDataSetChanged();
            categoryItems.setAdapter(gridviewAdapterCategories);
            categoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                    rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);

                    if (activeTab != null) activeTab.setTypeface(null, Typeface.BOLD);
                    activeTab = (TextView) view.findViewById(R.id.category_name);
                    // The previous category label goes back to bold and the tapped one becomes
                    // bold italic to mark it active.
                    activeTab.setTypeface(null, Typeface.BOLD_ITALIC);

                    // Tapping the active category again clears activeCat to 0; any other tap makes
                    // it the active one.
                    if (activeCat == tabs.get(position).getTab().getCloud_id()) {
                        activeCat = 0L;
                    } else {
                        activeCat = tabs.get(position).getTab().getCloud_id();
                    }

                    reloadProductList(tabs.get(position));
                }
            });

            tableGridviewAdapterItems = new ButtonsTabletAdapter(getActivity(), grid_cat, grid_cat_no_image, btnkeeper, base);
            tableGridviewAdapterItems.notifyDataSetChanged();
            gridviewItems.setAdapter(tableGridviewAdapterItems);
            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    OnItemClicked(false, position);
                }
            });
            gridviewItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                    OnItemClicked(true, position);
                    return true;
                }
            });
        }
    }


    /**
     * Rebuilds the grid adapters after fillItemsBox has changed btnkeeper, without reinstalling
     * the FAB or scroll listeners. The arrow is left when the first entry is the Back entry (id 0)
     * and up otherwise, including when the list is empty.
     */
    public void setNewData() {

        if (btnkeeper.size() > 0 && btnkeeper.get(0).getId() == 0) {
            fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_left_white_32dp));
        } else {
            fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_32dp));
        }

        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            if (INT_PRODUCT_LAYOUT_WIDTH == 0) {
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.grid_category, base, INT_PRODUCT_LAYOUT_WIDTH);
            } else {
                new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.button_keeper_phone, base, INT_PRODUCT_LAYOUT_WIDTH);
            }
            mRecyclerView.swapAdapter(mAdapter, false);
            mRecyclerView.setAdapter(gridviewAdapterItems);
            gridviewAdapterItems.setOnItemClickListner(this);
        } else {

            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);


            int grid_cat = R.layout.grid_product_large;
            int grid_cat_no_image = R.layout.grid_product_large_without_img;

            // Same width-to-layout mapping as in setDataAdapter: 0 and 210 large, 126 extra small,
            // 157 small, anything else large.
            switch (INT_PRODUCT_LAYOUT_WIDTH) {
                case 0:
                case 210:
                    grid_cat = R.layout.grid_product_large;
                    grid_cat_no_image = R.layout.grid_product_large_without_img;
                    break;
                case 126:
                    grid_cat = R.layout.grid_product_extra_small;
                    grid_cat_no_image = R.layout.grid_product_extra_small_without_img;
                    break;
                case 157:
                    grid_cat = R.layout.grid_product_small;
                    grid_cat_no_image = R.layout.grid_product_small_without_img;
                    break;
            }

            tableGridviewAdapterItems = new ButtonsTabletAdapter(getActivity(), grid_cat, grid_cat_no_image, btnkeeper, base);
            tableGridviewAdapterItems.notifyDataSetChanged();
            gridviewItems.setAdapter(tableGridviewAdapterItems);
            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    OnItemClicked(false, position);
                }
            });
            gridviewItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                    Log.d("Listener", "setOnItemLongClickListener");
                    OnItemClicked(true, position);


                    return true;
                }
            });

        }


    }

    /**
     * Phone: an entry without a tab is a product or the Back entry. initProductToOrder adds a
     * product and ignores Back. The grid then returns to the root after Back, or after a product
     * when the return-to-homepage setting is on. An entry with a tab drills into that category.
     * Tablet: a product is added; anything else drills in through fillItemsBox.
     */
    public void reloadProductList(ButtonsKeeper keeper) {
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            if (keeper.getTab() == null) {
                initProductToOrder((Items) keeper.getItem(), 1);
                if (keeper.getItem() == null || base.isAllowReturnToHomepageOfLibraryByAddItem()) {
                    subcategory = false;
                    fillItemsBox(null);
                    setNewData();
                }
            } else {

                if (keeper.getItem() == null && keeper.getTab() == null) {
                    fillItemsBox(null);
                    setNewData();
                } else if (keeper.getItem() == null) {

                    fillItemsBox(keeper);
                    setNewData();
                } else {
                    initProductToOrder((Items) keeper.getItem(), 1);
                }
            }
        } else {
            if (keeper.getItem() != null) {
                initProductToOrder((Items) keeper.getItem(), 1);
            } else {
                fillItemsBox(keeper);
                setNewData();
            }
        }
    }

    /**
     * Converts pixels to dp by dividing by the screen density; for example, 1920 px at density 2.0
     * gives 960 dp.
     */
    public float dpFromPx(float px) {
        return px / getActivity().getResources().getDisplayMetrics().density;
    }

    private int width_of_display = 0;
    private int height_of_display = 0;
    private float button_keeper_size = 0;
    private int num_of_buttons_in_row = 0;

    /**
     * Looks up fabBack and the grid views and sizes the tablet columns. The free width in dp is
     * the screen width minus the cart and category columns. For example, 1280 px at density 1 with
     * widths 290 and 210 leaves 780 dp.
     */
    private void initView() {
        fabBack = (FloatingActionButton) rootView.findViewById(R.id.fabback);
        fabBack.setVisibility(View.GONE);

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width_of_display = size.x;
        height_of_display = size.y;

        final float scale = getContext().getResources().getDisplayMetrics().density;

        button_keeper_size = dpFromPx(width_of_display) - INT_MIN_ORDER_LAYOUT_WIDTH -
                INT_CATEGORY_LAYOUT_WIDTH;
        // On tablets a product width of 0 means one button fills the whole free width, which gives
        // a single column.
        if (!getResources().getBoolean(R.bool.is_phone) && INT_PRODUCT_LAYOUT_WIDTH == 0)
            INT_PRODUCT_LAYOUT_WIDTH = (int) button_keeper_size;

        // With 780 dp free and 126 dp buttons, floor(780 / 126) gives 6 columns.
        num_of_buttons_in_row = (int) Math.floor(button_keeper_size / INT_PRODUCT_LAYOUT_WIDTH);

        if (getResources().getBoolean(R.bool.is_phone)) {
            gridviewItemsMobile = (RecyclerView) rootView.findViewById(R.id.recycler_items_view);
        } else {
            categoryItems = (ListView) rootView.findViewById(R.id.categories);

            FrameLayout flProductsWrapper = (FrameLayout) rootView.findViewById(R.id.productsWrapper);
            FrameLayout flLeft = (FrameLayout) rootView.findViewById(R.id.left);


            gridviewItems = (GridView) rootView.findViewById(R.id.gridView1);

            gridviewItems.setNumColumns(num_of_buttons_in_row);
            // Converts dp to px with +0.5 rounding: 6 columns of 126 dp at density 1 gives a 756
            // px product area, and the left block adds the 210 dp category column for 966 px.
            flProductsWrapper.setLayoutParams(new LinearLayout.LayoutParams((int) (num_of_buttons_in_row * INT_PRODUCT_LAYOUT_WIDTH * scale + 0.5f), LinearLayout.LayoutParams.MATCH_PARENT));
            flLeft.setLayoutParams(new LinearLayout.LayoutParams((int) ((INT_CATEGORY_LAYOUT_WIDTH + (num_of_buttons_in_row * INT_PRODUCT_LAYOUT_WIDTH)) * scale + 0.5f), LinearLayout.LayoutParams.MATCH_PARENT));


            categoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    subcategory = true;
                    if (activeCat == tabs.get(position).getTab().getCloud_id()) {
                        activeCat = 0L;
                        fillItemsBox(null);
                        setDataAdapter();
                    } else {
                        activeCat = tabs.get(position).getTab().getCloud_id();
                        fillItemsBox(tabs.get(position));
                        setDataAdapter();
                    }
                }
            });
            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                    if (subcategory) {

                        if (btnkeeper.get(position).getItem() != null) {
                            initProductToOrder((Items) Items.load(Items.class, btnkeeper.get(position).getId()), 1);
                        } else {
                            subcategory = false;
                            fillItemsBox(null);
                            setDataAdapter();
                        }

                    } else {
                        if (btnkeeper.get(position).getItem() != null) {
                            initProductToOrder((Items) Items.load(Items.class, btnkeeper.get(position).getId()), 1);
                        } else {
                            subcategory = true;
                            fillItemsBox(btnkeeper.get(position));
                            setDataAdapter();
                        }
                    }

                }
            });
        }
    }

    /**
     * Opens the amount dialog for a product found by barcode; the chosen amount comes back through
     * itemAmountDialogAddItem. The argument must be an Items instance or the cast fails.
     */
    public void openDialogOfNumberOfItem(Object item) {
        Items selectedItem = (Items) item;
        ItemAmountDialog mItemAmountDialog = new ItemAmountDialog(getActivity(),
                selectedItem, null);
        mItemAmountDialog.setOnEventListner(this);

        mItemAmountDialog.setButtonText(getResources().getString(R.string.ToDeprecated));

        mItemAmountDialog.show();
    }

    /**
     * Amount dialog callback: adds the product with the chosen amount, subject to the same shift
     * and order checks as a tap.
     */
    public void itemAmountDialogAddItem(Model selectedItem, double amount) {
        addVariantToOrder((Items) selectedItem, amount);
    }

    /**
     * Weighed products use the same amount dialog as barcode hits, so the weight is entered as the
     * row amount.
     */
    private void scaleDialog(Items weighInCart) {

        ItemAmountDialog mItemAmountDialog = new ItemAmountDialog(getActivity(),
                weighInCart, null);
        mItemAmountDialog.setOnEventListner(this);

        mItemAmountDialog.setButtonText(getResources().getString(R.string.ToDeprecated));

        mItemAmountDialog.show();
    }

    /**
     * String.format uses the default locale, so 85.15 appears as "85,15" under a comma-decimal
     * locale. Phones show only the number; tablets add the Total label and the base currency
     * symbol.
     */
    public void recountTotalPrice() {
        if (getResources().getBoolean(R.bool.is_phone)) {
            gotopayTablet.setText(String.format("%.2f", getTotal()));
        } else {
            gotopayTablet.setText(getActivity().getResources().getString(R.string.Total) + " " + String.format("%.2f", getTotal()) + " " + base.getBasedCurrency().getCurrency_symbol());
        }
    }

    /**
     * Returns 0.0 without an order. Otherwise it takes the rounded or plain order cost and
     * subtracts every coupon linked to the order. For example, a cost of 100.40 with coupons of
     * 10.00 and 5.25 gives 85.15, or 85 when rounding is on.
     */
    public double getTotal() {

        if (order == null) return 0.0;
        double cost = base.iscPref_rounded_price() ? order.getRoundedCost().doubleValue() : order.getCostTotal();
        Double discountTotal = 0.0;
        List<Coupons> coupons = new Select()
                .from(Coupons.class)
                .where("orders = ?", order.getId())
                .execute();

        for (Coupons coupon : coupons) {
            discountTotal = discountTotal + coupon.getAmount();
        }


        double total = cost - discountTotal;
        if (base.iscPref_rounded_price()) {
            total = Math.round(total);
        }
        return total;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.setBarcode:
                handWriteBarcode();
                return true;
            case R.id.setBarcodeFromCamera:
                loadBarcodeFromCamera();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * A null parse result means the intent was not a scan result. Null contents mean the user
     * cancelled. Otherwise the code goes through getProductByScanner, and any NullPointerException
     * there is only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i("onActivityResult", "fragment");
        //retrieve scan result
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            //we have a result
            if (scanningResult.getContents() == null) {
                Log.i("MainActivity", "Cancelled from fragment");
            } else {
                try {
                    getProductByScanner(scanningResult.getContents());
                } catch (NullPointerException e) {
                    Log.i("barcode", "error on getProductByScanner" + e);
                }
            }
        }
    }

    /**
     * Only shows the AddItemToBackoffice toast; the code itself is not stored anywhere.
     */
    public void askNewVariant(String code) {
        View contextView = rootView.findViewById(R.id.snackbarPosition);

        final String messageForUser = getActivity().getResources().getString(R.string.AddItemToBackoffice);
        Toast.makeText( getActivity(),  messageForUser, Toast.LENGTH_SHORT ).show();
    }


    /**
     * Returns false only when no item with inventory = true has the fixed barcode, and only that
     * case makes the scanner path show a toast. Codes too short for the 2-character prefix throw
     * inside the try block and still return true.
     */
    public boolean barcodeCheck(String barcode) {
        try {
            // Normalised by Utils.fixBarcode before the prefix test and before the database
            // lookup.
            String correctBarcode = Utils.fixBarcode(barcode);

            String prefix = correctBarcode.substring(0, 2).toLowerCase();
            Employees empl;
            switch (prefix) {
                // Codes starting with "sl" in any letter case are accepted and do nothing.
                case "sl":
                    break;
                // An "se" code is an employee card. The PIN is read from index 3 onward, so
                // "se:1234" looks up PIN 1234. An open order is closed before the activity
                // switches to the found employee.
                case "se":
                    empl = new Select()
                            .from(Employees.class)
                            .where("pin=?", Integer.valueOf(correctBarcode.substring(3)))
                            .executeSingle();
                    if (empl != null) {
                        if (order != null) closeOrder();
                        ((MainBackofficeActivity) getActivity()).updateEmployee(empl);
                        Toast.makeText(getActivity(), empl.getFirstname() + " " + empl.getSurname() + " přihlášen.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:

                    // Only items whose inventory flag is true can be found by barcode.
                    Items item = (Items) new Select()
                            .from(Items.class)
                            .where("barcode = ?", correctBarcode.toString())
                            .where("inventory = ?", true)
                            .executeSingle();
                    // A found item opens the amount dialog. If an item is found but the code is
                    // empty, the method falls through and returns true with no dialog.
                    if (!correctBarcode.toString().isEmpty() && item != null) {
                        openDialogOfNumberOfItem(item);
                    } else if (item == null) {
                        return false;
                    }
            }
        } catch (StringIndexOutOfBoundsException e) {

        } catch (NumberFormatException e) {
        }
        return true;
    }

    /**
     * With no order it only resets the screen. An order in Base.STATUS_CREATE is left untouched.
     * An order flagged for backoffice sync (set by handlerGoToPay) is flattened and sent. Success
     * is reported through the Base listener callbacks, which clear the order.
     */
    public void closeOrder() {
        if (order == null) {
            resetData();
            return;
        }

        if (order.getStatus() == Base.STATUS_CREATE) return;
        if (order.getNeed_send_to_bo()) {
            pDialog.show(getResources().getString(R.string.PleaseWait));
            // The order is flattened before syncing, and the loading dialog stays up until a
            // callback or an error dismisses it.
            this.base.flattenOrder(order, false);
            try {
                this.order.syncWithBackoffice(getActivity().getApplication(), this.base);
            } catch (OrderException e) {
                // OrderException closes the loader and explains that the order needs items; the
                // order stays open for more input.
                pDialog.dismiss();
                showNotItemsInOrder();
            } catch (BackofficeException e) {
                new MaterialDialog.Builder(getActivity())
                        .title(getActivity().getResources().getString(R.string.CashdeskIsInOfflineRezim))
                        .content(getActivity().getResources().getString(R.string.DepositSentBeLaterAuto))
                        .positiveText(getActivity().getResources().getString(R.string.IUnderstand))
                        .show();
                // When the backoffice cannot be reached, the user is told it will be sent later,
                // and the order is finished locally so the screen resets anyway.
                FinishOrder(order);
                e.printStackTrace();
            }
            // Collapses the search field set up in onCreateOptionsMenu.
            if (!searchView.isIconified()) searchView.setIconified(true);
        }
    }

    private void showNotItemsInOrder() {
        new MaterialDialog.Builder(getActivity())
                .title(getActivity().getResources().getString(R.string.OrderNeedItems))
                .content(getActivity().getResources().getString(R.string.IfYouNeedOrderPressCancel))
                .canceledOnTouchOutside(false)
                .positiveText(getActivity().getResources().getString(R.string.IUnderstand))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Puts the screen back to its no-order state. Phones just switch back to the empty view;
     * tablets also clear the cart list, which makes getTotal return 0.0 because order is null, and
     * refresh the swipe counts. A NullPointerException during that refresh is only logged.
     */
    private void resetData() {
        gotopayTablet.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_primary));
        gotopayTablet.setEnabled(false);
        btn_clear_tablet.setEnabled(false);

        gotopayTablet.setText("0,00");
        if (getResources().getBoolean(R.bool.is_phone)) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cashdesk_order_list).setVisibility(View.GONE);
        } else {
            dataItemsInInvoice.clear();

            recountTotalPrice();

            try {
                invoiceListview.setVisibility(View.GONE);
                invoiceListEmptyview.setVisibility(View.VISIBLE);
                touchListener.closeVisibleBG(null);
                invoiceListAdapter.setData(dataItemsInInvoice);
                invoiceListAdapter.notifyDataSetChanged();
                touchListener.setUnSwipeableRows(dataItemsInInvoice.size());
                touchListener.setUnClickableRows(dataItemsInInvoice.size());
            } catch (NullPointerException e) {
                Log.i("", e.toString());
            }
        }
    }

    @Override
    public void toggleTakeaway(ItemsInOrder item) {

    }

    /**
     * Base callback after an order is finished: drops the order so the next add opens a fresh one,
     * updates the activity's pending-EET state, resets the screen and logs the employee out if
     * that preference is on.
     */
    @Override
    public void FinishOrder(Object order) {
        this.order = null;
        pDialog.dismiss();
        ((MainBackofficeActivity) getActivity()).updateNotSendEET();
        resetData();

        if (base.iscPref_logout_after_close_order()) changeEmployye();
    }

    @Override
    public void FinishEET(Orders order) {

    }

    /**
     * Same cleanup as FinishOrder, without updating the EET state.
     */
    @Override
    public void FinishTransaction(Object obj) {
        order = null;
        resetData();
        pDialog.dismiss();

        if (base.iscPref_logout_after_close_order()) changeEmployye();
    }

    /**
     * Shows messages from Base as toasts; a NullPointerException while showing one is swallowed.
     */
    @Override
    public void SendMessage(String message) {
        try {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {

        }
    }

    @Override
    public void OrderPrinted(Orders order, int num_of_copies, String type_of_print) {
        pDialog.dismiss();
    }

    /**
     * Base callback that returns the library to its root and forgets the drill-down target.
     */
    @Override
    public void ReorderItem() {
        fillItemsBox(null);
        setNewData();
        dropButton = null;


    }

    /**
     * Never consumes key events.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public void TransactionNotSend(Object order, String back_link) {
        pDialog.dismiss();
    }

    @Override
    public void BarcodeCheck(String StringBarcode) {

    }

    @Override
    public void UpdateCustomer(Customers customer) {

    }

    @Override
    public void UpdateOrder(Orders order) {

    }

    @Override
    public void CancalInvoice(boolean open) {

    }
    private Buttons dropButton = null;
    /**
     * Target of the open-shift flow; CheckBeforeAddDataToCart assigns it and openFragment
     * navigates to it.
     */
    private ShiftsFragment finalFragment;
    private HardwareFragment hardwareFragment;
    private boolean newCalcValue = true;

    /**
     * Warehouse status for this screen, set from the "type" argument in onCreateView. Null means
     * the stock overview, where openOrder refuses to open a document and nothing can be added.
     */
    private Integer STATUS_WAREHOUSE = null;
}
