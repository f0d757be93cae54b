package cz.welrario.pos;
import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.activeandroid.query.Select;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.adapter.RecyclerTouchListener;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Shifts;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cash desk screen that drives two layouts from one view, chosen by R.bool.is_phone: a tabbed
 * phone layout and a side-by-side tablet layout. It implements the dialog and adapter callback
 * interfaces so those components can report back to this fragment.
 */
public class CashdeskFragment extends Fragment implements BarcodeNotFoundDialog.BarcodeNotFoundInterface, ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface, GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface, DeliveryDialog.DeliveryDialogInterface {

    protected RecyclerView invoiceListview; //do recyclerview
    protected RecyclerView.LayoutManager mInvoiceLayoutManager;
    protected LinearLayout orderlist_customer_tablet_wrapper;
    protected LinearLayout orderlist_table_tablet_wrapper;
    /**
     * Static, so the invoice lines outlive a single fragment instance and are shared by every
     * instance. The adapter below wraps this same list object.
     */
    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();
    static InvoiceListRecyclerView invoiceListAdapter;//do recyclerview
    TextView invoiceListEmptyview;

    private RecyclerTouchListener touchListener; //do recyclerview
    protected LinearLayout returnHeaderList; //do recyclerview

    //TABLET
    static TextView customer_tablet;
    static Button btn_save_tablet;
    static TextView tableadd_tablet;
    static ImageView tableicon_tablet;
    Button btn_clear_tablet;
    static Button gotopayTablet;

    LinearLayout btn_order_discount_tablet;

    //PHONE
    TabLayout tabLayout;
    FloatingActionButton btn_cancel_order_fab;
    protected FloatingActionMenu orderFab;
    protected TextView openOrderSale;
    protected FloatingActionButton openOrderSaleFab;


    protected RelativeLayout linearLayoutcashdeskRightColumnContent;

    private Base base;
    private Toolbar toolbar;
    private Orders order;
    private LoadingDialog pDialog;
    static Shifts shift = null;

    int INT_CATEGORY_LAYOUT_WIDTH;
    int INT_MIN_ORDER_LAYOUT_WIDTH;
    int INT_PRODUCT_LAYOUT_WIDTH;
    public ImageLoader imageLoader;
    private TextView cashdesk_calc_amount;
    private TextView cashdesk_optional_amount;

    private CashdeskFragment mContext;

    private int TAB_ORDER;
    private int position;

    BarcodeNotFoundDialog barcodeNotFoundDialog;

    View.OnClickListener handlerSaveOrder;
    View.OnLongClickListener handlerLongSaveOrder;
    View.OnClickListener HandlerSearchCustomer;
    View.OnClickListener HandlerAttachTable;
    View.OnClickListener handlerAddSaleToOrder;
    View.OnClickListener handlerToggleItemsToReturn;
    View.OnClickListener HandlerClear;
    View.OnClickListener optionalHandler;
    View.OnClickListener calcHandler;
    public View.OnClickListener handlerGoToPay;

    /**
     * Static and replaced on every onCreateView. The tab listener and other code always read the
     * most recently inflated view through it.
     */
    static View rootView = null;
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cashdesk_fragment, container, false);
        pDialog = new LoadingDialog(getActivity());
        setHasOptionsMenu(true);

        /** DPI LOGGER **/
        int density= getActivity().getResources().getDisplayMetrics().densityDpi;
        // Density is only logged. Densities not listed here, such as ldpi variants or 120-dpi-like
        // custom values, log nothing.
        switch(density)
        {
            case DisplayMetrics.DENSITY_LOW:
                Log.e("density", "ldpi");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                Log.e("density", "mdpi");
                break;
            case DisplayMetrics.DENSITY_TV:
            case DisplayMetrics.DENSITY_HIGH:
                Log.e("density", "hdpi");
                break;
            case DisplayMetrics.DENSITY_260:
            case DisplayMetrics.DENSITY_280:
            case DisplayMetrics.DENSITY_300:
            case DisplayMetrics.DENSITY_XHIGH:
                Log.e("density", "xhdpi");
                break;
            case DisplayMetrics.DENSITY_340:
            case DisplayMetrics.DENSITY_360:
            case DisplayMetrics.DENSITY_400:
            case DisplayMetrics.DENSITY_420:
            case DisplayMetrics.DENSITY_440:
            case DisplayMetrics.DENSITY_XXHIGH:
                Log.e("density", "xxhdpi");
                break;
            case DisplayMetrics.DENSITY_560:
            case DisplayMetrics.DENSITY_XXXHIGH:
                Log.e("density", "xxxhdpi");
                break;
        }

        toolbar = getActivity().findViewById(R.id.toolbar);
        // A new Base is created for each inflated view, and this fragment registers as its
        // listener.
        base = new Base(getActivity(), "CashdeskFragment");
        base.setOnExecuteListner((Base.BaseInterface) this);
        mContext = CashdeskFragment.this;

        ((MainBackofficeActivity)getActivity()).getSupportActionBar().show();
        ((MainBackofficeActivity)getActivity()).getSupportActionBar().setTitle(((MainBackofficeActivity)getActivity()).getTitleCashdesk());

        gotopayTablet = (Button) rootView.findViewById(R.id.gotopay);
        gotopayTablet.setOnClickListener(handlerGoToPay);

        barcodeNotFoundDialog = new BarcodeNotFoundDialog(getContext(), base);
        barcodeNotFoundDialog.setOnEventListner(CashdeskFragment.this);

        cashdesk_calc_amount = (TextView) rootView.findViewById(R.id.cashdesk_calc_amount);

        if (base.isPref_use_items()) {
            // Storage permission is requested only when the item library is enabled.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                ((MainBackofficeActivity) getActivity()).requestStoragePermission();
        }


        if (getResources().getBoolean(R.bool.is_phone)) {

            btn_cancel_order_fab = (FloatingActionButton) rootView.findViewById(R.id.cashdesk_cancel);
            // The cancel button starts disabled until there is something to cancel.
            btn_cancel_order_fab.setEnabled(false);
            btn_cancel_order_fab.setOnClickListener(HandlerClear);

            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);

            orderFab = (FloatingActionMenu) rootView.findViewById(R.id.orderFab);
            openOrderSaleFab = (FloatingActionButton) rootView.findViewById(R.id.open_order_sale);
            openOrderSaleFab.setOnClickListener(handlerAddSaleToOrder);

            if (!base.isAllowCustomerDiscount())
                openOrderSaleFab.setVisibility(View.GONE);


            tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);

            // Tag values stay fixed at 0 to 3 whatever the tab's position. With the library off,
            // the tabs are Calc (position 0), Optional (1) and Detail (position 2, tag 3).
            tabLayout.addTab(tabLayout.newTab().setTag(0).setText(getResources().getString(R.string.Calc)));
            tabLayout.addTab(tabLayout.newTab().setTag(1).setText(getResources().getString(R.string.OptionalItem)));

            if (base.isPref_use_items()) {
                tabLayout.addTab(tabLayout.newTab().setTag(2).setText(getResources().getString(R.string.Library)));
                TAB_ORDER = 2;
            }
            else {
                TAB_ORDER = 1;
                rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
            }

            tabLayout.addTab(tabLayout.newTab().setTag(3).setText(getResources().getString(R.string.DetailOfOrder)));
            tabLayout.setTabTextColors(getActivity().getResources().getColor(R.color.primary_text), getActivity().getResources().getColor(R.color.primary_text));
            tabLayout.setSelectedTabIndicatorColor(getActivity().getResources().getColor(R.color.accent));
            tabLayout.setTabTextColors(getActivity().getResources().getColor(R.color.primary_text), getActivity().getResources().getColor(R.color.primary_text));
            // Each tab shows exactly one panel: cashdesk_calc, cashdesk_optional, itemsLayout or
            // cashdesk_wrapper_order.
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab)
                {
                    // All four panels are hidden first, so only the one chosen by the switch below
                    // ends up visible.
                    rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);

                    // The tag was stored as an Integer, so it is turned to text and parsed back.
                    // This switch goes by tag, not position.
                    switch (Integer.parseInt(String.valueOf(tab.getTag()))) {
                        case 0:
                            initCashdeskCalc();
                            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            initCashdeskOptionalItem(null);
                            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.VISIBLE);
                            break;

                        case 2: {
                            if (base.isPref_use_items())
                                rootView.findViewById(R.id.itemsLayout).setVisibility(View.VISIBLE);
                            else
                                rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.VISIBLE);

                            break;
                        }

                        case 3:
                            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.VISIBLE);
                            break;
                    }

                }


                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                    rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);

                    // This switch goes by position, not tag. When the library tab is absent,
                    // position 2 is the detail tab, which is why the else branch hides
                    // cashdesk_wrapper_order.
                    switch (tab.getPosition()) {
                        case 0:
                            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                            break;
                        case 1:
                            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                            break;

                        case 2:
                            if (base.isPref_use_items())
                                rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                            else
                                rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                            break;
                        case 3:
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
        else {
            //TABLET
            openOrderSale = (TextView) rootView.findViewById(R.id.textView36);

            btn_clear_tablet = (Button) rootView.findViewById(R.id.cashdesk_cancel);
            btn_clear_tablet.setOnClickListener(HandlerClear);

            btn_order_discount_tablet = (LinearLayout) rootView.findViewById(R.id.cashdesk_discount);
            btn_order_discount_tablet.setOnClickListener(handlerAddSaleToOrder);

            if (!base.isAllowCustomerDiscount())
                btn_order_discount_tablet.setVisibility(View.GONE);

        }

        setStateCancelBtn(false);

        btn_save_tablet = (Button) rootView.findViewById(R.id.cashdesk_order);
        btn_save_tablet.setOnClickListener(handlerSaveOrder);


        // Without checks the save button is hidden. On phones the pay button takes weight 2 to
        // fill the freed space.
        if (!base.isPref_use_checks()) {
            btn_save_tablet.setVisibility(View.GONE);

            if (getResources().getBoolean(R.bool.is_phone)) {
                LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams) gotopayTablet.getLayoutParams();
                mLayoutParams.weight = 2;
                gotopayTablet.setLayoutParams(mLayoutParams);
            }
        }

        // This is the total row weight shared equally by the custom buttons: 1 on phones and 2 on
        // tablets. For example, 4 buttons on a tablet get 2 / 4 = 0.5 each.
        Float default_cashdesk_weight_buttons;

        if (getResources().getBoolean(R.bool.is_phone))
            default_cashdesk_weight_buttons = 1f;
        else
            default_cashdesk_weight_buttons = 2f;

        //*** LOAD CUSTOM BUTTONS ***//
        try {
            ArrayList<String> custom_buttons = base.getCustomButtons();

            LinearLayout main_buttons = (LinearLayout) rootView.findViewById(R.id.cashdesk_main_buttons);

            // On tablets with no custom buttons the whole button row is hidden.
            if (!getResources().getBoolean(R.bool.is_phone) && custom_buttons.size() == 0)
                main_buttons.setVisibility(View.GONE);

            if (custom_buttons.size() > 0) {
                Float weight_of_buttons;

                Float cashdesk_weight_buttons = (default_cashdesk_weight_buttons / custom_buttons.size());
                weight_of_buttons = cashdesk_weight_buttons;

                if (getResources().getBoolean(R.bool.is_phone)) {
                    // On phones with custom buttons the save button disappears. Saving moves to a
                    // long press on the pay button, which shrinks back to weight 1.
                    gotopayTablet.setOnLongClickListener(handlerLongSaveOrder);

                    btn_save_tablet.setVisibility(View.GONE);
                    LinearLayout.LayoutParams mLayoutParams =
                            (LinearLayout.LayoutParams) gotopayTablet.getLayoutParams();
                    mLayoutParams.weight = 1;
                    gotopayTablet.setLayoutParams(mLayoutParams);
                }

                List<Button> custom_buttons_array = new ArrayList<Button>();

                // Clears the row before generated buttons are added. On phones the pay button is
                // appended again after the loop, so it sits last.
                main_buttons.removeAllViews();
                final Resources r = getActivity().getResources();

                for (int i = 0; i < custom_buttons.size(); i++) {
                    final Button custom_button = new Button(getActivity());
                    // Each entry is a JSON string with name_of_button, color_of_button and action.
                    // A malformed entry throws JSONException and ends the loop; buttons added
                    // before it stay in the row, and on phones the pay button is not re-added.
                    final JSONObject json = new JSONObject(custom_buttons.get(i));

                    custom_button.setText(json.getString("name_of_button"));

                    // Width 0 plus a weight lets the buttons split the row by weight rather than
                    // by content size.
                    LinearLayout.LayoutParams mLayoutParams =
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);

                    mLayoutParams.weight = weight_of_buttons;

                    if (getResources().getBoolean(R.bool.is_phone)) {
                        // The 5dp margins on the left, top and bottom are converted to pixels for
                        // this screen's density. There is no right margin.
                        mLayoutParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics()), 0,
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics()));

                        custom_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                    }
                    else
                        custom_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                    custom_button.setLayoutParams(mLayoutParams);

                    // When parseColor throws StringIndexOutOfBoundsException, for instance on an
                    // empty colour string, the button gets the fallback colour instead.
                    try {
                        custom_button.setBackgroundColor(Color.parseColor(json.getString("color_of_button")));
                    } catch (StringIndexOutOfBoundsException e) {
                        custom_button.setBackgroundColor(Color.parseColor("#009688"));
                    }
                    custom_button.setTextColor(getActivity().getResources().getColor(R.color.icons));

                    custom_buttons_array.add(custom_button);

                    custom_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The action code is read from the JSON only when the button is
                                // clicked. A missing key shows the error toast then. Codes outside
                                // 0 to 22 do nothing.
                                switch (Integer.parseInt(json.getString("action"))) {
                                    case 0:
                                        printCheckReceipt();
                                    break;
                                    case 1:
                                        printReceipt(json);
                                    break;
                                    case 2:
                                        noPrintReceipt(json);
                                    break;
                                    case 3:
                                        cancelOrder();
                                    break;
                                    case 4:
                                        openSaveOrder();
                                    break;
                                    case 5:
                                        changeSalesChannel();
                                    break;
                                    case 6:
                                        showReport();
                                    break;
                                    case 7:
                                        changeEmployye();
                                    break;
                                    case 8:
                                        addPayInPayOut();
                                    break;
                                    case 9:
                                        printLastTransaction();
                                    break;
                                    case 10:
                                        splitOrder();
                                    break;
                                    case 11:
                                        changeNameOfOrder();
                                    break;
                                    case 12:
                                        // Manual barcode entry starts with an empty barcode.
                                        handWriteBarcode("");
                                    break;
                                    case 13:
                                        loadBarcodeFromCamera();
                                    break;
                                    case 14:
                                        showTransactions();
                                    break;
                                    case 15:
                                        addDiscountOnOrder();
                                    break;
                                    case 16:
                                        addCustomer();
                                    break;
                                    case 17:
                                        turnOff();
                                    break;
                                    case 18: //Rýchla platba vytlačenie
                                        quickCalcPayPrint(json);
                                    break;
                                    case 19: //Rýchla platba bez tlače
                                        quickCalcPayNoPrint(json);
                                    break;
                                    case 20: //tlač Mini-EET doklad
                                        printMiniEETReceipt(json);
                                    break;
                                    case 21: //Take away a platba
                                        setATakeAwayAndGoToPay(json);
                                    break;
                                    case 22:
                                        quickPayment(json);
                                    break;
                                    default:
                                }

                            } catch (JSONException e) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.ErrorOnServer), Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                    main_buttons.addView(custom_button);
                }

                if (getResources().getBoolean(R.bool.is_phone))
                    main_buttons.addView(gotopayTablet);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        invoiceListview = (RecyclerView) rootView.findViewById(R.id.listView1);

        linearLayoutcashdeskRightColumnContent = (RelativeLayout)rootView.findViewById(R.id.cashdesk_right_column_content);

        if (! getActivity().getResources().getBoolean(R.bool.is_phone)) {
            // Base weight of the tablet right column. It grows when the header row or the discount
            // row is hidden and shrinks for custom buttons and coupons. For example, with no
            // customers or tables, discount not allowed, custom buttons present and coupons on: 12
            // + 2.5 + 1.5 - 1.5 - 1 = 13.5.
            float sumWeight = 12;

            if (!base.isPref_use_customers() && !base.isPref_use_tables())
                sumWeight += 2.5;

            if (!base.isAllowCustomerDiscount())
                sumWeight += 1.5;

            try {
                if (base.getCustomButtons().size() > 0)
                    sumWeight -= 1.5;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LinearLayout couponLayout = (LinearLayout) rootView.findViewById(R.id.couponLayout);

            if (base.isPref_activate_coupon()) {
                sumWeight = sumWeight - 1;

                // Sums the amounts of every coupon stored for this order id. With no coupons the
                // total stays 0.0.
                Double couponTotal = 0.0;
                List<Coupons> allCoupons;
                allCoupons = new Select()
                        .from(Coupons.class)
                        .where("orderId = ?", order.getId())
                        .execute();

                for (Coupons coupons : allCoupons)
                    couponTotal += coupons.getAmount();

                TextView cupons_total = (TextView)rootView.findViewById(R.id.cashdesk_coupons_total);
                // The total is shown as a negative amount in the base currency symbol, for example
                // "-50.0 " plus the symbol.
                cupons_total.setText("-" + couponTotal.toString() + " " + base.getBasedCurrency().getCurrency_symbol());

                LinearLayout.LayoutParams mainColumnLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                linearLayoutcashdeskRightColumnContent.setLayoutParams(mainColumnLayoutParams);

                couponLayout.setVisibility(View.VISIBLE);
            }
            else
                couponLayout.setVisibility(View.GONE);

            // These params are set last. They carry the computed weight and the margins of 1px top
            // and 32px bottom, and replace any params set in the coupon branch.
            LinearLayout.LayoutParams mainColumnLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            mainColumnLayoutParams.weight = sumWeight;
            mainColumnLayoutParams.setMargins(0, 1, 0, 32);
            linearLayoutcashdeskRightColumnContent.setLayoutParams(mainColumnLayoutParams);

            Log.e("test", String.valueOf(mainColumnLayoutParams.bottomMargin));
        }

        customer_tablet = (TextView) rootView.findViewById(R.id.textView32);
        tableadd_tablet = (TextView) rootView.findViewById(R.id.tablename);
        tableicon_tablet = (ImageView) rootView.findViewById(R.id.cashdesk_table_icon);

        LinearLayout orderlist_header = (LinearLayout) rootView.findViewById(R.id.cashdesk_orderlist_header);
        orderlist_table_tablet_wrapper = (LinearLayout) rootView.findViewById(R.id.cashdesk_add_table);
        orderlist_customer_tablet_wrapper = (LinearLayout) rootView.findViewById(R.id.cashdesk_add_customer);

        customer_tablet.setOnClickListener(HandlerSearchCustomer);
        tableadd_tablet.setOnClickListener(HandlerAttachTable);
        tableicon_tablet.setOnClickListener(HandlerAttachTable);

        // If both customers and tables are off, the header is hidden. If only one is off, the
        // other wrapper takes weight 2 and fills the row. The table wrapper is hidden only when
        // online orders are off too.
        if (!base.isPref_use_customers() && !base.isPref_use_tables()) {
            orderlist_header.setVisibility(View.GONE);
        }
        else if (!base.isPref_use_customers()){
            orderlist_customer_tablet_wrapper.setVisibility(View.GONE);
            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            mLayoutParams.weight = 2;
            orderlist_table_tablet_wrapper.setLayoutParams(mLayoutParams);
        }
        else if (!base.isPref_use_tables() && !base.isPref_use_online_order()){
            orderlist_table_tablet_wrapper.setVisibility(View.GONE);
            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            mLayoutParams.weight = 2;
            orderlist_customer_tablet_wrapper.setLayoutParams(mLayoutParams);
        }

        order = ((MainBackofficeActivity) getActivity()).getOrder();

        imageLoader = new ImageLoader(getActivity());


        //optional handler
        ((Button)rootView.findViewById(R.id.cashdesk_optional_0)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_1)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_2)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_3)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_4)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_5)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_6)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_7)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_8)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_9)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_point)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_negative)).setOnClickListener(optionalHandler); //+/-
        ((Button)rootView.findViewById(R.id.cashdesk_optional_multiple)).setOnClickListener(optionalHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_optional_discount)).setOnClickListener(optionalHandler); //%
        ((Button)rootView.findViewById(R.id.cashdesk_optional_add)).setOnClickListener(optionalHandler);

        TextView currency_text = (TextView)rootView.findViewById(R.id.currency_text);

        // The currency mode's symbol wins when one is set. Otherwise the base currency symbol is
        // shown.
        if (base.getCurrencyMode() != null)
            currency_text.setText(base.getCurrencyMode().getCurrency_symbol());
        else
            currency_text.setText(base.getBasedCurrency().getCurrency_symbol());

        currency_text.setOnClickListener(optionalHandler);
        currency_text.setOnClickListener(calcHandler);

        ((TextView)rootView.findViewById(R.id.cashdesk_optional_amount)).setOnClickListener(optionalHandler);
        ((ImageView)rootView.findViewById(R.id.cashdesk_optional_amount_image)).setOnClickListener(optionalHandler);

        //calc handler
        ((Button)rootView.findViewById(R.id.cashdesk_calc_0)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_1)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_2)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_3)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_4)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_5)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_6)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_7)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_8)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_9)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_point)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_turn)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_multiple)).setOnClickListener(calcHandler); //*
        ((Button)rootView.findViewById(R.id.cashdesk_calc_divider)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_plus)).setOnClickListener(calcHandler);
        ((Button)rootView.findViewById(R.id.cashdesk_calc_minus)).setOnClickListener(calcHandler);
        cashdesk_calc_amount = (TextView)rootView.findViewById(R.id.cashdesk_calc_amount);
        cashdesk_calc_amount.setOnClickListener(calcHandler);
        ((ImageView)rootView.findViewById(R.id.cashdesk_calc_amount_image)).setOnClickListener(calcHandler);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Display display = getActivity().getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Layout widths come from preferences, with 210 and 126 used when unset.
        INT_CATEGORY_LAYOUT_WIDTH = prefs.getInt("pref_width_category", 210);
        INT_MIN_ORDER_LAYOUT_WIDTH = prefs.getInt("pref_min_width_order", INT_MIN_ORDER_LAYOUT_WIDTH);

        // A stored value that is not an int throws ClassCastException. The width then keeps its
        // previous value, which is 0 on a fresh instance.
        try {
            INT_PRODUCT_LAYOUT_WIDTH = prefs.getInt("pref_width_product", 126);
        } catch (ClassCastException e) {
        }

        // Finds the open local shift: local = 1 with endTime equal to the text "null". If no row
        // matches, shift is null. The field is static and shared.
        shift = (Shifts) new Select()
                .from(Shifts.class)
                .where("local = 1 AND endTime =?", "null")
                .executeSingle();

        returnHeaderList = (LinearLayout) rootView.findViewById(R.id.returnHeaderList);
        returnHeaderList.setVisibility(View.GONE);
        returnHeaderList.setOnClickListener(handlerToggleItemsToReturn);

        // An order with a dependent order is shown as a return. It gets the red pay button and the
        // return header.
        if (order != null)
            if (order.getDependentOrder() != null) {
                gotopayTablet.setBackground(getActivity().getResources().getDrawable(R.drawable.red_btn));
                returnHeaderList.setVisibility(View.VISIBLE);
            }

        //PHONE ORDER LIST - SET UI
        if (getResources().getBoolean(R.bool.is_phone))
            resetPhoneUI();


        /** DO RECYCLERVIEW **/
        //INVOICE LIST recyclerview//
        invoiceListview = (RecyclerView) rootView.findViewById(R.id.listView1);

        mInvoiceLayoutManager = new LinearLayoutManager(getActivity());
        invoiceListview.setLayoutManager(mInvoiceLayoutManager);

        // The adapter is built on the static list itself, so changes made to that list show after
        // a notify.
        invoiceListAdapter = new InvoiceListRecyclerView(getActivity(), dataItemsInInvoice, base.getCurrencyMode());
        invoiceListAdapter.notifyDataSetChanged();
        invoiceListview.setAdapter(invoiceListAdapter);
        invoiceListAdapter.setOnItemClickListner(CashdeskFragment.this);

        touchListener = new RecyclerTouchListener(getActivity(), invoiceListview);
        touchListener.
        setClickable(new RecyclerTouchListener.OnRowClickListener() {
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
            public void onSwipeOptionClicked(int viewID, int position){
                switch (viewID) {
                // Swiping a row reveals the delete option. Tapping it removes the invoice item at
                // that position.
                case R.id.delete:
                    deleteInvoiceItem(position);
                    break;
                }
            }
        });
        invoiceListview.addOnItemTouchListener(touchListener);

        invoiceListEmptyview = (TextView) rootView.findViewById(R.id.empty_view);
        // The list starts hidden with the empty view shown. Other code has to switch them once
        // items exist.
        invoiceListview.setVisibility(View.GONE);
        invoiceListEmptyview.setVisibility(View.VISIBLE);
        /* END LIST */

        return rootView;
    }

}
