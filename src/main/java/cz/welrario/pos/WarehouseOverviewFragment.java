/*
 * Runs a warehouse screen for one document type taken from the "type" argument: stocking (13),
 * inventory (14), write-off (31), or a read-only stock overview (30). Elements are picked from a
 * category and product grid (a RecyclerView with tabs on phones, a category ListView and GridView
 * on tablets), by search or by barcode. Each pick is saved as a DepositElement row of the open
 * Deposit, and initViewIII reloads those rows into dataItemsInInvoice for the list adapter. The go
 * button finishes the document, adjusts stock and calls closeOrder; the Base callbacks then clear
 * the deposit and rebuild the screen. btnkeeper is filled by fillItemsBox and shown by
 * setDataAdapter or setNewData, and initView must run before setDataAdapter because it sets
 * fabBack and the tablet views.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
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
import cz.welrario.pos.adapter.DepositListRecyclerView;
import cz.welrario.pos.adapter.GridAutofitLayoutManager;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.PaymentOptionsAdapter;
import cz.welrario.pos.adapter.RecyclerTouchListener;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.elements.models.DepositElement;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.elements.models.ElementButton;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.OrderException;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.object.ButtonsKeeper;
import cz.welrario.pos.utils.Utils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WarehouseOverviewFragment extends Fragment implements  ItemAmountDialog.ItemAmountDialogInterface, GridViewAdapterItems.PhoneItemsListInterface, DepositListRecyclerView.CashdeskFragment, Base.BaseInterface {
    /**
     * The static fields are shared by every instance of this fragment and outlive it; rootView and
     * the view references are reassigned on each onCreateView and initView.
     */
    static final Handler handler = new Handler();
    //MENU
    static SearchView searchView;
    /**
     * True while the product grid shows a category, search results or barcode matches instead of
     * the top level; setDataAdapter picks the back button icon from it.
     */
    static boolean subcategory = false;
    /**
     * Tablet-only category list, found in initView.
     */
    static ListView categoryItems;
    static GridViewAdapterItems gridviewAdapterItems;
    static CashdeskGridViewAdapterItems gridviewAdapterCategories;
    static ButtonsTabletAdapter tableGridviewAdapterItems;
    static GridView gridviewItems;
    /**
     * Found in onCreateView, which assigns it twice to the same view.
     */
    static RecyclerView invoiceListview;
    static RecyclerView gridviewItemsMobile;
    static Menu menu;
    static TimerTask mTimerTask;
    /**
     * Cloud id of the tablet category last tapped, or 0. Tapping the same category again sets it
     * back to 0.
     */
    static long activeCat = 0;
    /**
     * Tablet category buttons, rebuilt from base.getElementCategories() on each onResume.
     */
    static ArrayList<ButtonsKeeper> tabs = new ArrayList<>();
    static ArrayList<TableCategories> tableCategories = new ArrayList<>();
    static ArrayList<String> tableCategoriesString = new ArrayList<>();
    static Button btn_ean_tablet;
    static TextView customer_tablet;
    static ArrayList<PaymentOptions> paymentOptionses = new ArrayList<>();
    static JSONParser jParser;
    /**
     * Incremented on each non-null initProductToOrder call.
     */
    static int idItem = 0;
    static double orderDiscountAmount = 0;
    static String orderDiscountReason = "";
    /**
     * Order-level discount state kept with the other static fields.
     */
    static boolean orderDiscountInPercentage = true;
    static View rootView = null;
    static String barcode = "";
    static Timer t = new Timer();
    private static ItemsInOrder cashdesk_calc_vio = null;
    private static ItemsInOrder cashdesk_optional_vio = null;
    private static RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private static RecyclerView mRecyclerView;
    private static RecyclerView.Adapter mAdapter;
    private static RecyclerView.Adapter mWrappedAdapter;
    private static RecyclerView.LayoutManager mLayoutManager;
    static DepositListRecyclerView invoiceListAdapter ;
    static {
        // The static initializer creates one shared parser when the class loads.
        jParser = new JSONParser();
    }
    PaymentOptionsAdapter paymentOptionsAdapter;
    TabLayout tabLayout;
    protected Button gotopayTablet, btn_clear_tablet;
    protected RecyclerTouchListener touchListener;
    protected RecyclerView.LayoutManager mInvoiceLayoutManager;
    public ImageLoader imageLoader;
    public LoadingDialog pDialog;
    /**
     * Tags of the phone tabs, read back in the tab listener. Tab 1 is added only when a document
     * type is set.
     */
    final private int TAB_CASHDESK_LIBRARY = 0;
    final private int TAB_CASHDESK_ORDER = 1;
    TextView activeTab = null;
    /**
     * Widths in dp. onCreateView overwrites all three from preferences, and initView subtracts the
     * order and category widths from the display width to size the product grid.
     */
    int INT_MIN_ORDER_LAYOUT_WIDTH = 290;
    int INT_CATEGORY_LAYOUT_WIDTH = 105;
    /**
     * Also chooses the layouts: 0 gives a one-column list on phones, while 126 or 157 pick the
     * extra small or small tablet layouts and any other value the large one.
     */
    int INT_PRODUCT_LAYOUT_WIDTH = 210;
    long timeInMillisecondsWNR = 0L;
    long timeSwapBuffWNR = 0L;
    long updatedTimeWNR = 0L;
    /**
     * typeOfLayout holds the raw "type" argument from which onCreateView derives STATUS_WAREHOUSE.
     */
    private int typeOfLayout, cashdesk_calc_type;
    private Base base;
    private String bufferPrice;
    private String bufferMultiple;
    private String bufferDiscount;
    /**
     * The open warehouse document. It stays null until CheckBeforeAddDataToCart calls openOrder,
     * and FinishOrder and FinishTransaction set it back to null.
     */
    private Deposit deposit = null;
    /**
     * Buttons shown by the product grid. The adapters receive this same list, so it is cleared and
     * refilled in place and never replaced.
     */
    private ArrayList<ButtonsKeeper> btnkeeper = new ArrayList<>();
    private boolean salesLayout = true, printTransactions, emailTransactions;
    /**
     * The row being edited in the dialog from editAVariantInCart; the minus button and
     * setNoteOfItem act on it.
     */
    private DepositElement itemCurrentlyEditable = null;
    private int[] positions;
    private SharedPreferences prefs;
    private int width_of_display = 0;
    private int height_of_display = 0;
    private float button_keeper_size = 0;
    private int num_of_buttons_in_row = 0;
    private TextView itemInCartAddNote;
    private EditText itemInCartAmount;
    private TextView itemInCartAddDiscount;
    /**
     * Deposit type written to the document, or null in overview mode. When it is null, openOrder
     * refuses to open a deposit, so nothing can be added.
     */
    private Integer STATUS_WAREHOUSE = null;
    private FloatingActionButton fabBack = null;
    /**
     * Rows shown in the order list. The adapter holds this list, and initViewIII clears and
     * refills it from the database.
     */
    protected  ArrayList<DepositElement> dataItemsInInvoice = new ArrayList<>();
    protected Button   btn_reason;

    protected ArrayList<Element> elements = new ArrayList<>();

    /**
     * Note copied into each newly added row; HandlerReason also writes it to all rows of the open
     * deposit.
     */
    protected String reason = "";
    protected TextView invoiceListEmptyview;
    /**
     * Opens the typed-barcode dialog. Only the phone layout binds it, to the EAN button.
     */
    View.OnClickListener handlerEANCode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handWriteBarcode();
        }
    };
    /**
     * Lowers the edited row by one, saves it, reloads the list and puts the new amount in the
     * dialog field. No lower bound is applied, so 1 becomes 0 and then -1.
     */
    View.OnClickListener itemMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            itemCurrentlyEditable.setAmount(itemCurrentlyEditable.getAmount() - 1);
            itemCurrentlyEditable.save();
            initViewIII();
            itemInCartAmount.setText(String.valueOf(itemCurrentlyEditable.getAmount()));
        }
    };
    /**
     * Bound to the cancel button; empties the open deposit after confirmation.
     */
    View.OnClickListener HandlerClear = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelOrder();
        }
    };
    /**
     * Asks for the reason, prefilled with the current one. The input becomes the note for later
     * rows, and with an open deposit it overwrites the note of every existing row, including notes
     * set through setNoteOfItem.
     */
    View.OnClickListener HandlerReason = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.Reason)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .neutralText(getActivity().getResources().getString(R.string.Back))
                    .input(reason, "", new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                           reason = input.toString();
                           if (deposit != null) {
                               // A single update statement sets the note column on all rows whose
                               // deposit is the open one.
                               new Update(DepositElement.class).set("note =?", reason).where("deposit = ?", deposit.getId()).execute();
                           }
                           // initViewIII runs even without a deposit and may open one through
                           // CheckBeforeAddDataToCart.
                           initViewIII();
                        }
                    }).show();

        }
    };
    /**
     * Finishes the document. It stamps the type, the send flag, status 1 and the change time,
     * applies each row to the element stock, then hands the deposit to closeOrder. With no open
     * deposit a click does nothing.
     */
    View.OnClickListener handlerGoToPay = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (deposit != null) {
                deposit.setDepositType(STATUS_WAREHOUSE);
                Calendar calendar = Calendar.getInstance();
                deposit.setNeedSendToBo(true);
                // Status 1 takes the deposit out of what openOrder reuses, because openOrder looks
                // only for status 0, so the next pick opens a new deposit.
                deposit.setStatus(1);
                deposit.setDateOfLastChanged(calendar.getTimeInMillis());
                deposit.save();
                dataItemsInInvoice.clear();
                for(DepositElement de: new Select().from(DepositElement.class).where("deposit = ?", deposit.getId()).<DepositElement>execute()){
                    // The element is reloaded by id so the quantity change starts from the stored
                    // value, not from the copy held by the row.
                    Element element = new Select().from(Element.class).where("id = ?", de.getElement().getId()).executeSingle();
                    // Stocking (13) raises each element's stock by the row amount and a write-off
                    // (Base.STATUS_WAREHOUSE_DEPRECATION, 10) lowers it; an inventory (14) leaves
                    // the quantity to the backoffice. The element is saved either way. Two rows for
                    // the same element are applied one after another, e.g. 5 and 3 on stock 10
                    // under type 13 give 18.
                    switch (STATUS_WAREHOUSE){
                        case 13:
                            element.setQuantity(element.getQuantity() + de.getAmount());
                            break;
                        case 10:
                            element.setQuantity(element.getQuantity() - de.getAmount());
                            break;
                    }
                    element.save();
                }
                // closeOrder syncs only when the status is not base.STATUS_CREATE and the send
                // flag is set, and the send flag was set just above.
                closeOrder();

                // Re-enabled here because the sync path can lead to resetData, which disables it.
                gotopayTablet.setEnabled(true);
            }
        }
    };

    public WarehouseOverviewFragment() {
    }

    /**
     * ***************************************************
     * Menu
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items the activity added, then inflates the search menu. Phones start with
        // the search view collapsed to an icon and tablets with it expanded.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.clearFocus();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        if (getResources().getBoolean(R.bool.is_phone)) {
            searchView.setIconifiedByDefault(true);
        } else {
            searchView.setIconifiedByDefault(false);
        }

        // Non-empty text is decomposed with NFD and every non-ASCII character is removed, so "čaj"
        // becomes "caj". The result is matched with LIKE "%caj%" against the ascii column of
        // Element, and the matches replace btnkeeper. Empty text returns the grid to the top
        // level.
        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                List<ElementButton> filter;
                if (newText.length() > 0) {
                    newText = Normalizer.normalize(newText, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");

                    filter = new ArrayList<ElementButton>();
                    List<Element> elementList;
                    if (newText != null) {
                        elementList = new Select().from(Element.class).where("ascii LIKE ?", "%" + newText + "%").execute();
                    } else {
                        elementList = new Select().from(Element.class).execute();
                    }

                    // With no match, filter stays the empty list created above, so btnkeeper ends
                    // empty and the grid shows nothing.
                    if (elementList.size() > 0) {
                        filter = new ArrayList<ElementButton>();
                        for (Element item : elementList) {
                            ElementButton elementButton = new ElementButton();
                            elementButton.setCloud_id(item.getCloudId());
                            elementButton.setColor(item.getColor());
                            elementButton.setName(item.getName());
                            elementButton.setElement(item);
                            filter.add(elementButton);
                        }
                    }
                    btnkeeper.clear();
                    for (ElementButton button : filter) {
                        btnkeeper.add(new ButtonsKeeper(button.getCloud_id(), button.getName(), button.getAscii(), button.getTab(), button.getElement(), button.getColor(), button.isimage(), button.getImage(), button.getOrdinal_number()));
                    }
                    // Marks the results as a sub-level, so the back button offers a way back to
                    // the top level.
                    subcategory = true;
                    setDataAdapter();

                    if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
                        // The adapter's own filter is also applied to the new list with the same
                        // normalized text.
                        gridviewAdapterItems.getFilter().filter(newText);
                    } else {
                        tableGridviewAdapterItems.getFilter().filter(newText);
                    }

                } else {
                    subcategory = false;
                    fillItemsBox(null);
                    // A NullPointerException from setDataAdapter, for example before initView has
                    // set fabBack, is ignored here.
                    try {
                        setDataAdapter();
                    } catch (NullPointerException e) {
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering already happened as the text changed, so submitting only hides the
                // keyboard.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }
        };
        searchView.setOnQueryTextListener(textChangeListener);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * ***************************************************
     * Lifecycle methods
     */

    @Override
    public void onStart() {
        super.onStart();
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

    @Override
    public void onResume() {
        // On tablets the category list is rebuilt first, because setDataAdapter binds it. The grid
        // then returns to the top level, and initViewIII opens or reuses a status 0 deposit for
        // the current type.
        super.onResume();

        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
        } else {
            WarehouseOverviewFragment.tabs.clear();
            for (Tabs item : base.getElementCategories()) {
                WarehouseOverviewFragment.tabs.add(new ButtonsKeeper(item.getCloud_id(), item.getName(), null, item, null, item.getColor(), false, null, 0));
            }
        }

        subcategory = false;
        fillItemsBox(null);
        initView();
        setDataAdapter();
        initViewIII();
    }

    /**
     * ***************************************************
     * Interface methods
     */

    public void getProductByScanner(String text) {
        // barcodeCheck returns false only when a barcode finds no inventory item, and then the
        // user is told to add the item in the backoffice.
        if (!barcodeCheck(text)) {
            askNewVariant(text.toString());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning false leaves every key event to other handlers.
        return false;
    }

    /**
     * ***************************************************
     * init
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // onCreateView reads the document type, binds buttons and the order list, and on phones
        // builds the tabs. Product loading waits for onResume.
        rootView = inflater.inflate(R.layout.warehouse_fragment, container, false);
        setHasOptionsMenu(true);

        pDialog = new LoadingDialog(getContext());
        this.base = new Base(getActivity(), "WarehouseOverviewFragment");
        base.setOnExecuteListner(this);

        // getArguments() must be set. A missing "type" reads as 0, and like any value besides 13,
        // 14, 30 and 31 it matches no case below, leaving STATUS_WAREHOUSE null, as in overview
        // mode.
        typeOfLayout = getArguments().getInt("type");
        ((MainBackofficeActivity) getActivity()).getSupportActionBar().show();
        switch (typeOfLayout){
            case 13:
                ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.Naskladneni));
                STATUS_WAREHOUSE = 13;
                break;
            case 14:
                ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.Inventura));
                STATUS_WAREHOUSE = 14;
                break;
            case 31:
                ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.Odpis));
                STATUS_WAREHOUSE = Base.STATUS_WAREHOUSE_DEPRECATION;
                break;
            case 30:
                ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.SkladoveZasoby));
                STATUS_WAREHOUSE = null;
                break;
        }

        gotopayTablet = (Button) rootView.findViewById(R.id.gotopay);
        btn_clear_tablet = (Button) rootView.findViewById(R.id.cashdesk_cancel);
        btn_reason = (Button) rootView.findViewById(R.id.cashdesk_name);

        // Both buttons start disabled; openOrder enables them once a deposit exists.
        gotopayTablet.setEnabled(false);
        btn_clear_tablet.setEnabled(false);

        gotopayTablet.setOnClickListener(handlerGoToPay);
        btn_reason.setOnClickListener(HandlerReason);

        if (getResources().getBoolean(R.bool.is_phone)) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cashdesk_order_list).setVisibility(View.GONE);
            btn_ean_tablet = (Button) rootView.findViewById(R.id.cashdesk_ean);
            btn_ean_tablet.setOnClickListener(handlerEANCode);
            tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);

        }


        imageLoader = new ImageLoader(getActivity());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // The category width defaults to 210 here, not to the field's 105.
        INT_CATEGORY_LAYOUT_WIDTH = prefs.getInt("pref_width_category", 210);
        INT_MIN_ORDER_LAYOUT_WIDTH = prefs.getInt("pref_min_width_order", INT_MIN_ORDER_LAYOUT_WIDTH);
        // A stored product width that is not an int throws ClassCastException and keeps the
        // current value.
        try {
            INT_PRODUCT_LAYOUT_WIDTH = prefs.getInt("pref_width_product", 126);
        } catch (ClassCastException e) {
        }

        if (getResources().getBoolean(R.bool.is_phone)) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cashdesk_order_list).setVisibility(View.GONE);
            tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
            tabLayout.addTab(tabLayout
                    .newTab()
                    .setTag(TAB_CASHDESK_LIBRARY)
                    .setText(getResources().getString(R.string.Library)));
            // Overview mode gets no order tab, because it never has a deposit to show.
            if(STATUS_WAREHOUSE != null){
                tabLayout.addTab(tabLayout
                        .newTab()
                        .setTag(TAB_CASHDESK_ORDER)
                        .setText(getResources().getString(R.string.DetailOfOrder)));
            }
            tabLayout.setTabTextColors(
                    getActivity().getResources().getColor(R.color.primary_text),
                    getActivity().getResources().getColor(R.color.primary_text));
            tabLayout.setSelectedTabIndicatorColor(getActivity().getResources().getColor(R.color.accent));

            btn_ean_tablet = (Button) rootView.findViewById(R.id.cashdesk_ean);
            btn_ean_tablet.setOnClickListener(handlerEANCode);

            tabLayout.setTabTextColors(
                    getActivity().getResources().getColor(R.color.primary_text),
                    getActivity().getResources().getColor(R.color.primary_text));

            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                    // The tag is read back through its String form. Showing the chosen view after
                    // hiding the order wrapper leaves only one of the two visible.
                    switch (Integer.parseInt(String.valueOf(tab.getTag()))) {
                        case TAB_CASHDESK_LIBRARY:
                            rootView.findViewById(R.id.itemsLayout).setVisibility(View.VISIBLE);
                            break;
                        case TAB_CASHDESK_ORDER:
                            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.VISIBLE);
                            break;
                        default:

                            break;
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);

                    // This switch uses the tab position rather than the tag; the two agree because
                    // the tabs were added in tag order 0 and 1.
                    switch (tab.getPosition()) {
                        case TAB_CASHDESK_LIBRARY:
                            rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                            break;
                        case TAB_CASHDESK_ORDER:
                            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                            break;
                        default:

                            break;
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                    switch (tab.getPosition()) {
                        case TAB_CASHDESK_LIBRARY:
                            break;
                        case TAB_CASHDESK_ORDER:
                            break;
                        default:
                            break;
                    }
                }
            });

        }


        invoiceListview = (RecyclerView) rootView.findViewById(R.id.listView1);

        btn_clear_tablet.setOnClickListener(HandlerClear);

        imageLoader = new ImageLoader(getActivity());

        INT_CATEGORY_LAYOUT_WIDTH = prefs.getInt("pref_width_category", 210);
        INT_MIN_ORDER_LAYOUT_WIDTH = prefs.getInt("pref_min_width_order", INT_MIN_ORDER_LAYOUT_WIDTH);
        try {
            INT_PRODUCT_LAYOUT_WIDTH = prefs.getInt("pref_width_product", 126);
        } catch (ClassCastException e) {
        }

        // On phones the library tab is selected first. In overview mode the tab bar and go button
        // are hidden, and the EAN button's weight is raised to 2.
        if (getResources().getBoolean(R.bool.is_phone)) {
            rootView.findViewById(R.id.itemsLayout).setVisibility(View.VISIBLE);
            tabLayout.getTabAt(0).select();

            if(STATUS_WAREHOUSE == null){
                if (getResources().getBoolean(R.bool.is_phone)) {
                    tabLayout.setVisibility(View.GONE);
                }
                gotopayTablet.setVisibility(View.GONE);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btn_ean_tablet.getLayoutParams();
                lp.weight = 2f;
                btn_ean_tablet.setLayoutParams(lp);
            }
        }

        invoiceListview = (RecyclerView) rootView.findViewById(R.id.listView1);

        // use a linear layout manager
        mInvoiceLayoutManager = new LinearLayoutManager(getActivity());
        invoiceListview.setLayoutManager(mInvoiceLayoutManager);

        // The adapter is built around dataItemsInInvoice, so initViewIII can refill that list and
        // pass it back through setData.
        invoiceListAdapter = new DepositListRecyclerView(getActivity(), dataItemsInInvoice, base.getCurrencyMode());
        invoiceListAdapter.notifyDataSetChanged();
        invoiceListview.setAdapter(invoiceListAdapter);
        invoiceListAdapter.setOnItemClickListner(this);

        // Row taps have no effect; a swipe on a row reveals the delete view, and tapping it
        // removes that row from the deposit. initViewIII passes the current row count to
        // setUnSwipeableRows and setUnClickableRows after every reload.
        touchListener = new RecyclerTouchListener(getActivity(), invoiceListview);
        touchListener.setClickable(new RecyclerTouchListener.OnRowClickListener() {
            @Override
            public void onRowClicked(int position) {
            }

            @Override
            public void onIndependentViewClicked(int independentViewID, int position) {
            }
        })
                .setSwipeOptionViews(R.id.delete)
                .setUnSwipeableRows(dataItemsInInvoice.size())

                .setSwipeable(R.id.iiiWrapper, R.id.swipe, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
                    @Override
                    public void onSwipeOptionClicked(int viewID, int position) {
                        switch (viewID) {
                            case R.id.delete:
                                deleteInvoiceItem(position);
                                break;
                        }
                    }
                });

        invoiceListview.addOnItemTouchListener(touchListener);

        invoiceListEmptyview = (TextView) rootView.findViewById(R.id.empty_view);

        // The empty view is shown until initViewIII finds rows.
        invoiceListview.setVisibility(View.GONE);
        invoiceListEmptyview.setVisibility(View.VISIBLE);

        return rootView;
    }

    /**
     * Switches the activity to its logout-employee screen; FinishOrder calls it when the matching
     * preference is on.
     */
    private void changeEmployye() {
        ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_LOGOUT_EMPLOYEE());
    }

    private void handWriteBarcode() {
        // The typed code goes to barcodeCheck, and its false result is ignored here, so unlike a
        // scan an unknown typed code shows no notice. The neutral button starts a camera scan
        // instead.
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

    private void loadBarcodeFromCamera() {
        // The scanner is started from the activity; onActivityResult below reads its result with
        // IntentIntegrator.parseActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.initiateScan();
    }

    public void setNoteOfItem(final DepositElement getItem) {
        new MaterialDialog.Builder(getActivity())
                .title(getItem.getElement().getName())
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getActivity().getResources().getString(R.string.Note), getItem.getNote(),
                        new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                // The row is loaded again by id so the note is written onto the
                                // stored row. The label refresh afterwards needs
                                // itemInCartAddNote, which is set only once editAVariantInCart has
                                // opened its dialog.
                                DepositElement depositElement = DepositElement.load(DepositElement.class, getItem.getId());
                                depositElement.setNote(input.toString());
                                depositElement.save();
                                initViewIII();
                                initItemCurrentlyEdited();
                            }
                        }).show();
    }

    @Override
    public void editAVariantInCart(final DepositElement item) {
        // The dialog edits a row in place: every change to the amount field, minus or plus is
        // saved at once and the order list is reloaded. The minus button acts on
        // itemCurrentlyEditable and plus on item, both set to the same row here.
        itemCurrentlyEditable = item;

        final MaterialDialog amountDialog = new MaterialDialog.Builder(getActivity())
                .title(item.getElement().getName())
                .neutralText(getResources().getString(R.string.EditItem))
                .customView(R.layout.dialog_item_in_deprecated, false)
                .build();

        View view = amountDialog.getCustomView();
        itemInCartAmount = (EditText) view.findViewById(R.id.itemInCartAmount);
        final Button itemInCartMinus = (Button) view.findViewById(R.id.itemInCartMinus);
        final Button itemInCartPlus = (Button) view.findViewById(R.id.itemInCartPlus);

        itemInCartAddNote = (TextView) view.findViewById(R.id.itemInCartAddNote);

        initItemCurrentlyEdited();

        itemInCartAmount.setText(String.valueOf(item.getAmount()));
        itemInCartAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field empties it and shows the old amount as a hint. The empty text
                // fails to parse in afterTextChanged, so the stored amount is unchanged.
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
                    // Text is parsed with Double.valueOf, so "2.5" is saved while "2,5" throws and
                    // is ignored. Text set by the plus and minus buttons also passes through here
                    // and saves the same value again.
                    double amount = Double.valueOf(s.toString());
                    item.setAmount(amount);
                    item.save();
                    initViewIII();


                } catch (NumberFormatException nfe) {
                }
            }
        });


        itemInCartAddNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNoteOfItem(itemCurrentlyEditable);
            }
        });

        itemInCartMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemCurrentlyEditable.setAmount(itemCurrentlyEditable.getAmount() - 1);
                itemCurrentlyEditable.save();

                initViewIII();
                itemInCartAmount.setText(String.valueOf(itemCurrentlyEditable.getAmount()));


            }
        });

        itemInCartPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setAmount(item.getAmount() + 1);
                item.save();

                initViewIII();
                itemInCartAmount.setText(String.valueOf(item.getAmount()));
            }
        });


        // The keyboard stays hidden when the dialog opens; the user brings it up by tapping the
        // amount field.
        amountDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        amountDialog.show();
    }

    @Override
    public void itemAdd(DepositElement item) {
        // Adds one to the row's amount and reloads the list. itemRemove mirrors it without a lower
        // bound.
        item.setAmount(item.getAmount() + 1);
        item.save();
        initViewIII();
    }

    @Override
    public void itemRemove(DepositElement item) {
        item.setAmount(item.getAmount() - 1);
        item.save();
        initViewIII();
    }


    @Override
    public void deleteInvoiceItem(int position) {
        // The row id is written into the where string and the deposit id is bound, so only a row
        // of the open deposit is deleted. This needs a non-null deposit.
        new Delete().from(DepositElement.class).where("id=" + invoiceListAdapter.getItemInOrder(position).getId() + " AND deposit = ?", deposit.getId()).execute();
        initViewIII();
    }

    private void initItemCurrentlyEdited() {
        // A non-empty note is shown in the dark color; otherwise an add-note prompt is shown in
        // the divider color.
        if (itemCurrentlyEditable.getNote() != null && !itemCurrentlyEditable.getNote().isEmpty()) {
            itemInCartAddNote.setText(itemCurrentlyEditable.getNote());
            itemInCartAddNote.setTextColor(getResources().getColor(R.color.dark));
        } else {
            itemInCartAddNote.setText(getResources().getString(R.string.AddNoteOnItem) + " >");
            itemInCartAddNote.setTextColor(getResources().getColor(R.color.divider));
        }


    }

    /**
     * Rebuilds btnkeeper in place. A Back entry has id 0 and neither tab nor item; setNewData
     * tests for it at index 0 to choose the left arrow, and reloadProductList treats a click on it
     * as a return to the top level.
     */
    public void fillItemsBox(ButtonsKeeper button) {
        btnkeeper.clear();
        if (MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone) == true) {
            // On phones, a button with no element opens its category: a Back entry, then that
            // category's elements. A null button, or one that is an element, gives the top level
            // of all categories followed by what base returns for a null category.
            if (button != null && button.getItem() == null) {
                btnkeeper.add(new ButtonsKeeper(0, getResources().getString(R.string.Back), null, null, null, "#009688", false, "", 0));
                for (ElementButton elementButton : base.getElementsByCategory(button.getTab())) {
                    btnkeeper.add(new ButtonsKeeper(elementButton.getCloud_id(), elementButton.getName(), elementButton.getAscii(), elementButton.getTab(), elementButton.getElement(), elementButton.getColor(), elementButton.isimage(), elementButton.getImage(), elementButton.getOrdinal_number()));
                }
            } else {
                for (Tabs tab : base.getElementCategories()) {
                    btnkeeper.add(new ButtonsKeeper(tab.getCloud_id(), tab.getName(), null, tab, null, tab.getColor(), tab.isimage(), tab.getImage(), tab.getOrdinal_number()));
                }
                for (ElementButton elementButton : base.getElementsByCategory(null)) {
                    btnkeeper.add(new ButtonsKeeper(elementButton.getCloud_id(), elementButton.getName(), elementButton.getAscii(), elementButton.getTab(), elementButton.getElement(), elementButton.getColor(), elementButton.isimage(), elementButton.getImage(), elementButton.getOrdinal_number()));
                }
            }
        } else {
            // Tablets list categories separately, so their top level holds only the elements
            // returned for a null category. A category button gives a Back entry and its elements.
            if (button == null || (button.getItem() == null && button.getTab() == null)) {

                for (ElementButton elementButton : base.getElementsByCategory(null)) {
                    btnkeeper.add(new ButtonsKeeper(elementButton.getCloud_id(), elementButton.getName(), elementButton.getAscii(), elementButton.getTab(), elementButton.getElement(), elementButton.getColor(), elementButton.isimage(), elementButton.getImage(), elementButton.getOrdinal_number()));
                }
                if(activeTab != null){
                    // The last tapped category label goes from bold italic back to bold.
                    activeTab.setTypeface(null, Typeface.BOLD);
                }
            } else {
                List<ElementButton> elements = base.getElementsByCategory(button.getTab());
                if (button != null) {
                    btnkeeper.add(new ButtonsKeeper(00, getResources().getString(R.string.Back), null, null, null, "#009688", false, "", 0));
                }
                for (ElementButton elementButton : elements) {
                    btnkeeper.add(new ButtonsKeeper(elementButton.getCloud_id(), elementButton.getName(), elementButton.getAscii(), elementButton.getTab(), elementButton.getElement(), elementButton.getColor(), elementButton.isimage(), elementButton.getImage(), elementButton.getOrdinal_number()));
                }
            }
        }
    }

    @Override
    public void OnItemClicked(boolean longClick, int position) {
        // A button carrying an element opens the amount or info dialog; any other button
        // navigates. Long clicks are handled the same way.
        if (btnkeeper.get(position).getItem() != null) {
            openDialogOfNumberOfItem(btnkeeper.get(position).getItem());
        } else {
            reloadProductList(btnkeeper.get(position));
        }
    }

    public void setDataAdapter() {
        // When base does not return to the library's top level after an add, the back button is
        // set up: a left arrow in a sub-level, an up arrow otherwise. It starts hidden, and a
        // click returns to the top level.
        if (base.isAllowReturnToHomepageOfLibraryByAddItem() == false) {
            if (subcategory) {
                fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_left_white_32dp));
            } else {
                fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_32dp));
            }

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


        // Phones get a new grid adapter over btnkeeper. A product width of 0 uses a vertical list
        // with the category row layout, and any other width an autofit grid of that width.
        if (MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone) == true) {
            GridAutofitLayoutManager gridLayoutManager = new GridAutofitLayoutManager(getActivity(), INT_PRODUCT_LAYOUT_WIDTH);
            // RecyclerView and its LayoutManager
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
                mRecyclerView.setLayoutManager(gridLayoutManager);
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.button_keeper_phone, base, INT_PRODUCT_LAYOUT_WIDTH);
            }
            mRecyclerView.setAdapter(gridviewAdapterItems);
            gridviewAdapterItems.setOnItemClickListner(this);

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // && binds before ||, so any downward scroll (dy > 0) hides the button, while
                    // an upward one hides it only when shown. It reappears when scrolling stops.
                    if (dy > 0 || dy < 0 && fabBack.isShown()) {
                        fabBack.hide(true);
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        fabBack.show(true);
                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });
        } else {
            rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
            int imageViewId = R.layout.grid_product_large;
            int imageViewListId = R.layout.grid_product_large_without_img;
            // The same width-to-layout choice is repeated in setNewData: 126 picks the extra small
            // layouts, 157 the small ones and anything else the large ones.
            switch (INT_PRODUCT_LAYOUT_WIDTH) {
                case 126:
                    imageViewId = R.layout.grid_product_extra_small;
                    imageViewListId = R.layout.grid_product_extra_small_without_img;
                    break;
                case 157:
                    imageViewId = R.layout.grid_product_small;
                    imageViewListId = R.layout.grid_product_small_without_img;
                    break;
            }


            gridviewAdapterCategories = new CashdeskGridViewAdapterItems(getActivity(), R.layout.grid_categories, tabs, base);
            gridviewAdapterCategories.notifyDataSetChanged();
            categoryItems.setAdapter(gridviewAdapterCategories);
            // This replaces the category listener set in initView, which runs before
            // setDataAdapter in onResume and resetData. Here activeCat toggles, but the tapped
            // category is always shown.
            categoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position,
                                        long id) {
                    rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
                    if(activeTab != null){
                        activeTab.setTypeface(null, Typeface.BOLD);
                    }
                    activeTab = (TextView) v.findViewById(R.id.category_name);
                    activeTab.setTypeface(null, Typeface.BOLD_ITALIC);
                    if (activeCat == (tabs.get(position)).getTab().getCloud_id()) {
                        activeCat = 0;
                    } else {
                        activeCat = (tabs.get(position)).getTab().getCloud_id();
                    }
                    reloadProductList((tabs.get(position)));
                }
            });
            tableGridviewAdapterItems = new ButtonsTabletAdapter(getActivity(), imageViewId, imageViewListId, btnkeeper, base);
            tableGridviewAdapterItems.notifyDataSetChanged();
            gridviewItems.setAdapter(tableGridviewAdapterItems);
            // Plain and long clicks on a product both go to OnItemClicked, replacing the grid
            // listener set in initView.
            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    OnItemClicked(false, position);
                }
            });
            gridviewItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    OnItemClicked(true, position);
                    return true;
                }
            });
        }
    }

    public void setNewData() {
        // A Back entry at index 0 means a sub-level, so the button gets the left arrow; otherwise
        // it gets the up arrow.
        if (btnkeeper.size() > 0 && btnkeeper.get(0).getId() == 0) {
            fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_left_white_32dp));
        } else {
            fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_32dp));
        }

        // Unlike setDataAdapter, this keeps the existing layout manager and listeners and only
        // binds a new adapter over btnkeeper.
        if (getActivity().getResources().getBoolean(R.bool.is_phone) == true) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            if (INT_PRODUCT_LAYOUT_WIDTH == 0) {
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.grid_category, base, INT_PRODUCT_LAYOUT_WIDTH);
            } else {
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.button_keeper_phone, base, INT_PRODUCT_LAYOUT_WIDTH);
            }
            mRecyclerView.swapAdapter(mAdapter, false);
            mRecyclerView.setAdapter(gridviewAdapterItems);
            gridviewAdapterItems.setOnItemClickListner(this);
        } else {
            int imageViewId = R.layout.grid_product_large;
            int imageViewListId = R.layout.grid_product_large_without_img;
            // Same layout choice by product width as in setDataAdapter.
            switch (INT_PRODUCT_LAYOUT_WIDTH) {
                case 126:
                    imageViewId = R.layout.grid_product_extra_small;
                    imageViewListId = R.layout.grid_product_extra_small_without_img;
                    break;
                case 157:
                    imageViewId = R.layout.grid_product_small;
                    imageViewListId = R.layout.grid_product_small_without_img;
                    break;
            }
            tableGridviewAdapterItems = new ButtonsTabletAdapter(getActivity(), imageViewId, imageViewListId, btnkeeper, base);
            tableGridviewAdapterItems.notifyDataSetChanged();
            gridviewItems.setAdapter(tableGridviewAdapterItems);
            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    OnItemClicked(false, position);
                }
            });
            gridviewItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Log.d("Listener", "setOnItemLongClickListener");

                    OnItemClicked(true, position);

                    return true;
                }
            });
        }
    }

    public void reloadProductList(ButtonsKeeper clickedButton) {
        if (getActivity().getResources().getBoolean(R.bool.is_phone) == true) {
            // On phones a button without a category is either an element or the Back entry. A null
            // element is ignored by initProductToOrder, and the grid returns to the top level
            // after Back, or after an add when base allows it.
            if (clickedButton.getTab() == null) {
                initProductToOrder((Element) clickedButton.getItem(), 1);
                if (clickedButton.getItem() == null || base.isAllowReturnToHomepageOfLibraryByAddItem()) {
                    subcategory = false;
                    fillItemsBox(null);
                    setNewData();
                }
            } else {
                if (clickedButton.getItem() == null && clickedButton.getTab() == null) {
                    fillItemsBox(null);
                    setNewData();
                } else {
                    // An element is added directly with amount 1, with no amount dialog; a
                    // category button opens that category.
                    if (clickedButton.getItem() != null) {
                        initProductToOrder((Element) clickedButton.getItem(), 1);
                    } else {
                        fillItemsBox(clickedButton);
                        setNewData();
                    }
                }
            }
        } else {
            // On tablets an element is added with amount 1. Any other button goes to fillItemsBox,
            // where the Back entry, having neither tab nor item, gives the top level.
            if (clickedButton.getItem() != null) {
                initProductToOrder((Element) clickedButton.getItem(), 1);
            } else {
                fillItemsBox(clickedButton);
                setNewData();
            }

        }

    }

    public float dpFromPx(final float px) {
        // Converts pixels to dp by dividing by the screen density, e.g. 1920 px at density 2.0 is
        // 960 dp.
        return px / getActivity().getResources().getDisplayMetrics().density;
    }

    private void initView() {
        // The back button stays hidden until setDataAdapter shows it or a scroll stops.
        fabBack = (FloatingActionButton) rootView.findViewById(R.id.fabback);
        fabBack.setVisibility(View.GONE);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width_of_display = size.x;
        height_of_display = size.y;
        float scale = getContext().getResources().getDisplayMetrics().density;

        // The space left for product buttons in dp. For example, 1280 px at density 1 minus 290
        // and 210 leaves 780 dp.
        button_keeper_size = dpFromPx((float) width_of_display) - INT_MIN_ORDER_LAYOUT_WIDTH - INT_CATEGORY_LAYOUT_WIDTH;
        if(!getResources().getBoolean(R.bool.is_phone)){
            // On tablets a product width of 0 takes the whole space, giving one column.
            if(INT_PRODUCT_LAYOUT_WIDTH == 0){
                INT_PRODUCT_LAYOUT_WIDTH = (int) button_keeper_size;
            }
        }
        // With 780 dp and a product width of 126, floor(780 / 126) gives 6 columns. Only the
        // tablet branch uses this count.
        num_of_buttons_in_row = (int) Math.floor(button_keeper_size / INT_PRODUCT_LAYOUT_WIDTH);

        if (getResources().getBoolean(R.bool.is_phone)) {
            gridviewItemsMobile = (RecyclerView) rootView.findViewById(R.id.recycler_items_view);
        } else {
            categoryItems = (ListView) rootView.findViewById(R.id.categories);
            FrameLayout wrapper2 = (FrameLayout) rootView.findViewById(R.id.productsWrapper);
            FrameLayout wrapper = (FrameLayout) rootView.findViewById(R.id.left);
            gridviewItems = (GridView) rootView.findViewById(R.id.gridView1);
            gridviewItems.setNumColumns(num_of_buttons_in_row);
            // The widths are converted from dp to px with scale and rounded by adding 0.5 before
            // truncation. At scale 1.5, 6 × 126 = 756 dp becomes 1134 px, and the left wrapper's
            // 210 + 756 = 966 dp becomes 1449 px.
            wrapper2.setLayoutParams(new LinearLayout.LayoutParams((int) (scale * (INT_PRODUCT_LAYOUT_WIDTH * num_of_buttons_in_row) + 0.5f), LinearLayout.LayoutParams.MATCH_PARENT));
            wrapper.setLayoutParams(new LinearLayout.LayoutParams((int) (scale * (INT_CATEGORY_LAYOUT_WIDTH + (INT_PRODUCT_LAYOUT_WIDTH * num_of_buttons_in_row)) + 0.5f), LinearLayout.LayoutParams.MATCH_PARENT));
            categoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position,
                                        long id) {
                    subcategory = true;
                    // Tapping the active category again clears activeCat and shows the top level;
                    // any other category is shown and becomes active.
                    if (activeCat == (tabs.get(position)).getTab().getCloud_id()) {
                        activeCat = 0;

                        fillItemsBox(null);
                        setDataAdapter();
                    } else {
                        activeCat = (tabs.get(position)).getTab().getCloud_id();

                        fillItemsBox(tabs.get(position));
                        setDataAdapter();
                    }

                }
            });

            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // An element row is loaded by the button id and added with amount 1. A
                    // non-element row leaves a sub-level for the top level, or opens the category
                    // from the top level.
                    if (subcategory) {
                        if (btnkeeper.get(position).getItem() != null) {
                            initProductToOrder((Element) Element.load(Element.class, btnkeeper.get(position).getId()), 1);
                        } else {
                            subcategory = false;
                            fillItemsBox(null);
                            setDataAdapter();
                        }
                    } else {
                        if (btnkeeper.get(position).getItem() != null) {
                            initProductToOrder((Element) Element.load(Element.class, btnkeeper.get(position).getId()), 1);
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
     * *************************************************
     * Main data manipulation methods
     */

    public void openDialogOfNumberOfItem(final Object makeItem) {
        Element element = (Element) makeItem;
        // In overview mode the dialog only shows the element's cost, alert level, supplier,
        // warehouse, item code, empty-stock sale flag and stock. The supplier, warehouse and item
        // code rows are hidden when null.
        if (STATUS_WAREHOUSE == null) {
            MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
            dialog.title(element.getName());
            dialog.customView(R.layout.item_info_dialog, true);
            dialog.negativeText(getResources().getString(R.string.Back));
            MaterialDialog materialDialog = dialog.show();
            View view = materialDialog.getCustomView();

            TextView price = (TextView) view.findViewById(R.id.price);
            price.setText(String.valueOf(element.getCost()) + " " + base.getBasedCurrency().getCurrency_symbol());

            TextView alert_under = (TextView) view.findViewById(R.id.alert_under);
            alert_under.setText(String.valueOf(element.getAlertUnder()));

            TextView supplier = (TextView) view.findViewById(R.id.supplier);
            if (element.getSupplier() == null) {
                LinearLayout supplierView = (LinearLayout) view.findViewById(R.id.supplier_wrapper);
                supplierView.setVisibility(View.GONE);
            } else {
                supplier.setText(String.valueOf(element.getSupplier()));
            }

            TextView warehouse = (TextView) view.findViewById(R.id.warehouse);
            if (element.getWarehouse() == null) {
                LinearLayout warehouseView = (LinearLayout) view.findViewById(R.id.warehouse_wrapper);
                warehouseView.setVisibility(View.GONE);
            } else {
                warehouse.setText(String.valueOf(element.getWarehouse()));
            }

            TextView item_code = (TextView) view.findViewById(R.id.item_code);
            if (element.getItemCode() == null) {
                LinearLayout item_codeView = (LinearLayout) view.findViewById(R.id.item_code_wrapper);
                item_codeView.setVisibility(View.GONE);
            } else {
                item_code.setText(String.valueOf(element.getItemCode()));
            }

            TextView sell_in_empty_warehouse = (TextView) view.findViewById(R.id.sell_in_empty_warehouse);
            if (element.isSellInEmptyWarehouse()) {
                sell_in_empty_warehouse.setText(getResources().getString(R.string.Yes));
            } else {
                sell_in_empty_warehouse.setText(getResources().getString(R.string.No));
            }

            TextView size = (TextView) view.findViewById(R.id.size);
            TextView sizeName = (TextView) view.findViewById(R.id.sizeName);
            TextView totalStock = (TextView) view.findViewById(R.id.totalStock);
            TextView stock = (TextView) view.findViewById(R.id.stock);
            // A size other than 1 and 0 shows the size, a label chosen by unit id, stock per unit,
            // and a total converted by base.getQuantity. Unit ids 1 and 4 are labeled as weight, 2
            // and 3 as volume, 5 as pieces, and any other id gets a plain size label.
            if (element.getSize() != 1d && element.getSize() != 0d) {
                size.setText(String.valueOf(element.getSize()));
                String name;
                switch (element.getUnitId()) {
                    case 1:
                        name = getResources().getString(R.string.Weight) + " (" + element.getUnit() + "/" + getResources().getString(R.string.unit) + ")";
                        totalStock.setText(String.valueOf(element.getTotalQuantity()));
                        break;
                    case 2:
                        name = getResources().getString(R.string.Volume) + " (" + element.getUnit() + "/" + getResources().getString(R.string.unit) + ")";
                        break;
                    case 3:
                        name = getResources().getString(R.string.Volume) + " (" + element.getUnit() + "/" + getResources().getString(R.string.unit) + ")";
                        break;
                    case 4:
                        name = getResources().getString(R.string.Weight) + " (" + element.getUnit() + "/" + getResources().getString(R.string.unit) + ")";
                        break;
                    case 5:
                        name = getResources().getString(R.string.Pieces) + " (" + element.getUnit() + "/" + getResources().getString(R.string.unit) + ")";
                        break;
                    default:
                        name = getResources().getString(R.string.Size);
                        break;
                }
                sizeName.setText(name);
                stock.setText(String.valueOf(element.getQuantity()) + " (" + getResources().getString(R.string.unit) + ")");
                totalStock.setText(String.valueOf(base.getQuantity(element.getTotalQuantity(), element.getUnitId(), element.getUnit())));
            } else {
                LinearLayout sizeWrapper = (LinearLayout) view.findViewById(R.id.sizeWrapper);
                LinearLayout totalStockWrapper = (LinearLayout) view.findViewById(R.id.totalStockWrapper);
                sizeWrapper.setVisibility(View.GONE);
                totalStockWrapper.setVisibility(View.GONE);
                // For size 1 or 0 the size and total rows are hidden, and stock is shown raw when
                // there is no unit, otherwise converted by base.getQuantity.
                if(element.getUnit() == null){
                    stock.setText(String.valueOf(element.getQuantity()));
                }else {
                    stock.setText(String.valueOf(base.getQuantity(element.getQuantity(), element.getUnitId(), element.getUnit())));
                }


            }

            // The number input row of the shared layout is not used here.
            LinearLayout numberWrapper = (LinearLayout) view.findViewById(R.id.numberWrapper);
            numberWrapper.setVisibility(View.GONE);

        } else {
            // With a document type set, the amount dialog opens instead, and its add callback
            // returns to itemAmountDialogAddItem below.
            ItemAmountDialog quantity = new ItemAmountDialog(getActivity(), element, null);
            quantity.setOnEventListner(this);
            quantity.setButtonText(getResources().getString(R.string.Add));
            quantity.show();
        }
    }


    @Override
    public void itemAmountDialogAddItem(Model makeItem, double amount) {
        // The chosen amount becomes a new row of the open deposit.
        addVariantToOrder((Element) makeItem, amount);
    }

    /**
     * *************************************************
     * MENU
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu entries start a barcode lookup; any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.setBarcode:
                handWriteBarcode();
                return true;
            case R.id.setBarcodeFromCamera:
                loadBarcodeFromCamera();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i("onActivityResult", "fragment");
        // parseActivityResult returns null for results that did not come from the scanner, and
        // null contents mean the scan was cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
                Log.i("MainActivity", "Cancelled from fragment");
            } else {
                try {
                    // A NullPointerException during the lookup is logged and the result is
                    // dropped.
                    getProductByScanner(result.getContents());
                } catch (NullPointerException e) {
                    Log.i("barcode", "error on getProductByScanner" + e);
                }
            }
        }
    }

    public void askNewVariant(String text) {
        View snackbarWrapper = rootView.findViewById(R.id.snackbarPosition);

        // Only a short toast is shown asking for the item to be added in the backoffice.
        String textToAdd = getActivity().getResources().getString(R.string.AddItemToBackoffice);

        Toast.makeText(getActivity(), textToAdd, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false only when the lookup below finds no inventory item. Employee codes, "sl"
     * codes, matches and any caught exception all return true, so, for example, a code shorter
     * than two characters fails in substring, is caught and returns true.
     */
    public boolean barcodeCheck(String text) {
        try {
            String barcodeText = Utils.fixBarcode(text);
            // The first two characters are compared without regard to case. For "se" codes the pin
            // starts at index 3, so one character after the prefix is skipped: "SE-1234" looks up
            // pin 1234. A non-numeric pin throws NumberFormatException, which is caught
            // below like StringIndexOutOfBoundsException.
            switch (barcodeText.substring(0, 2).toLowerCase()) {
                case "se":
                    Employees employee = new Select().from(Employees.class).where("pin=?", Integer.valueOf(barcodeText.substring(3))).executeSingle();
                    if (employee != null) {
                        // Logging in an employee first closes any open deposit.
                        if (deposit != null) {
                            closeOrder();
                        }
                        ((MainBackofficeActivity) getActivity()).updateEmployee(employee);
                        Toast.makeText(getActivity(), employee.getFirstname() + " " + employee.getSurname() + " přihlášen.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "sl":
                    break;
                default:
                    // Only Items marked as inventory match. One match opens its dialog; several
                    // are shown as grid buttons in a sub-level, as search results are.
                    List<Items> items = new Select().from(Items.class).where("barcode = ?", barcodeText.toString()).where("inventory = ?", true).execute();
                    if (barcodeText.toString().isEmpty()) {
                        return false;
                    } else if (items.size() == 0) {
                        return false;
                    } else if (items.size() == 1) {
                        openDialogOfNumberOfItem(items.get(0).getElement());
                    } else if (items.size() > 1) {
                        List<ElementButton> filter = new ArrayList<ElementButton>();
                        for (Items item : items) {
                            ElementButton elementButton = new ElementButton();
                            elementButton.setCloud_id(item.getElement().getCloudId());
                            elementButton.setColor(item.getElement().getColor());
                            elementButton.setName(item.getElement().getName());
                            elementButton.setElement(item.getElement());
                            filter.add(elementButton);
                        }
                        btnkeeper.clear();
                        for (ElementButton button : filter) {
                            btnkeeper.add(new ButtonsKeeper(button.getCloud_id(), button.getName(), button.getAscii(), button.getTab(), button.getElement(), button.getColor(), button.isimage(), button.getImage(), button.getOrdinal_number()));
                        }
                        subcategory = true;
                        setDataAdapter();
                    }


            }
        } catch (StringIndexOutOfBoundsException e) {
        } catch (NumberFormatException e) {
        }

        return true;
    }


    public void closeOrder() {
        // Without a deposit only the screen is reset. Otherwise the sync runs only for a deposit
        // whose status is not base.STATUS_CREATE and that is marked for sending; any other deposit
        // stays open.
        if (deposit == null) {
            resetData();
            return;
        }

        if (deposit.getStatus() != base.STATUS_CREATE && deposit.getNeedSendToBo()) {
            pDialog.show(getResources().getString(R.string.PleaseWait));
            // Each row of the deposit is saved again before the sync starts.
            List<DepositElement> elementsVOs = new Select().from(DepositElement.class).where("deposit=" + deposit.getId()).execute(); for(DepositElement item : elementsVOs){
                item.save();
            }

            try {
                deposit.syncWithBackoffice(getActivity().getApplication(), base);
            } catch (OrderException oe) {
                pDialog.dismiss();
                showNotItemsInOrder();
            } catch (BackofficeException e) {
                MaterialDialog reCheckModal = new MaterialDialog.Builder(getActivity())
                        .title(getActivity().getResources().getString(R.string.CashdeskIsInOfflineRezim))
                        .content(getActivity().getResources().getString(R.string.DepositSentBeLaterAuto))
                        .positiveText(getActivity().getResources().getString(R.string.IUnderstand))
                        .show();
                FinishOrder(deposit);
                e.printStackTrace();
            }
            // The search view is collapsed after a sync attempt.
            if (!searchView.isIconified()) {
                searchView.setIconified(true);
            }


        }

    }



    private void showNotItemsInOrder() {
        // Tapping outside does not close this dialog; only its button does.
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
     * BarcodeCheck and FinishEET are BaseInterface callbacks with empty bodies in this fragment.
     */
    @Override
    public void BarcodeCheck(String text) {

    }

    @Override
    public void FinishEET(Orders order) {

    }

      private void resetData() {
        // The buttons are disabled and the label reset, but the initViewIII call at the end opens
        // or reuses a status 0 deposit again. That re-enables both buttons and replaces the label,
        // except in overview mode, where no deposit opens.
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

            // Views that are not yet bound raise a NullPointerException, which is logged and
            // skipped.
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
        subcategory = false;
        fillItemsBox(null);
        initView();
        setDataAdapter();
        initViewIII();
    }

    @Override
    public void FinishOrder(Object order) {
        // The deposit is cleared before resetData, so its initViewIII opens a new deposit instead
        // of reloading the finished one. The activity's unsent counter is refreshed, and the
        // employee is logged out when the preference asks for it.
        deposit = null;
        pDialog.dismiss();
        ((MainBackofficeActivity) getActivity()).updateNotSendEET();
        resetData();
        if (base.iscPref_logout_after_close_order()) {
            changeEmployye();
        }
    }

    @Override
    public void UpdateOrder(Orders order) {
    }

    @Override
    public void FinishTransaction(Object object) {
        // Same reset as FinishOrder without the activity update or logout.
        deposit = null;
        resetData();
        pDialog.dismiss();
    }

    @Override
    public void TransactionNotSend(Object object, String error) {
        // A failed send only dismisses the progress dialog; the deposit stays open.
        pDialog.dismiss();
    }

    @Override
    public void OrderPrinted(Orders order, int statusOfCalling, String error) {
    }

    @Override
    public void CancalInvoice(boolean fromAnnually) {
    }

    @Override
    public void UpdateCustomer(Customers customer) {
    }

    @Override
    public void SendMessage(String text) {
        // getActivity() is null once the fragment is detached, and the resulting
        // NullPointerException is ignored.
        try {
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void ReorderItem() {
        // Rebuilds the top level of the product grid.
        fillItemsBox(null);
        setNewData();
    }

    /**
     * *************************************************
     * Public - I/O operations
     */


    public void addVariantToOrder(Element stock, double amount) {
        // Opens a deposit when none is open; in overview mode that fails and nothing is added.
        // Each call saves a new row, even for an element already in the list, and the go button
        // bounces to show the change.
        if (!CheckBeforeAddDataToCart()) {
            return;
        } else {
            ((MainBackofficeActivity) getActivity()).beep();
            DepositElement dataItem = new DepositElement();
            dataItem.setAmount(amount);
            dataItem.setElement(stock);
            dataItem.setDeposit(deposit);
            dataItem.setNote(reason);
            dataItem.save();
            initViewIII();
            YoYo.with(Techniques.Bounce)
                    .duration(700)
                    .playOn(gotopayTablet);
        }
    }


    public void initProductToOrder(Element dataVO, double quantity) {
        // A null element is ignored. An IndexOutOfBoundsException from adding is logged and the
        // add is dropped.
        if (dataVO != null) {
            idItem++;
            elements.clear();
            if (dataVO != null) {
                try {
                    addVariantToOrder(dataVO, quantity);
                } catch (IndexOutOfBoundsException e) {
                    Log.i("CashdeskFragment", e.toString());
                }
            }
        }
    }

    /**
     * *************************************************
     * Others
     */

    public boolean openOrder() {
        // Overview mode never gets a deposit. Otherwise the status 0 deposit of this type is
        // reused, or a new one is saved. Because handlerGoToPay sets status 1, a finished document
        // is never reused.
        if(STATUS_WAREHOUSE == null){
            return false;
        }
        deposit = new Select().from(Deposit.class).where("deposit_type=?", STATUS_WAREHOUSE).where("status=?", 0).executeSingle();
        if (deposit == null) {
            deposit = new Deposit();
            deposit.save();
        }

        // The send flag is cleared on every open, so a reused deposit is sent only after
        // handlerGoToPay sets it again.
        deposit.setNeedSendToBo(false);
        deposit.setDepositType(STATUS_WAREHOUSE);

        deposit.save();
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_order_list).setVisibility(View.VISIBLE);
        }
        gotopayTablet.setEnabled(true);
        btn_clear_tablet.setEnabled(true);
        return true;
    }

  //////////////////////////////////////////////
    ///////////////  // III  ////////////////////
    /////////////////////////////////////////////
    public void initViewIII() {
        // Without a deposit (overview mode) nothing is reloaded. Otherwise the rows of the open
        // deposit are read again, newest first by last_update.
        if (!CheckBeforeAddDataToCart()) {
            return;
        } else {
            dataItemsInInvoice.clear();
            for(DepositElement depositElement : new Select().from(DepositElement.class).where("deposit=?", deposit.getId()).orderBy("last_update DESC").<DepositElement>execute()){
                dataItemsInInvoice.add(depositElement);
            }
        }

        // The list and the empty view are swapped according to the row count.
        if (dataItemsInInvoice.size() == 0) {
            invoiceListview.setVisibility(View.GONE);
            invoiceListEmptyview.setVisibility(View.VISIBLE);
        } else {
            invoiceListview.setVisibility(View.VISIBLE);
            invoiceListEmptyview.setVisibility(View.GONE);
        }

        // Open swipe options are closed before the data changes, and the touch listener gets the
        // new row count.
        touchListener.closeVisibleBG(null);
        invoiceListAdapter.setData(dataItemsInInvoice);
        invoiceListAdapter.notifyDataSetChanged();
        touchListener.setUnSwipeableRows(dataItemsInInvoice.size());
        touchListener.setUnClickableRows(dataItemsInInvoice.size());

        recountTotalPrice();
    }

    public void recountTotalPrice() {
        // The go button shows deposit.getCountOfElement(), not a price; without a deposit it shows
        // 0.
        gotopayTablet.setText(String.valueOf(getTotal()));
    }

    public int getTotal() {
        if (deposit == null) {
            return 0;
        }
        return deposit.getCountOfElement();
    }

    private boolean CheckBeforeAddDataToCart() {
        // Opens a deposit lazily and returns true only if one exists afterwards.
        if (deposit == null) {
            openOrder();
        }

        if (deposit != null) {
            return true;
        } else {
            return false;
        }
    }

    protected void cancelOrder() {
        // After confirmation, every row of the open deposit is deleted, but the deposit itself
        // stays open for new rows. Without a deposit nothing is shown.
        if (deposit != null) {
            final MaterialDialog storno = new MaterialDialog.Builder(getActivity())
                    .neutralText(getResources().getString(R.string.Back))
                    .customView(R.layout.modal_storno_without_reason, false).build();

            View view = storno.getCustomView();
            Button button = (Button) view.findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new Delete().from(DepositElement.class).where("deposit=?", deposit.getId()).execute();

                    initViewIII();
                    storno.dismiss();
                }
            });

            storno.show();
        }
    }


}
