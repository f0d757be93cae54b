package cz.welrario.pos;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.adapter.RecyclerTouchListener;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.utils.LockScrener;
import java.util.ArrayList;

/**
 * Cash desk screen for the open order. It receives callbacks from the item, invoice and dialog
 * classes it implements, and every change ends in initViewIII to rebuild the invoice list.
 */
public class CashdeskFragment extends Fragment implements BarcodeNotFoundDialog.BarcodeNotFoundInterface, ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface, GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface, DeliveryDialog.DeliveryDialogInterface {

    private Base base;

    protected RecyclerView invoiceListview;
    /**
     * Static, so the adapter and the item list below are shared by every instance of this
     * fragment.
     */
    static InvoiceListRecyclerView invoiceListAdapter;
    TextView invoiceListEmptyview;
    private RecyclerTouchListener touchListener;

    private int position;
    private Orders order;
    /**
     * The item open in the edit dialog. The discount, note and PIN listeners act on it rather than
     * on their own arguments.
     */
    private ItemsInOrder itemCurrentlyEditable;
    private EditText itemInCartAmount;
    private TextView itemInCartAddNote;
    private TextView itemInCartAddDiscount;
    private CheckBox itemInCartTaxTakeaway;
    /**
     * Static order-discount state, overwritten from the current order on every initViewIII.
     */
    static boolean orderDiscountInPercentage = true;
    static double orderDiscountAmount = 0;
    static String orderDiscountReason = "";

    //Lock screner phones
    LockScrener lockScrener;
    View.OnClickListener removeListener, itemMinusListener, itemMinusQuickListener;
    Long timer;
    static View rootView = null;

    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();
    static Menu menu;


    /**
     * Set SaleOnItem
     *
     * @param item set sale on a single item
     */
    public void setSaleOnItem(final ItemsInOrder item) {
        final MaterialDialog dialog_discout = new MaterialDialog.Builder(getActivity())
                .title(R.string.DiscountOnItem)
                .customView(R.layout.add_discoun_only_percentage, true)
                .positiveText(R.string.Ok)
                .neutralText(R.string.Back)
                .negativeText(R.string.DeleteDiscountOnItem).build();
        View delete_button = dialog_discout.getActionButton(DialogAction.NEGATIVE);
        final View positiveAction = dialog_discout.getActionButton(DialogAction.POSITIVE);

        //noinspection ConstantConditions
        final android.view.View dialog_view = dialog_discout.getCustomView();
        final Button btn_percentage = (Button) dialog_view.findViewById(R.id.btn_percentage);
        final Button btn_amount = (Button) dialog_view.findViewById(R.id.btn_amount);
        final EditText percentage = (EditText) dialog_view.findViewById(R.id.percentage);

        final EditText name = (EditText) dialog_view.findViewById(R.id.name);

        // disable positive button onstart
        positiveAction.setEnabled(false);

        //fill current unit
        if (item.getDiscount_in_amount() !=0){
            btn_amount.setSelected(true);
            btn_percentage.setSelected(false);
            if (item.getDiscount_in_amount() !=0){
                // Shows the stored amount divided by the current rate, which undoes the
                // multiplication applied on save.
                percentage.setText(String.valueOf(item.getDiscount_in_amount()/base.getCurrencyMode().getRate()));
                positiveAction.setEnabled(true);
            }
        } else {
            btn_percentage.setSelected(true);
            btn_amount.setSelected(false);
            if (item.getDiscount() !=0) {
                percentage.setText(String.valueOf(item.getDiscount()));
                positiveAction.setEnabled(true);
            }
        }
        btn_percentage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                percentage.setHint(R.string.DiscountInPercentage);
                btn_percentage.setSelected(true);
                btn_amount.setSelected(false);
            }
        });

        btn_amount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                percentage.setHint(R.string.DiscountInAmount);
                btn_percentage.setSelected(false);
                btn_amount.setSelected(true);
            }
        });

        // The OK button is enabled only while the text parses as a number. An empty field fails to
        // parse and keeps it disabled.
        percentage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    Double.parseDouble(s.toString().trim());
                    positiveAction.setEnabled(true);

                } catch (NumberFormatException e) {
                    positiveAction.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        positiveAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty reason falls back to the localized "Discount" label.
                if (TextUtils.isEmpty(name.getText().toString().trim())) {
                    item.setNameOfDiscount(String.valueOf(MyApplication.getAppContext().getResources().getString(R.string.Discount)));
                } else {
                    item.setNameOfDiscount(String.valueOf(name.getText().toString().trim()));
                }

                if (btn_amount.isSelected()) {
                    // Amount discounts are stored multiplied by the active currency rate. With a
                    // rate of 25, typing 4 stores 100, and the prefill divides it back to 4.
                    // Setting one kind of discount zeroes the other, so only one of them is ever
                    // non-zero after a save.
                    item.setDiscount_in_amount(Double.valueOf(percentage.getText().toString().trim())*base.getCurrencyMode().getRate());
                    item.setDiscount(0.0);
                } else {
                    item.setDiscount(Double.valueOf(percentage.getText().toString().trim()));
                    item.setDiscount_in_amount(0);
                }
                Toast.makeText(getActivity(),name.getText().toString().trim(),Toast.LENGTH_LONG);

                item.save();

                //add all data to bus
                if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                    ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(item);
                }
                // The list is refreshed first. Then the labels of the still-open item dialog are
                // updated through itemCurrentlyEditable, so this dialog expects to be opened from
                // editAVariantInCart.
                initViewIII();
                initItemCurrentlyEdited();
                dialog_discout.dismiss();
            }
        });

        delete_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setNameOfDiscount("");
                item.setDiscount(Integer.valueOf(0));
                item.save();

                //add all data to bus
                if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                    ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(item);
                }
                initViewIII();
                initItemCurrentlyEdited();
                dialog_discout.dismiss();
            }
        });

        dialog_discout.show();

        // Runs after show(), prefilling the reason field with the item's stored reason.
        if (!TextUtils.isEmpty(item.getDiscountReason())) {
            name.setText(String.valueOf(item.getDiscountReason()));
        }

    }



    /**
     * Show dialog for adding a note to an item in an order
     *
     * @param itemInOrder
     */
    public void setNoteOfItem(final ItemsInOrder itemInOrder) {
        final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity())
                .neutralText(getResources().getString(R.string.Back))
                .title(R.string.Note)
                .customView(R.layout.name_of_order, false)
                .build();
        final android.view.View dialog_view = modal_name.getCustomView();
        final Button button = (Button) dialog_view.findViewById(R.id.button);
        final TextView name_of_order = (TextView) dialog_view.findViewById(R.id.name);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    itemInOrder.setNote(name_of_order.getText().toString());
                    itemInOrder.save();
                    initViewIII();
                    initItemCurrentlyEdited();

                } catch (NullPointerException e) {
                }
                // The dialog is dismissed even when saving the note throws.
                modal_name.dismiss();
            }
        });
        // The field starts empty with the current note only as a hint. Confirming without typing
        // stores an empty note.
        name_of_order.setHint(itemInOrder.getNote());
        modal_name.show();
    }

    /**
     * Show a dialog for one variant-plusButton/textView/minusButton
     *
     * @param item
     */
    @Override
    public void editAVariantInCart(final ItemsInOrder item) {
        if (!CheckBeforeAddDataToCart(false)) {
            return;
        }
        // Captured before the dialog opens so the positive callback can turn the typed absolute
        // amount into a delta.
        final double oldAmount = item.getAmount();
        itemCurrentlyEditable = item;
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).title(item.getProductName())
                .positiveText(getResources().getString(R.string.Ok))
                .customView(R.layout.dialog_item_in_cart, false).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // Any failure, such as an empty or non-numeric amount, is swallowed and
                        // leaves the cart unchanged.
                        try {
                            double newAmount = Double.valueOf(itemInCartAmount.getText().toString());
                            double positiveOrNegative = newAmount - oldAmount;

                            //if amount of item is getting minus, then lock the screen
                            if (!(positiveOrNegative >= 0) && ((MainBackofficeActivity) getActivity()).getLoggedEmployee()!= null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1) {
                                MaterialDialog manager_pin_dialog = new MaterialDialog.Builder(getActivity()).customView(R.layout.manager_pin_layout, false).build();
                                lockScrener = new LockScrener(manager_pin_dialog, itemMinusListener, getActivity());
                                lockScrener.getLockDialog().show();
                            } else {
                                if (item.getItem() != null) {
                                    // Items linked to a catalog item go through addVariantToOrder
                                    // with the delta. Other items get the typed absolute amount
                                    // written directly.
                                    addVariantToOrder(item.getItem(), positiveOrNegative, null, item, false);
                                } else {
                                    item.setAmount(Double.valueOf(itemInCartAmount.getText().toString()));
                                    item.saveWithoutUpdate();
                                }

                                //add all data to bus
                                if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                                    ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(item);
                                }
                                // set data to views
                                initViewIII();
                            }
                        } catch (Exception e) {
                        }
                    }
                }).build();

        View rootView = dialog.getCustomView();
        itemInCartAmount = (EditText) rootView.findViewById(R.id.itemInCartAmount);
        final Button itemInCartMinus = (Button) rootView.findViewById(R.id.itemInCartMinus);
        final Button itemInCartPlus = (Button) rootView.findViewById(R.id.itemInCartPlus);
        itemInCartAddNote = (TextView) rootView.findViewById(R.id.itemInCartAddNote);
        itemInCartAddDiscount = (TextView) rootView.findViewById(R.id.itemInCartAddDiscount);
        itemInCartTaxTakeaway = (CheckBox) rootView.findViewById(R.id.TaxTakeawayToggle);
        LinearLayout taxTakeawayContainer = (LinearLayout) rootView.findViewById(R.id.taxTakeawayContainer);
        taxTakeawayContainer.setVisibility(View.GONE);
        // The takeaway toggle is shown only when the catalog item has a takeaway tax different
        // from its normal tax.
        if (item.getItem().getTakeawayTax() != null && !item.getItem().getTakeawayTax().getId().equals(item.getItem().getTax().getId())) {
            taxTakeawayContainer.setVisibility(View.VISIBLE);
        }
        LinearLayout addNoteLayout = (LinearLayout) rootView.findViewById(R.id.addnote);
        LinearLayout addDiscountlayout = (LinearLayout) rootView.findViewById(R.id.adddiscount);

        itemInCartTaxTakeaway.setChecked(item.isTaxTakeaway());
        initItemCurrentlyEdited();

        //if the order depends on another order and the item has no amount, show the returned amount
        if (order.getDependentOrder() != null && item.getAmount() == 0) {
            itemInCartAmount.setText(String.valueOf(item.getAmountReturn()));
        } else {
            itemInCartAmount.setText(String.valueOf(item.getAmount()));
        }


        itemInCartAmount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping clears the field and keeps the current amount as a hint. Confirming with
                // the field still empty fails to parse and changes nothing.
                itemInCartAmount.setText("");
                itemInCartAmount.setHint(String.valueOf(item.getAmount()));
            }
        });

        itemInCartTaxTakeaway.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleTakeaway(item);
            }
        });

        addNoteLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setNoteOfItem(itemCurrentlyEditable);
            }
        });

        addDiscountlayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSaleOnItem(itemCurrentlyEditable);
            }
        });

        itemInCartMinus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    itemInCartAmount.setText(String.valueOf((Double.valueOf(itemInCartAmount.getText().toString())) - 1));
                } catch (NumberFormatException e) {
                    // Text that does not parse is treated as 0, so minus gives -1.
                    itemInCartAmount.setText(String.valueOf(-1));
                }
            }
        });

        itemInCartPlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    itemInCartAmount.setText(String.valueOf((Double.valueOf(itemInCartAmount.getText().toString())) + 1));
                } catch (NumberFormatException e) {
                    // Text that does not parse is treated as 0, so plus gives 1.
                    itemInCartAmount.setText(String.valueOf(1));
                }
            }
        });
        // Keeps the soft keyboard hidden at open, so amounts are changed with the plus and minus
        // buttons unless the field is tapped.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.show();
    }

    /**
     * Event from InvoiceAdapter - add plus - more of this item to cart
     *
     * @param item
     */
    @Override
    public void itemAdd(final ItemsInOrder item) {
        // Catalog-linked items are added through addVariantToOrder. Others just get their stored
        // amount raised by one.
        if (item.getItem() != null) {
            addVariantToOrder(item.getItem(), 1, null, item, false);
        } else {
            item.setAmount(item.getAmount() + 1);
            item.saveWithoutUpdate();
            initViewIII();
        }
    }


    @Override
    public void toggleTakeaway(ItemsInOrder item) {
        // Switches to the tax the item is not currently marked as using. The checkbox value itself
        // is never read, so the item's own state decides.
        if (item.isTaxTakeaway()) {
            item.setTax(item.getItem().getTax());
        } else {
            item.setTax(item.getItem().getTakeawayTax());
        }

        item.saveWithoutUpdate();
        initViewIII();
    }

    /**
     * Event from InvoiceAdapter - minus - less of this item in cart
     *
     * @param item
     */
    @Override
    public void itemRemove(final ItemsInOrder item) {
        // Every single-step decrease by an employee outside group 1 needs a manager PIN. The item
        // is kept in itemCurrentlyEditable for itemMinusQuickListener to act on.
        if (((MainBackofficeActivity) getActivity()).getLoggedEmployee()!= null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1) {
            MaterialDialog manager_pin_dialog = new MaterialDialog.Builder(getActivity()).customView(R.layout.manager_pin_layout, false).build();
            itemCurrentlyEditable = item;
            lockScrener = new LockScrener(manager_pin_dialog, itemMinusQuickListener, getActivity());
            lockScrener.getLockDialog().show();
        } else {
            if (item.getItem() != null) {
                addVariantToOrder(item.getItem(), -1, null, item, false);
            } else {
                item.setAmount(item.getAmount() - 1);
                item.saveWithoutUpdate();
                initViewIII();
            }
        }
    }

    /**
     * Event from invoice list -delete- remove item from invoice
     *
     * @param position
     */
    @Override
    public void deleteInvoiceItem(int position) {
        if (!CheckBeforeAddDataToCart(false)) {
            return;
        }

        // Kept in the field so removeListener can find the row after the PIN dialog.
        this.position = position;
        // In an order that depends on another order the row is kept with amount 0 instead of being
        // deleted, and no PIN is asked.
        if (order.getDependentOrder() != null) {
            // The id filter is combined with the current order id, so only a row of this order can
            // match.
            ItemsInOrder item = new Select().from(ItemsInOrder.class).where("id=" + invoiceListAdapter.getItemInOrder(position).getId() + " AND orders = ?", order.getId()).executeSingle();
            item.setAmount(0);
            item.save();
            initViewIII();
        } else {
            if (((MainBackofficeActivity) getActivity()).getLoggedEmployee()!= null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1) {
                MaterialDialog manager_pin_dialog = new MaterialDialog.Builder(getActivity())
                        .customView(R.layout.manager_pin_layout, false)
                        .build();
                lockScrener = new LockScrener(manager_pin_dialog, removeListener, getActivity());
                lockScrener.getLockDialog().show();
            } else {
                new Delete().from(ItemsInOrder.class).where("id=" + invoiceListAdapter.getItemInOrder(position).getId() + " AND orders = ?", order.getId()).execute();
                initViewIII();
            }
        }

    }

    private void reloadLayout() {
        menu.findItem(R.id.setCurrency).setTitle(base.getCurrencyMode().getName());
        TextView currencyText = (TextView) rootView.findViewById(R.id.currency_text);
        if (base.getCurrencyMode() != null) {
            currencyText.setText(base.getCurrencyMode().getCurrency_symbol());
        } else {
            currencyText.setText(base.getBasedCurrency().getCurrency_symbol());
        }

        fillItemsBox(null);
        initView();
        setDataAdapter();
        initViewIII();
    }


    /**
     * Needs itemCurrentlyEditable and the item dialog's views to be set, which editAVariantInCart
     * does before calling it.
     */
    private void initItemCurrentlyEdited() {
        if (itemCurrentlyEditable.getDiscount() != 0) {
            itemInCartAddDiscount.setText(itemCurrentlyEditable.getDiscount() + "%");
            itemInCartAddDiscount.setTextColor(getResources().getColor(R.color.dark));
        } else if (itemCurrentlyEditable.getDiscount_in_amount() != 0) {
            // The amount discount is shown converted back by the current rate. A stored 100 at
            // rate 25 reads as 4 followed by the currency symbol. A percentage discount is checked
            // first and wins if both are set.
            itemInCartAddDiscount.setText(itemCurrentlyEditable.getDiscount_in_amount()/base.getCurrencyMode().getRate() + base.getCurrencyMode().getCurrency_symbol());
            itemInCartAddDiscount.setTextColor(getResources().getColor(R.color.dark));
        } else {
            itemInCartAddDiscount.setText(getResources().getString(R.string.AddDiscountOnItem) + " >");
            itemInCartAddDiscount.setTextColor(getResources().getColor(R.color.divider));
        }

        if (itemCurrentlyEditable.getNote() != null && !itemCurrentlyEditable.getNote().isEmpty()) {
            itemInCartAddNote.setText(itemCurrentlyEditable.getNote());
            itemInCartAddNote.setTextColor(getResources().getColor(R.color.dark));
        } else {
            itemInCartAddNote.setText(getResources().getString(R.string.AddNoteOnItem) + " >");
            itemInCartAddNote.setTextColor(getResources().getColor(R.color.divider));
        }
    }

    /**
     * Refresh data for currently active order invoice
     */
    public void initViewIII() {
        timer = new java.util.Date().getTime();

        setCustomer(order.getCustomer());
        setTable(order.getTable());

        dataItemsInInvoice.clear();
        // The static list is rebuilt from the database on every refresh, newest last_update first.
        for (ItemsInOrder data : new Select().from(ItemsInOrder.class).where("orders=?", order.getId()).orderBy("last_update DESC").execute()) {
            dataItemsInInvoice.add(data);
        }
        TextView textView50 = (TextView) rootView.findViewById(R.id.textView50);

        // Falls back to 0 when reading the order discount throws.
        orderDiscountAmount = 0;
        try {
            orderDiscountAmount = order.getDiscount();
        } catch (RuntimeException e) {
            orderDiscountAmount = 0;
        }
        orderDiscountReason = order.getDiscount_reason();
        // Order discounts are always treated as percentages here.
        orderDiscountInPercentage = true;

        if (order.getDiscount() > 0) {
            setTextSaleButton(order.getDiscount() + "%");

        } else {
            if (MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {
                setTextSaleButton(getActivity().getResources().getString(R.string.Discount));
            } else {
                setTextSaleButton(order.getDiscount() + "0%");
            }

        }

        if (!MyApplication.getAppContext().getResources().getBoolean(R.bool.is_phone)) {
            if (orderDiscountReason.isEmpty()) {
                textView50.setText(getActivity().getResources().getString(R.string.CustomerDiscount));
            } else
                textView50.setText(order.getDiscount_reason());
        }

        if (dataItemsInInvoice.size() == 0) {
            invoiceListview.setVisibility(View.GONE);
            invoiceListEmptyview.setVisibility(View.VISIBLE);
        } else {
            invoiceListview.setVisibility(View.VISIBLE);
            invoiceListEmptyview.setVisibility(View.GONE);
        }
        // Any open swipe background is closed before the rows change under it.
        touchListener.closeVisibleBG(null);
        invoiceListAdapter.setData(dataItemsInInvoice);
        invoiceListAdapter.notifyDataSetChanged();
        touchListener.setUnSwipeableRows(dataItemsInInvoice.size());
        touchListener.setUnClickableRows(dataItemsInInvoice.size());

        // Totals are recounted only after the list holds the current rows.
        recountTotalPrice();

        //update customer display bus
        if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
            ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().summary(order, base.getCurrencyMode().getCurrency_symbol());
        }
    }
}
