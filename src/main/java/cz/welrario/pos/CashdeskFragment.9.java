package cz.welrario.pos;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

import cz.welrario.pos.adapter.ButtonsTabletAdapter;
import cz.welrario.pos.adapter.CashdeskGridViewAdapterItems;
import cz.welrario.pos.adapter.GridAutofitLayoutManager;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.ItemDependent;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.object.ButtonsKeeper;
import java.util.ArrayList;
import java.util.List;

/**
 * Cashdesk screen. It fills btnkeeper with category and product buttons and shows them in a
 * RecyclerView on phones or a GridView beside a category ListView on tablets. It also adds tapped
 * items to the current order.
 */
public class CashdeskFragment extends Fragment implements BarcodeNotFoundDialog.BarcodeNotFoundInterface, ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface, GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface, DeliveryDialog.DeliveryDialogInterface {

    private Base base;
    static ListView categoryItems;
    private FloatingActionButton fabBack;
    private static RecyclerView.LayoutManager mLayoutManager;
    private static RecyclerView mRecyclerView;
    private static RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    static View rootView = null;
    static boolean subcategory = false;
    static long activeCat = 0;
    TextView activeTab;

    private Orders order;

    static GridViewAdapterItems gridviewAdapterItems;
    static GridView gridviewItems;
    static CashdeskGridViewAdapterItems gridviewAdapterCategories;
    TabLayout tabLayout;

    static ButtonsTabletAdapter tableGridviewAdapterItems;
    private ArrayList<ButtonsKeeper> btnkeeper;
    static ArrayList<ButtonsKeeper> tabs = new ArrayList<>();
    static ArrayList<Items> items = new ArrayList<>();

    static int idItem = 0;
    private ShiftsFragment finalFragment;

    int INT_PRODUCT_LAYOUT_WIDTH;

    /**
     * Rebuilds btnkeeper. The list is cleared and refilled in place because the adapters are
     * constructed with this same list object.
     */
    public void fillItemsBox(ButtonsKeeper tab) {
        btnkeeper.clear();
        if (MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {

            // On phones, a null tab or a button that carries an item shows the root, with all
            // categories first and then the top-level buttons.
            if (tab == null || tab.getItem() != null) {
                List<Tabs> listtabs = base.getAllCategories();
                for (Tabs t : listtabs) {
                    btnkeeper.add(new ButtonsKeeper(t.getCloud_id(), t.getName(), null, t, null, t.getColor(), t.isimage(), t.getImage(), t.getOrdinal_number()));
                }

                List<Buttons> listitems = base.getAllSubProducts(null);
                for (Buttons i : listitems) {
                    btnkeeper.add(new ButtonsKeeper(i.getCloud_id(), i.getName(), i.getAscii(), i.getTab(), i.getItem(), i.getColor(), i.isimage(), i.getImage(), i.getOrdinal_number()));
                }

            } else {
                // A category button shows its sub-buttons after a Back entry. The Back entry has
                // cloud id 0 and no tab or item.
                List<Buttons> listitems = base.getAllSubProducts(tab);
                if (tab != null)
                btnkeeper.add(new ButtonsKeeper(0, getResources().getString(R.string.Back), null, null, null, "#009688", false, "", 0));

                for (Buttons i : listitems) {
                    btnkeeper.add(new ButtonsKeeper(i.getCloud_id(), i.getName(), i.getAscii(), i.getTab(), i.getItem(), i.getColor(), i.isimage(), i.getImage(), i.getOrdinal_number()));
                }

            }


        } else {
            // Tablet layout of cashdesk
            // tab - active category
            if (tab != null && (tab.getItem() != null || tab.getTab() != null)) {
                // On tablets, a button with an item or a tab opens its sub-buttons after the Back
                // entry. Anything else shows the root.
                List<Buttons> listitems = base.getAllSubProducts(tab);
                if (tab != null)
                btnkeeper.add(new ButtonsKeeper(0, getResources().getString(R.string.Back), null, null, null, "#009688", false, "", 0));

                for (Buttons i : listitems) {
                    btnkeeper.add(new ButtonsKeeper(i.getCloud_id(), i.getName(), i.getAscii(), i.getTab(), i.getItem(), i.getColor(), i.isimage(), i.getImage(), i.getOrdinal_number()));
                }

            } else {
                List<Buttons> listitems = base.getAllSubProducts(null);
                for (Buttons i : listitems) {
                    btnkeeper.add(new ButtonsKeeper(i.getCloud_id(), i.getName(), i.getAscii(), i.getTab(), i.getItem(), i.getColor(), i.isimage(), i.getImage(), i.getOrdinal_number()));
                }
                // An empty root shows best sellers, on tablets only.
                if (btnkeeper.size() == 0) {
                    // Nothing on the homepage, show best sellers instead
                    List<Buttons> listitemsBestSellers = base.getBestSellers();
                    for (Buttons i : listitemsBestSellers) {
                        btnkeeper.add(new ButtonsKeeper(i.getCloud_id(), i.getName(), i.getAscii(), i.getTab(), i.getItem(), i.getColor(), i.isimage(), i.getImage(), i.getOrdinal_number()));
                    }
                }
                // Leaving for the root turns the highlighted category from BOLD_ITALIC back to
                // BOLD.
                if (activeTab != null) activeTab.setTypeface(null, Typeface.BOLD);

            }
        }
    }

    /**
     * A null item is ignored. Weighed items and liability tender 6 go through the scale dialog,
     * and all others are added directly. An IndexOutOfBoundsException is only logged, and the item
     * is then not added.
     */
    public void initProductToOrder(Items item, double amount) {
        if (item != null) {

            idItem++;
            items.clear();
            try {
                ((MainBackofficeActivity) getActivity()).beep();
                if (item.isWeigh() || item.getLiability_tender() == 6) {
                    scaleDialog(item);
                } else {
                    addVariantToOrder(item, amount, null, null, true);
                }
            } catch (IndexOutOfBoundsException e) {

                Log.i("CashdeskFragment", e.toString());
            }

        }
    }

    /**
     * Returns true only when an order exists or was just opened, a shift is open while the shift
     * module is active, and the order status is not 6. With recall set, an order that has a
     * dependent order is also refused.
     */
    private boolean CheckBeforeAddDataToCart(boolean recall) {
        if (recall && this.order != null && this.order.getDependentOrder() != null) {
            return false;
        }

        if (base.isActiveShiftModule() && ((MainBackofficeActivity) getActivity()).getCurrentShift() == null){
            new MaterialDialog.Builder(getActivity())
                    .title(getResources().getString(R.string.OpenShift))
                    .content(getResources().getString(R.string.BeforeSellIsOpenShiftNecessery))
                    .positiveText(getResources().getString(R.string.OpenShift))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            try {
                                finalFragment = new ShiftsFragment();
                                // Check if user can use this section
                                if(((MainBackofficeActivity) getActivity()).getLoggedEmployee() == null
                                        || ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() == 1) {
                                    if (finalFragment != null) {
                                        getActivity().getSupportFragmentManager().beginTransaction()
                                                .replace(R.id.frame_container, finalFragment).commit();
                                    } else {
                                        Log.i("MainActivity", "Error in creating fragment");
                                    }
                                }
                            } catch (NullPointerException n){}

                        }
                    })
                    .neutralText(getResources().getString(R.string.Back)).show();
            return false;
        }

        if (order == null) {
            openOrder();
        }

        // openOrder may still leave no order, and the add is then abandoned.
        if(order == null){
            return false;
        }

        // Status 6 is a shipped order and can no longer be changed.
        if(order.getStatus() == 6){
            Toast.makeText(getActivity(), R.string.OrderIsShipped, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /*
    * Adds the item to the current order, then its dependent items
    * */
    public void addVariantToOrder(Items item, double amount, ItemsInOrder dependentItem, ItemsInOrder currentItem, boolean state) {

        // Make sure an order is open and can be changed
        if(!CheckBeforeAddDataToCart(false)){
            return;
        }

        // Return item to invoice
        if (order.getDependentOrder() != null) {
                // An order with a dependent order is a return. Lines can only be changed here, not
                // added.
                if(currentItem == null || currentItem.getAmountReturn() > (currentItem.getAmount()+amount) || 0 < (currentItem.getAmount()+amount)) {
                    if (currentItem == null) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ForAddItemCreateNewTransaction), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                            // getAmountReturn is a negative floor. With a limit of -3 and a line
                            // at -2, adding -2 gives -4, which is below -3 and is refused.
                            if (currentItem.getAmountReturn() > (currentItem.getAmount() + amount)) {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.MaxReturnIsPossible) + ": " + currentItem.getAmountReturn(), Toast.LENGTH_SHORT).show();
                                return;
                            } else if (0 < currentItem.getAmount() + amount) {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ForReturnItemsSetNegativeAmount), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                    }

        }


        // By default only top-level lines match.
        String dependent_item = "dependent_item IS NULL";
        String name = item.getName();
        ItemsInOrder itemsInOrderOld = null;

        // Item without a price is entered manually
        if (item.getPrice() == null && currentItem == null) {
            if(getResources().getBoolean(R.bool.is_phone)){
                rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                tabLayout.getTabAt(1).select();
                initCashdeskOptionalItem(item);
            } else {
                rootView.findViewById(R.id.gridView1).setVisibility(View.GONE);
                rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.VISIBLE);
                initCashdeskOptionalItem(item);
            }

            return;
        } else if (dependentItem != null) {
            // A dependent line matches only under the same parent line, so the same item under
            // different parents stays on separate lines.
            dependent_item = "dependent_item = " + dependentItem.getId();
        }

        // If item is not on current invoice
        if (currentItem == null) {
            // Look for a matching line already in the order
            if (item.getTax() != null) {
                itemsInOrderOld = new Select().from(ItemsInOrder.class).where("item =?", item.getId()).where("note =?", "")
                        .where("tax =?", item.getTax().getId()).where("discount =?", 0).where("discount_reason =?", "").where("weigh =?", false).where("name =?", name).where("orders =?", this.order.getId()).where(dependent_item)
                        .executeSingle();
            } else {
                itemsInOrderOld = new Select().from(ItemsInOrder.class).where("item =?", item.getId()).where("note =?", "")
                        .where("tax is null").where("discount =?", 0).where("discount_reason =?", "").where("weigh =?", false).where("name =?", name).where("orders =?", this.order.getId()).where(dependent_item)
                        .executeSingle();
            }
        } else {
            // If item is in current order
            itemsInOrderOld = currentItem;
        }

        if (itemsInOrderOld != null) {
            // Item is already in the order

            itemsInOrderOld.setAmount(itemsInOrderOld.getAmount() + amount);
            if (item.isShippingToPrinter()) {
                itemsInOrderOld.setShippingToPrinter(itemsInOrderOld.getShippingToPrinter() + amount);
                itemsInOrderOld.setPrinter(item.getShippingToPrinter());
            }
            itemsInOrderOld.save(state);

        } else {
            // Adding new item to order
            itemsInOrderOld = new ItemsInOrder();
            itemsInOrderOld.setAmount(amount);
            itemsInOrderOld.setItem(item);
            itemsInOrderOld.setWeigh(item.isWeigh());
            itemsInOrderOld.setLiability_tender(item.getLiability_tender());
            itemsInOrderOld.setInProcess(false);
            itemsInOrderOld.setDiscount(item.getDiscount());
            itemsInOrderOld.setDiscount_in_amount(item.getDiscount_in_amount());
            itemsInOrderOld.setOrders(this.order);

            itemsInOrderOld.setPrice(item.getPrice());
            if (item.isShippingToPrinter()) {
                itemsInOrderOld.setShippingToPrinter(itemsInOrderOld.getShippingToPrinter() + amount);
                itemsInOrderOld.setPrinter(item.getShippingToPrinter());
            }
            itemsInOrderOld.setName(name);
            itemsInOrderOld.setNote("");
            itemsInOrderOld.setNameOfDiscount("");
            itemsInOrderOld.setTax(item.getTax());
            itemsInOrderOld.setDate_of_created(System.currentTimeMillis());
            if (dependentItem != null) {
                itemsInOrderOld.setDependent_item(dependentItem);
            }

            itemsInOrderOld.save(state);
        }


        // The line is sent to the customer display only while it is connected.
        if(((MainBackofficeActivity)getActivity()).getCustomerDisplayBus().isConnected()) {
           ((MainBackofficeActivity)getActivity()).getCustomerDisplayBus().addToCart(itemsInOrderOld);

        }

        // Each dependent item is added as a child of this line with quantity × amount, for example
        // quantity 2 and amount 3 gives 6. The recursion repeats for the dependents of that item.
        List<ItemDependent> dependencies = new Select().from(ItemDependent.class).where("dependent_item = ?", item.getId()).execute();
        for (ItemDependent tmp_dependent : dependencies) {
            if (tmp_dependent.getItem() != item)
                addVariantToOrder(tmp_dependent.getItem(), tmp_dependent.getQuantity() * (amount), itemsInOrderOld, null, state);
        }

        initViewIII();
    }

    /**
     * Long press opens the amount dialog, and a short press navigates or adds. Position indexes
     * btnkeeper.
     */
    @Override
    public void OnItemClicked(boolean open, int position) {
        if (open) {
            openDialogOfNumberOfItem(btnkeeper.get(position));
        } else {
            reloadProductList(btnkeeper.get(position));
        }

    }

    public void setDataAdapter() {

        // Fabular item for returning to the upper categories or whole homepage
        if (!base.isAllowReturnToHomepageOfLibraryByAddItem()) {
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
        if (MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {
            GridAutofitLayoutManager layoutManager = new GridAutofitLayoutManager(getActivity(), INT_PRODUCT_LAYOUT_WIDTH);

            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_items_view);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
            final NinePatchDrawable drawable = (NinePatchDrawable) ContextCompat.getDrawable(getActivity(),
                    R.drawable.material_shadow_z3);
            mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(drawable);
            mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
            mRecyclerViewDragDropManager.setInitiateOnMove(false);

            // Width 0 shows products as a list, otherwise as a grid
            if (INT_PRODUCT_LAYOUT_WIDTH == 0) {
                mRecyclerView.setLayoutManager(mLayoutManager);
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.grid_category, base, INT_PRODUCT_LAYOUT_WIDTH);
            } else {
                mRecyclerView.setLayoutManager(layoutManager);
                gridviewAdapterItems = new GridViewAdapterItems(btnkeeper, getActivity(), R.layout.button_keeper_phone, base, INT_PRODUCT_LAYOUT_WIDTH);
            }

            mRecyclerView.setAdapter(gridviewAdapterItems);
            gridviewAdapterItems.setOnItemClickListner(this);
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // The back button hides while scrolling and reappears once scrolling stops.
                    if (dy > 0 ||dy<0 && fabBack.isShown())
                        fabBack.hide(true);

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

            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
            rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);

            int item_product_layout;
            int item_product_layout_without_img;


            // On tablets, 157 selects small tiles and 126 extra-small tiles. Every other width
            // uses large tiles.
            switch (INT_PRODUCT_LAYOUT_WIDTH) {
                case 157:
                    item_product_layout = R.layout.grid_product_small;
                    item_product_layout_without_img = R.layout.grid_product_small_without_img;
                    break;
                case 126:
                    item_product_layout = R.layout.grid_product_extra_small;
                    item_product_layout_without_img = R.layout.grid_product_extra_small_without_img;
                    break;
                default:
                    item_product_layout = R.layout.grid_product_large;
                    item_product_layout_without_img = R.layout.grid_product_large_without_img;

            }


            gridviewAdapterCategories = new CashdeskGridViewAdapterItems(getActivity(), R.layout.grid_categories, tabs, base);
            gridviewAdapterCategories.notifyDataSetChanged();

            categoryItems.setAdapter(gridviewAdapterCategories);

            // The footer is added only once, because this method can run again on the same
            // ListView. It toggles between the manual-entry panel and the product grid.
            if (categoryItems.getFooterViewsCount() == 0) {
                View footerViewDownload = getActivity().getLayoutInflater().inflate(R.layout.grid_categories_footer, null);
                categoryItems.addFooterView(footerViewDownload);

                footerViewDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activeTab != null) {
                            activeTab.setTypeface(null, Typeface.BOLD);
                        }
                        if (rootView.findViewById(R.id.cashdesk_optional).getVisibility() == View.VISIBLE) {
                            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                            rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
                        } else {
                            initCashdeskOptionalItem(null);
                            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.gridView1).setVisibility(View.GONE);
                        }
                    }
                });
            }


            categoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                    rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
                    // The previous category returns to BOLD and the tapped one becomes
                    // BOLD_ITALIC.
                    if (activeTab != null) {
                        activeTab.setTypeface(null, Typeface.BOLD);
                    }
                    activeTab = (TextView) view.findViewById(R.id.category_name);
                    activeTab.setTypeface(null, Typeface.BOLD_ITALIC);

                    // Tapping the active category again resets activeCat to 0.
                    if (activeCat == tabs.get(position).getTab().getCloud_id()) {
                        activeCat = 0;
                    } else {
                        activeCat = tabs.get(position).getTab().getCloud_id();
                    }
                    reloadProductList(tabs.get(position));
                }
            });


            tableGridviewAdapterItems = new ButtonsTabletAdapter(getActivity(), item_product_layout, item_product_layout_without_img, btnkeeper, base);
            tableGridviewAdapterItems.notifyDataSetChanged();

            gridviewItems.setAdapter(tableGridviewAdapterItems);
            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    OnItemClicked(false, position);
                }
            });
            // Returning true consumes the long press, so no short click follows it.
            gridviewItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    OnItemClicked(true, position);
                    return true;
                }
            });
        }
    }

}
