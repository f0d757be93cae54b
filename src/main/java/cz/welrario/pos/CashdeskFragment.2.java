package cz.welrario.pos;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.dialog.PaymentDialog;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.object.ButtonsKeeper;
import cz.welrario.pos.utils.LockScrener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Main cashdesk screen. It implements the callback interfaces of the dialogs and adapters it
 * opens, so their results come back here.
 */
public class CashdeskFragment extends Fragment implements BarcodeNotFoundDialog.BarcodeNotFoundInterface, ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface, GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface, DeliveryDialog.DeliveryDialogInterface {
    /**
     * Static, so the root view, item list and invoice adapter are shared by every instance of this
     * fragment and outlive a recreated fragment.
     */
    static View rootView = null;
    static ArrayList<Items> items = new ArrayList<>();
    static InvoiceListRecyclerView invoiceListAdapter = null;
    private Base base;
    private final int TAB_CASHDESK_CALC = 0;
    private final int TAB_CASHDESK_OPTIONAL = 1;
    private final int TAB_CASHDESK_LIBRARY = 2;
    private final int TAB_CASHDESK_ORDER = 3;
    private int cashdesk_calc_type;
    /**
     * The backspace switch in optionalHandler matches the literals 1, 2 and 3, so these values
     * must stay in step with it.
     */
    private final int CASHDESK_CALC_TYP_PRICE = 1;
    private final int CASHDESK_CALC_TYP_MULTIPLE = 2;
    private final int CASHDESK_CALC_TYP_DISCOUNT = 3;
    private TextView cashdesk_calc_amount;
    private String bufferMultiple;
    private String bufferPrice;
    private String bufferDiscount;
    private TextView cashdesk_optional_amount;
    private EditText itemInCartAmount;
    /**
     * Static item being composed on the optional keypad. The keypad handlers write price, amount
     * and discount into it until it is added to the order.
     */
    private static ItemsInOrder cashdesk_optional_vio = null;
    int INT_MIN_ORDER_LAYOUT_WIDTH = 350;
    int INT_CATEGORY_LAYOUT_WIDTH = 105;
    int INT_PRODUCT_LAYOUT_WIDTH = 210;
    TextView activeTab = null;
    private Orders order = null;
    private ArrayList<ButtonsKeeper> btnkeeper = new ArrayList<>();
    private int position;
    /**
     * A plain click and a long click on the save button both open the same save-order flow.
     */
    View.OnClickListener handlerSaveOrder = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            openSaveOrder();
        }
    };
    View.OnLongClickListener handlerLongSaveOrder = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            openSaveOrder();
            return true;
        }
    };

    private ItemsInOrder itemCurrentlyEditable = null;
    private long startTimeWNR = 0L;
    private Handler customHandlerWNR = new Handler();

    View.OnClickListener HandlerSearchCustomer = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            addCustomer();

        }
    };
    private int TAB_ITEMS = 1;
    private int TAB_ORDER = 2;
    View.OnClickListener itemMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only an employee with manager = 1 whose PIN matches the one typed on the lock screen
            // may change the amount.
            Employees man = new Select().from(Employees.class).where("manager = 1 AND pin=?", lockScrener.getPin()).executeSingle();
            if (man != null) {
                // Difference between the typed amount and the stored one. For example, stored 3
                // and typed 5 gives 2, and typed 1 gives -2.
                double quantity = Double.valueOf(itemInCartAmount.getText().toString()) - itemCurrentlyEditable.getAmount();
                if (itemCurrentlyEditable.getItem() != null) {
                    addVariantToOrder(itemCurrentlyEditable.getItem(), quantity, null, itemCurrentlyEditable, false);
                    initViewIII();
                } else {
                    itemCurrentlyEditable.setAmount(Double.valueOf(itemInCartAmount.getText().toString()));
                    itemCurrentlyEditable.saveWithoutUpdate();
                }
                // Shows the stored amount again, so the field holds what was saved and not what
                // was typed.
                itemInCartAmount.setText(String.valueOf(itemCurrentlyEditable.getAmount()));
                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }
            // The PIN is cleared after both outcomes, so a failed attempt leaves no digits behind
            // for the next one.
            lockScrener.clearPin();
        }
    };
    View.OnClickListener itemMinusQuickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Employees man = new Select().from(Employees.class).where("manager = 1 AND pin=?", lockScrener.getPin()).executeSingle();
            if (man != null) {
                // One less than the stored amount. For example, 3 becomes 2.
                double quantity = itemCurrentlyEditable.getAmount() - 1;
                if (itemCurrentlyEditable.getItem() != null) {
                    addVariantToOrder(itemCurrentlyEditable.getItem(), quantity, null, itemCurrentlyEditable, false);
                    initViewIII();
                } else {
                    itemCurrentlyEditable.setAmount(quantity);
                    itemCurrentlyEditable.saveWithoutUpdate();
                }

                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }
            lockScrener.clearPin();
        }
    };
    private TextView cancelReason;
    View.OnClickListener HandlerAttachTable = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            addTable();

        }
    };
    View.OnClickListener handlerAddSaleToOrder = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            addDiscountOnOrder();

        }
    };
    LockScrener lockScrener;
    protected PaymentDialog paymentDialog;
    protected boolean toogleItemsToReturn = true;
    View.OnClickListener handlerToggleItemsToReturn = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            List<ItemsInOrder> iio = new Select().from(ItemsInOrder.class).where("orders=?", order.getId()).execute();
            // Flips the flag and redraws the order list with it.
            toogleItemsToReturn = !toogleItemsToReturn;
            initViewIII();

        }
    };
    View.OnClickListener removeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((MainBackofficeActivity) getActivity()).beep();
            // Removing a line needs the same manager PIN check as changing its amount.
            Employees man = new Select().from(Employees.class).where("manager = 1 AND pin=?", lockScrener.getPin()).executeSingle();
            if (man != null) {
                // The delete is limited to the current order as well as the row id, so a row with
                // that id in another order is not touched.
                new Delete().from(ItemsInOrder.class).where("id=" + invoiceListAdapter.getItemInOrder(position).getId() + " AND orders = ?", order.getId()).execute();
                initViewIII();
                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }
            lockScrener.clearPin();
        }
    };
    private Buttons dropButton = null;
    private boolean newCalcValue = true;
    View.OnClickListener stornoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Employees man = new Select().from(Employees.class).where("manager = 1 AND pin=?", lockScrener.getPin()).executeSingle();
            if (man != null) {

                // The change time is set before saving, so the stored order carries the moment it
                // was cancelled.
                order.setDate_of_last_changed(System.currentTimeMillis());
                order.setStatus(4);
                order.setCancel_reason(getResources().getString(R.string.CancelBeforePaid));
                // The fixed cancel text goes into cancel_reason, and the reason the user typed is
                // stored in the order name.
                order.setName(cancelReason.getText().toString());

                // The order is saved before it is closed and the screen data reset, so the stored
                // record keeps the new status.
                order.save();
                closeOrder(order);
                resetData();
                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }
            lockScrener.clearPin();

        }
    };
    View.OnClickListener HandlerClear = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelOrder();
        }
    };
    View.OnClickListener optionalHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every keypad press gives a 50 ms vibration and a beep as feedback.
            Vibrator v1 = (Vibrator) MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            v1.vibrate(50);
            ((MainBackofficeActivity) getActivity()).beep();
            switch (v.getId()) {
                case R.id.cashdesk_optional_multiple:
                    cashdesk_calc_type = CASHDESK_CALC_TYP_MULTIPLE;
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_negative:

                    // Toggles the leading minus on the typed price text. The stored price is set
                    // to the negated price before discount.
                    bufferPrice = bufferPrice.startsWith("-") ? bufferPrice.substring(1) : "-" + bufferPrice;
                    cashdesk_optional_vio.setPrice(-cashdesk_optional_vio.getPrice_before_discount());
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_discount:
                    cashdesk_calc_type = CASHDESK_CALC_TYP_DISCOUNT;
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_add:
                    // If the check fails, the break leaves the composed item unchanged and nothing
                    // is added.
                    if (!CheckBeforeAddDataToCart(true)) {
                        break;
                    }
                    // A free item with no catalog item needs a receipt name. Depending on the
                    // preference, the user is asked for it or the default name is used.
                    if (cashdesk_optional_vio.getItem() == null) {
                        if (base.getPref_ask_on_item_name()) {
                            final MaterialDialog mat = new MaterialDialog.Builder(getActivity()).neutralText(getResources().getString(R.string.Back)).title(R.string.NameOfItemOnReceipt).customView(R.layout.name_of_order, false).build();
                            View view = mat.getCustomView();
                            Button saveOrder = (Button) view.findViewById(R.id.button);
                            final TextView name_of_item = (TextView) view.findViewById(R.id.name);
                            saveOrder.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A blank or whitespace-only name falls back to the default
                                    // product name, which is also shown as the hint.
                                    if (name_of_item.getText().toString().trim().isEmpty()) {
                                        cashdesk_optional_vio.setName(base.getDefaultProductName());
                                    } else {
                                        cashdesk_optional_vio.setName(name_of_item.getText().toString());
                                    }
                                    ((MainBackofficeActivity) getActivity()).beep();
                                    // Price converted by the current currency rate. For example,
                                    // 10 before discount at rate 25 gives 250.
                                    cashdesk_optional_vio.setPrice(cashdesk_optional_vio.getPrice_before_discount() * base.getCurrencyMode().getRate());

                                    // The order is attached before saving, so the row belongs to
                                    // the current order.
                                    cashdesk_optional_vio.setOrders(order);
                                    cashdesk_optional_vio.save();
                                    // The customer display is updated only while it is connected.
                                    if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                                        ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(cashdesk_optional_vio);
                                    }
                                    initViewIII();
                                    // Starts a fresh item so the next keypad entry does not edit
                                    // the one just added.
                                    initCashdeskOptionalItem(null);
                                    mat.dismiss();
                                }
                            });
                            name_of_item.setHint(base.getDefaultProductName());
                            mat.show();
                        } else {
                            cashdesk_optional_vio.setName(base.getDefaultProductName());
                            ((MainBackofficeActivity) getActivity()).beep();
                            cashdesk_optional_vio.setOrders(order);
                            cashdesk_optional_vio.save();
                            if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                                ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(cashdesk_optional_vio);
                            }
                            initViewIII();
                            initCashdeskOptionalItem(null);
                        }
                    } else {
                        // For items routed to a printer, the quantity still to be printed is set
                        // to the full amount.
                        if (cashdesk_optional_vio.getItem().isShippingToPrinter()) {
                            cashdesk_optional_vio.setShippingToPrinter(cashdesk_optional_vio.getAmount());
                            cashdesk_optional_vio.setPrinter(cashdesk_optional_vio.getPrinter());
                        }
                        cashdesk_optional_vio.setOrders(order);
                        cashdesk_optional_vio.save();
                        if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                            ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(cashdesk_optional_vio);
                        }
                        initViewIII();
                        initCashdeskOptionalItem(null);


                        // Phone layouts go back to the item list tab at index 2. Tablet layouts
                        // show the grid again.
                        if (getResources().getBoolean(R.bool.is_phone)) {
                            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                            rootView.findViewById(R.id.itemsLayout).setVisibility(View.VISIBLE);
                            tabLayout.getTabAt(2).select();
                        } else {
                            rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.cashdesk_optional).setVisibility(View.GONE);
                        }
                    }
                    break;

                // Each digit key appends to the current entry and redraws the keypad display.
                case R.id.cashdesk_optional_0:
                    addCashdeskOptionalNumber("0");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_1:
                    addCashdeskOptionalNumber("1");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_2:
                    addCashdeskOptionalNumber("2");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_3:
                    addCashdeskOptionalNumber("3");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_4:
                    addCashdeskOptionalNumber("4");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_5:
                    addCashdeskOptionalNumber("5");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_6:
                    addCashdeskOptionalNumber("6");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_7:
                    addCashdeskOptionalNumber("7");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_8:
                    addCashdeskOptionalNumber("8");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_9:
                    addCashdeskOptionalNumber("9");
                    reloadCashdeskOptional();
                    break;
                case R.id.cashdesk_optional_point:
                    addCashdeskOptionalNumber(".");
                    reloadCashdeskOptional();
                    break;

                // Backspace works on the buffer of the current entry mode. Once that buffer is
                // empty, it steps back from discount to multiple to price.
                case R.id.cashdesk_optional_amount:
                case R.id.cashdesk_optional_amount_image:
                    switch (cashdesk_calc_type) {
                        case 1:
                            // Removes the last character and re-parses the rest. For example, "12"
                            // becomes "1" and gives price 1. A remainder that does not parse, such
                            // as "-", gives price 0.
                            if (bufferPrice != null && bufferPrice.length() > 0 && bufferPrice != "-") {
                                bufferPrice = bufferPrice.substring(0, bufferPrice.length() - 1);
                                if (bufferPrice.length() > 0) {
                                    try {
                                        cashdesk_optional_vio.setPrice(Double.parseDouble(bufferPrice));
                                    } catch (NumberFormatException e) {
                                        cashdesk_optional_vio.setPrice(0);
                                    }
                                } else
                                    cashdesk_optional_vio.setPrice(0);
                            } else
                                bufferPrice = "";
                            break;
                        // An empty quantity buffer resets the amount to 1. It returns to discount
                        // mode if a discount was typed, and to price mode otherwise.
                        case 2:
                            if (bufferMultiple != null && bufferMultiple.length() > 0) {
                                bufferMultiple = bufferMultiple.substring(0, bufferMultiple.length() - 1);
                                if (bufferMultiple.length() > 0)
                                    cashdesk_optional_vio.setAmount(Double.parseDouble(bufferMultiple));
                                else
                                    cashdesk_optional_vio.setAmount(1);
                            } else {
                                // bufferDiscount must be non-null here, because it is read without
                                // a null check.
                                if (bufferDiscount.length() > 0)
                                    cashdesk_calc_type = CASHDESK_CALC_TYP_DISCOUNT;
                                else
                                    cashdesk_calc_type = CASHDESK_CALC_TYP_PRICE;

                                cashdesk_optional_vio.setAmount(Double.parseDouble("1"));
                            }
                            break;
                        // An empty discount buffer sets the discount to 0 and moves back to
                        // quantity mode.
                        case 3:
                            if (bufferDiscount != null && bufferDiscount.length() > 0) {
                                bufferDiscount = bufferDiscount.substring(0, bufferDiscount.length() - 1);
                                if (bufferDiscount.length() > 0)
                                    cashdesk_optional_vio.setDiscount((Integer.parseInt(bufferDiscount)));
                                else
                                    cashdesk_optional_vio.setDiscount((0));
                            } else {
                                cashdesk_calc_type = CASHDESK_CALC_TYP_MULTIPLE;
                                cashdesk_optional_vio.setDiscount((Integer.parseInt("0")));
                            }
                            break;
                    }
                    reloadCashdeskOptional();
                    break;
            }
        }
    };
    private String kiri = "";
    private String kanan = "";
    View.OnClickListener calcHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Vibrator v1 = (Vibrator) MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            v1.vibrate(50);
            ((MainBackofficeActivity) getActivity()).beep();
            switch (v.getId()) {
                case R.id.cashdesk_calc_0:
                    addCashdeskCalcNumber("0");
                    break;
                case R.id.cashdesk_calc_1:
                    addCashdeskCalcNumber("1");
                    break;
                case R.id.cashdesk_calc_2:
                    addCashdeskCalcNumber("2");
                    break;
                case R.id.cashdesk_calc_3:
                    addCashdeskCalcNumber("3");
                    break;
                case R.id.cashdesk_calc_4:
                    addCashdeskCalcNumber("4");
                    break;
                case R.id.cashdesk_calc_5:
                    addCashdeskCalcNumber("5");
                    break;
                case R.id.cashdesk_calc_6:
                    addCashdeskCalcNumber("6");
                    break;
                case R.id.cashdesk_calc_7:
                    addCashdeskCalcNumber("7");
                    break;
                case R.id.cashdesk_calc_8:
                    addCashdeskCalcNumber("8");
                    break;
                case R.id.cashdesk_calc_9:
                    addCashdeskCalcNumber("9");
                    break;
                case R.id.cashdesk_calc_point:
                    // An operator or point pressed on a fresh value is prefixed with 0, so the
                    // expression never starts bare. For example, pressing + first shows "0+".
                    if (newCalcValue) cashdesk_calc_amount.setText("0.");
                    else addCashdeskCalcNumber(".");
                    // After any of these keys the value is no longer fresh, so later keys append
                    // to it.
                    newCalcValue = false;
                    break;
                case R.id.cashdesk_calc_plus:
                    if (newCalcValue) cashdesk_calc_amount.setText("0+");
                    else addCashdeskCalcNumber("+");
                    newCalcValue = false;
                    break;
                case R.id.cashdesk_calc_minus:
                    if (newCalcValue) cashdesk_calc_amount.setText("0-");
                    else addCashdeskCalcNumber("-");
                    newCalcValue = false;
                    break;
                case R.id.cashdesk_calc_multiple:
                    if (newCalcValue) cashdesk_calc_amount.setText("0*");
                    else addCashdeskCalcNumber("×");
                    newCalcValue = false;
                    break;
                case R.id.cashdesk_calc_divider:
                    if (newCalcValue) cashdesk_calc_amount.setText("0÷");
                    else addCashdeskCalcNumber("÷");
                    newCalcValue = false;
                    break;
                case R.id.cashdesk_calc_turn:
                    // Toggles a leading minus on the whole text. For example, "12" becomes "-12",
                    // then "12" again.
                    if (newCalcValue) cashdesk_calc_amount.setText("-0");
                    else
                        cashdesk_calc_amount.setText(cashdesk_calc_amount.getText().toString().startsWith("-") ? cashdesk_calc_amount.getText().toString().substring(1) : "-" + cashdesk_calc_amount.getText().toString());
                    newCalcValue = false;
                    break;
                case R.id.cashdesk_calc_amount_image:
                    try {
                        // Drops the last character. An empty result is shown as "0" and marked
                        // fresh.
                        cashdesk_calc_amount.setText(cashdesk_calc_amount.getText().toString().substring(0, cashdesk_calc_amount.getText().toString().length() - 1));
                        if (cashdesk_calc_amount.getText().toString().isEmpty()) {
                            cashdesk_calc_amount.setText("0");
                            newCalcValue = true;
                        }
                    } catch (StringIndexOutOfBoundsException e) {
                        cashdesk_calc_amount.setText("0");
                        newCalcValue = true;
                    }
                    break;
                case R.id.cashdesk_calc_amount:
                    // Tapping the amount evaluates it and shows it with two decimals.
                    // Locale.CANADA keeps the decimal point, which matches the point key. For
                    // example, a result of 7 shows as 7.00.
                    cashdesk_calc_amount.setText(String.format(Locale.CANADA, "%.2f", calcStringToDouble(cashdesk_calc_amount.getText().toString())));
                    break;
                case R.id.currency_text:
                    final ArrayList<ExchangeRates> currencies = new ArrayList<>();
                    ArrayList<String> currenciesText = new ArrayList<>();
                    List<ExchangeRates> currency = new Select().from(ExchangeRates.class).orderBy("name ASC").execute();
                    currencies.clear();

                    // The picker opens only when more than one rate exists. With zero or one rate,
                    // the tap does nothing.
                    if (currency.size() > 1) {

                        for (ExchangeRates item : currency) {
                            currencies.add(item);
                            currenciesText.add(item.getName() + " | " + item.getRate() + " " + base.getBasedCurrency().getCurrency_symbol());
                        }
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.CurrencyText)
                                .items(currenciesText)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        // The list index picks from currencies, which was filled
                                        // in the same order as the displayed texts.
                                        base.setCurrencyMode(currencies.get(position));
                                        ((TextView) rootView.findViewById(R.id.currency_text)).setText(base.getCurrencyMode().getCurrency_symbol());
                                    }
                                })
                                .show();
                    }

                    break;
            }
        }

    };
    TabLayout tabLayout;
    protected Items tempItem;
    private int width_of_display = 0;
    private int height_of_display = 0;
    private float button_keeper_size = 0;
    private int num_of_buttons_in_row = 0;


    View.OnClickListener itemDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The item dialog opens only after a matching manager PIN.
            Employees man = new Select().from(Employees.class).where("manager = 1 AND pin=?", lockScrener.getPin()).executeSingle();
            if (man != null) {

                // tempItem must be set before this listener runs, because it is passed to the
                // dialog as it is.
                new ItemDialog(getActivity(), tempItem).show();
                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }

            lockScrener.clearPin();
        }
    };

    private FloatingActionButton fabBack = null;
    public View.OnClickListener handlerGoToPay = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            paymentDialog();
        }
    };
    protected ArrayList<String> containersString = new ArrayList<>();
    MaterialDialog barcodeWarningDialog = null;

}
