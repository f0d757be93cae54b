package cz.welrario.pos;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import cz.welrario.pos.adapter.ButtonsTabletAdapter;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.object.ButtonsKeeper;
import java.util.ArrayList;
import java.util.List;

/**
 * Cash desk screen: a product grid on the left and the current order with its customer and table
 * on the right. The R.bool.is_phone resource picks between a RecyclerView grid on phones and a
 * category list plus GridView on tablets.
 */
public class CashdeskFragment extends Fragment implements
        BarcodeNotFoundDialog.BarcodeNotFoundInterface,
        ItemAmountDialog.ItemAmountDialogInterface,
        ItemDialog.ItemDialogInterface,
        GridViewAdapterItems.PhoneItemsListInterface,
        InvoiceListRecyclerView.CashdeskFragment,
        Base.BaseInterface,
        DeliveryDialog.DeliveryDialogInterface {

    private Base base;
    private Orders order;

    static GridViewAdapterItems gridviewAdapterItems;
    static ButtonsTabletAdapter tableGridviewAdapterItems;
    /**
     * These static view and list fields are shared by every instance of this fragment, so a new
     * instance overwrites what an earlier one set.
     */
    static View rootView = null;
    static ListView categoryItems;
    static GridView gridviewItems;
    static RecyclerView gridviewItemsMobile;

    private static RecyclerView.Adapter mWrappedAdapter;
    private static RecyclerView mRecyclerView;
    private static RecyclerView.Adapter mAdapter;
    protected LinearLayout orderlist_customer_tablet_wrapper;
    protected LinearLayout orderlist_table_tablet_wrapper;

    private FloatingActionButton fabBack;
    private int num_of_buttons_in_row;  //počet tlačítek v řádku
    private int height_of_display; //výška displeje
    private int width_of_display; //šířka displeje
    private float button_keeper_size; //délka layoutu s tlačítky

    static boolean subcategory = false;  // Nastavuje zobrazeni kategorie.
    /**
     * 0 means no category is selected; tapping the active category again resets it to 0.
     */
    static long activeCat = 0L; // cloud_id aktuální kategorie
    static ArrayList<ButtonsKeeper> tabs = new ArrayList<ButtonsKeeper>();
    static ArrayList<Items> items = new ArrayList<Items>(); //zobrazené položky
    private ArrayList<ButtonsKeeper> btnkeeper; //zobrazené tlačítka
    static TextView customer_tablet;
    static TextView tableadd_tablet;
    static ImageView tableicon_tablet;

    protected  ArrayList<String> containersString;

    static String barcode = "";

    int INT_MIN_ORDER_LAYOUT_WIDTH;
    int INT_CATEGORY_LAYOUT_WIDTH;
    int INT_PRODUCT_LAYOUT_WIDTH;

    /**
     * Shows the order's customer, or the empty customer layout when there is none.
     */
    public void initCustomer() {

        if (order.getCustomer() != null) {
            customer_tablet.setText(order.getCustomer().getFullName());
            final CircularImageView avatar = (CircularImageView) rootView.findViewById(R.id.cashdesk_customer_avatar);
            Picasso.get().load(order.getCustomer().getAvatar()).placeholder(R.drawable.ic_person_black_24dp)
                    .error(R.drawable.ic_person_black_24dp).into(avatar);
            RelativeLayout show_customer = (RelativeLayout) rootView.findViewById(R.id.cashdesk_show_customer_card);
            show_customer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again at click time because the customer can be detached after this
                    // listener was set; with no customer the click opens customer selection
                    // instead.
                    if(order != null && order.getCustomer() != null) {
                        Customers customer = order.getCustomer();
                        final MaterialDialog modal = new MaterialDialog.Builder(getActivity())
                                .title(customer.getFullName())
                                .neutralText(getResources().getString(R.string.Back))
                                .customView(R.layout.dialog_customer, true)
                                .build();
                        View view = modal.getCustomView();

                        final  TextView note = (TextView) view.findViewById(R.id.note);
                        final  TextView discount = (TextView) view.findViewById(R.id.discount);
                        final  TextView barcode = (TextView) view.findViewById(R.id.barcode);
                        final  TextView billing_address = (TextView) view.findViewById(R.id.billing_address);
                        final  TextView credit_status = (TextView) view.findViewById(R.id.credit_status);
                        final  TextView delivery_address = (TextView) view.findViewById(R.id.delivery_address);
                        final  Button add_credit = (Button) view.findViewById(R.id.addCredit);
        
                        note.setText(customer.getNote());
                        barcode.setText(customer.getBarcode());
                        discount.setText(String.valueOf(customer.getDefault_discout()));
                        billing_address.setText(customer.getBilling_address());
                        delivery_address.setText(customer.getDelivery_address());
                        credit_status.setText(customer.getCredit() + " " + base.getCurrency());
                        
                        add_credit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The credit item is the single Items row with liability_tender 2,
                                // and every customer's top-up reuses it.
                                Items creditItem = new Select().from(Items.class).where("liability_tender = ?", 2).executeSingle();
        
                                // The credit item is created on first use
                                if (creditItem == null) {
                                    Items itemCredit = new Items();
                                    itemCredit.setCloud_id(1l);
                                    itemCredit.setName("Kredit");
                                    itemCredit.setLiability_tender(2);
                                    itemCredit.setPrice(null);
                                    itemCredit.setSell_over_stock(true);
                                    // executeSingle returns null when no used tax with rate 0
                                    // exists, and the item is then saved without a tax.
                                    itemCredit.setTax((Taxes) new Select().from(Taxes.class).where("tax = ?", 0).where("used = ?", true).executeSingle());
                                    itemCredit.setWeigh(false);
                                    itemCredit.save();
                                    creditItem = itemCredit;
                                }
        
                                addVariantToOrder(creditItem, 1, null, null, true);
                                modal.dismiss();
                            }
                        });

                        modal.show();

                    }
                    else {
                        addCustomer();
                    }
                }
            });
        }
        else {
            resetCustomerLayout();
        }
    }


    public void detachCustomer(){
        // setCustomer copies the customer's default discount into the order, so the discount is
        // cleared along with the customer. The stored customer_id is reset to 0 as well.
        order.setDiscount(0.0);
        order.setCustomer(null);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putLong("customer_id", 0);
        editor.apply();
        initViewIII();
    }

    /**
     * Priority: a table wins over a transport option, and with neither the label becomes an "add
     * table" prompt.
     */
    public void initTable() {
        if(order.getTable() != null){
            tableadd_tablet.setText(order.getTable().getName());
            if(order.getTable().isTakeaway()){
                tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_directions_walk_black_24dp));
            }
            else{
                tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_airline_seat_recline_normal_black_24dp));
            }

        }
        else if(order.getTransport_option() != null){
            tableadd_tablet.setText(order.getTransport_option().getName());
            tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(order.getTransport_option().getIcon(false)));
            // This replaces the transport option name set above with the order name and a detail
            // hint.
            tableadd_tablet.setText(order.getName() + " " + getActivity().getResources().getString(R.string.ClickForDetail)); //set name + link
        }
        else{
            tableadd_tablet.setText(getActivity().getResources().getString(R.string.AddTable));
            tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_add_black_24dp));
        }
    }

    public void setNewData() {

        // The back button shows a left arrow when the first shown button has id 0, otherwise an up
        // arrow.
        if (btnkeeper.size() > 0 && btnkeeper.get(0).getId() == 0) {
            fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_left_white_32dp));
        } else {
            fabBack.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_32dp));
        }
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            // Wrapped adapters are released before the new adapter goes in, so the old one is not
            // left attached.
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);

            // A product width of 0 selects the category grid layout; any other width uses the
            // phone button layout.
            if (INT_PRODUCT_LAYOUT_WIDTH == 0) {
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.grid_category, base, INT_PRODUCT_LAYOUT_WIDTH);
            } else {
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.button_keeper_phone, base, INT_PRODUCT_LAYOUT_WIDTH);
            }
            mRecyclerView.swapAdapter(mAdapter, false);
            mRecyclerView.setAdapter(gridviewAdapterItems);
            gridviewAdapterItems.setOnItemClickListner(this);

        } else {
            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
            int resId = R.layout.grid_product_large;
            int resIdWithoutImg = R.layout.grid_product_large_without_img;
            // Only the widths 126 and 157 select the extra small and small layouts; every other
            // width, including one derived from the screen, gets the large layout.
            if (INT_PRODUCT_LAYOUT_WIDTH == 126) {
                resId = R.layout.grid_product_extra_small;
                resIdWithoutImg = R.layout.grid_product_extra_small_without_img;
            } else if (INT_PRODUCT_LAYOUT_WIDTH == 157) {
                resId = R.layout.grid_product_small;
                resIdWithoutImg = R.layout.grid_product_small_without_img;
            }
            tableGridviewAdapterItems = new ButtonsTabletAdapter(getActivity(), resId, resIdWithoutImg, btnkeeper, base);
            tableGridviewAdapterItems.notifyDataSetChanged();
            gridviewItems.setAdapter(tableGridviewAdapterItems);
            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    OnItemClicked(false, pos);
                }
            });
            gridviewItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                    Log.d("Listener", "setOnItemLongClickListener");
                    OnItemClicked(true, pos);
                    // Returning true consumes the long click, so the normal item click does not
                    // fire as well.
                    return true;
                }

            });
        }
    }

    /**
     * Called when a button is tapped. A button holding an item adds one unit of it to the order;
     * any other button refills the grid with that button's contents.
     */
    public void reloadProductList(ButtonsKeeper buttonsKeeper) {
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            if (buttonsKeeper.getTab() == null) {
                initProductToOrder((Items) buttonsKeeper.getItem(), 1);
                // After an item is added, the grid returns to the top level only when no item was
                // given or the setting allows it.
                if (buttonsKeeper.getItem() == null || base.isAllowReturnToHomepageOfLibraryByAddItem()) {
                    subcategory = false;
                    fillItemsBox(null);
                    setNewData();
                }
            } else {
                if (buttonsKeeper.getItem() == null && buttonsKeeper.getTab() == null) {
                    fillItemsBox(null);
                    setNewData();
                } else {
                    if (buttonsKeeper.getItem() != null) {
                        initProductToOrder((Items) buttonsKeeper.getItem(), 1);
                    } else {
                        fillItemsBox(buttonsKeeper);
                        setNewData();
                    }
                }
            }
        } else {
            if (buttonsKeeper.getItem() != null) {
                initProductToOrder((Items) buttonsKeeper.getItem(), 1);
            } else {
                fillItemsBox(buttonsKeeper);
                setNewData();
            }
        }
    }

    /**
     * Converts pixels to dp, e.g. 1280 px at density 2.0 gives 640 dp.
     */
    public float dpFromPx(final float px) {
        return px / getActivity().getResources().getDisplayMetrics().density;
    }

    /**
     * Sizes the product grid from the screen width. INT_MIN_ORDER_LAYOUT_WIDTH,
     * INT_CATEGORY_LAYOUT_WIDTH and INT_PRODUCT_LAYOUT_WIDTH must be set before this runs.
     */
    private void initView() {
        fabBack = (FloatingActionButton) rootView.findViewById(R.id.fabback);
        fabBack.setVisibility(View.GONE);

        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width_of_display = size.x;
        height_of_display = size.y;
        float density = getContext().getResources().getDisplayMetrics().density;

        // Space left for buttons in dp, e.g. a 640 dp screen with a 300 dp order column and a 120
        // dp category list leaves 220 dp.
        button_keeper_size = dpFromPx(width_of_display) - INT_MIN_ORDER_LAYOUT_WIDTH - INT_CATEGORY_LAYOUT_WIDTH;

        // On tablets a product width of 0 becomes the whole free width, which gives exactly one
        // column and avoids dividing by zero below.
        if (!getResources().getBoolean(R.bool.is_phone) && INT_PRODUCT_LAYOUT_WIDTH == 0) {
            INT_PRODUCT_LAYOUT_WIDTH = (int) button_keeper_size;
        }

        // Rounds down so the buttons never overflow, e.g. 220 / 157 = 1.40 gives 1 column.
        num_of_buttons_in_row = (int) Math.floor(button_keeper_size / INT_PRODUCT_LAYOUT_WIDTH);

        if (getResources().getBoolean(R.bool.is_phone)) {
            gridviewItemsMobile = (RecyclerView) rootView.findViewById(R.id.recycler_items_view);
        } else {
            categoryItems = (ListView) rootView.findViewById(R.id.categories);
            FrameLayout productsWrapper = (FrameLayout) rootView.findViewById(R.id.productsWrapper);
            FrameLayout left = (FrameLayout) rootView.findViewById(R.id.left);

            gridviewItems = (GridView) rootView.findViewById(R.id.gridView1);
            gridviewItems.setNumColumns(num_of_buttons_in_row);
            // Converts the dp width back to pixels and rounds with +0.5, e.g. 2 columns × 157 dp ×
            // density 2.0 = 628 px. The wrapper is sized to whole columns, so leftover space stays
            // outside the grid.
            productsWrapper.setLayoutParams(new LinearLayout.LayoutParams((int) (((num_of_buttons_in_row * INT_PRODUCT_LAYOUT_WIDTH) * density) + 0.5f), LinearLayout.LayoutParams.MATCH_PARENT));
            // The left frame is the category list plus the product columns, converted the same
            // way.
            left.setLayoutParams(new LinearLayout.LayoutParams((int) (((INT_CATEGORY_LAYOUT_WIDTH + (num_of_buttons_in_row * INT_PRODUCT_LAYOUT_WIDTH)) * density) + 0.5f), LinearLayout.LayoutParams.MATCH_PARENT));

            categoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    subcategory = true;
                    // Tapping the selected category again deselects it and shows the top level.
                    if (activeCat == tabs.get(pos).getTab().getCloud_id()) {
                        activeCat = 0;
                        fillItemsBox(null);
                        setDataAdapter();
                    } else {
                        activeCat = tabs.get(pos).getTab().getCloud_id();
                        fillItemsBox(tabs.get(pos));
                        setDataAdapter();
                    }
                }
            });

            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // A non-item button inside a subcategory returns to the top level. At the top
                    // level it opens that button's tab.
                    if (subcategory) {
                        if (btnkeeper.get(pos).getItem() != null) {
                            // The item is loaded fresh from the database by the button's id, so
                            // the button id must be the Items row id.
                            initProductToOrder((Items) Items.load(Items.class, btnkeeper.get(pos).getId()), 1);
                        } else {
                            subcategory = false;
                            fillItemsBox(null);
                            setDataAdapter();
                        }
                    } else {
                        if (btnkeeper.get(pos).getItem() != null) {
                            initProductToOrder((Items) Items.load(Items.class, btnkeeper.get(pos).getId()), 1);
                        } else {
                            subcategory = true;
                            fillItemsBox(btnkeeper.get(pos));
                            setDataAdapter();
                        }
                    }
                }
            });
        }
    }


    /**
     * Before the amount dialog opens, the user can attach the item to a container line already in
     * the order (liability_tender 6) or skip it.
     */
    public void openDialogOfNumberOfItem(ButtonsKeeper buttonsKeeper){
        List<ItemsInOrder> containers = null;

        if(order !=null){
            containers = new Select().from(ItemsInOrder.class).where("orders = ?", order.getId()).where("liability_tender = ?", 6).execute();
        }

        if(containers != null && containers.size() > 0){
            // The labels are rebuilt in the same order as containers, so the picked position
            // indexes finalContainers directly.
            containersString.clear();
            for(ItemsInOrder container : containers){
                containersString.add(container.getName() + " " + container.getNote());
            }
            final List<ItemsInOrder> finalContainers = containers;
            // Kept because inside the dialog callbacks this refers to the anonymous callback, not
            // the fragment.
            final CashdeskFragment cashdeskFragment = this;


            new MaterialDialog.Builder(getActivity())
                    .title(R.string.ThereIsContainer)
                    .items(containersString)
                    .neutralText(getActivity().getResources().getString(R.string.Back))
                    .positiveText(getActivity().getResources().getString(R.string.SkipContainer))
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            ItemsInOrder container = finalContainers.get(position);
                            Items item = (Items) buttonsKeeper.getItem();
                            ItemAmountDialog itemAmount = new ItemAmountDialog(getActivity(), item, container);
                            itemAmount.setOnEventListner(cashdeskFragment);
                            itemAmount.setButtonText(getResources().getString(R.string.ToOrder));
                            itemAmount.show();

                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Items item = (Items) buttonsKeeper.getItem();
                            ItemAmountDialog itemAmount = new ItemAmountDialog(getActivity(), item, null);
                            itemAmount.setOnEventListner(cashdeskFragment);
                            itemAmount.setButtonText(getResources().getString(R.string.ToOrder));
                            itemAmount.show();
                        }
                    })
                    .show();
        }
        else{
            Items item = (Items) buttonsKeeper.getItem();
            ItemAmountDialog itemAmount = new ItemAmountDialog(getActivity(), item, null);
            itemAmount.setOnEventListner(this);
            itemAmount.setButtonText(getResources().getString(R.string.ToOrder));
            itemAmount.show();
        }
    }

    /**
     * Same flow as openDialogOfNumberOfItem, but it takes the item directly.
     */
    protected void scaleDialog(final Items item) {
        List<ItemsInOrder> containers = null;

        if (order != null) {
            containers = new Select().from(ItemsInOrder.class).where("orders = ?", order.getId()).where("liability_tender = ?", 6).execute();
        }

        // An item that is itself a container (liability_tender 6) is never offered a container to
        // go into.
        if (containers != null && containers.size() > 0 && item.getLiability_tender() != 6) {
            containersString.clear();
            for (ItemsInOrder container : containers) {
                containersString.add(container.getName() + " " + container.getNote());
            }
            final List<ItemsInOrder> finalContainers = containers;
            final CashdeskFragment cashdeskFragment = this;
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.ThereIsContainer)
                    .items(containersString)
                    .neutralText(getActivity().getResources().getString(R.string.Back))
                    .positiveText(getActivity().getResources().getString(R.string.SkipContainer))
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            ItemsInOrder container = finalContainers.get(position);
                            ItemAmountDialog itemAmount = new ItemAmountDialog(getActivity(), item, container);
                            itemAmount.setOnEventListner(cashdeskFragment);
                            itemAmount.setButtonText(getResources().getString(R.string.ToOrder));
                            itemAmount.show();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            ItemAmountDialog itemAmount = new ItemAmountDialog(getActivity(), item, null);
                            itemAmount.setOnEventListner(cashdeskFragment);
                            itemAmount.setButtonText(getResources().getString(R.string.ToOrder));
                            itemAmount.show();
                        }
                    })
                    .show();
        } else {
            ItemAmountDialog itemAmount = new ItemAmountDialog(getActivity(), item, null);
            itemAmount.setOnEventListner(this);
            itemAmount.setButtonText(getResources().getString(R.string.ToOrder));
            itemAmount.show();
        }
    }


    public void setCustomer(Customers customer) {
        // The customer changes only when CheckBeforeAddDataToCart(true) allows it.
        if (CheckBeforeAddDataToCart(true)) {
            try {
                if (customer == null) {
                    // Grey background marks no customer; white marks one that is set.
                    orderlist_customer_tablet_wrapper.setBackgroundColor(Color.parseColor("#f5f5f5"));
                    order.setCustomer(null);

                } else {
                    orderlist_customer_tablet_wrapper.setBackgroundColor(Color.parseColor("#ffffff"));
                    order.setCustomer(customer);
                    // Only a positive default discount replaces the order discount, so a customer
                    // with 0 keeps the current discount. The reason is set in both cases.
                    if (customer.getDefault_discout() > 0) {
                        order.setDiscount(customer.getDefault_discout());
                    }
                    order.setDiscount_reason(getActivity().getResources().getString(R.string.Discount));
                }
                initCustomer();
            } catch (NullPointerException e) {
            }
        }

    }


    public void setTable(Tables table) {
        try {
            if (table == null) {
                orderlist_table_tablet_wrapper.setBackgroundColor(Color.parseColor("#f5f5f5"));
                order.setTable(null);
            } else {
                orderlist_table_tablet_wrapper.setBackgroundColor(Color.parseColor("#ffffff"));
                order.setTable(table);
            }
            initTable();
        } catch (NullPointerException e) {
        }

    }

}
