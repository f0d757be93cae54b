package cz.welrario.pos;

import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.activeandroid.query.Select;
import com.github.clans.fab.FloatingActionButton;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Taxes;
import java.util.ArrayList;
import java.util.List;

public class CashdeskFragment extends Fragment implements BarcodeNotFoundDialog.BarcodeNotFoundInterface,
        ItemAmountDialog.ItemAmountDialogInterface,
        ItemDialog.ItemDialogInterface,
        GridViewAdapterItems.PhoneItemsListInterface,
        InvoiceListRecyclerView.CashdeskFragment,
        Base.BaseInterface,
        DeliveryDialog.DeliveryDialogInterface {


    static View rootView = null;

    private int cashdesk_calc_type; // 1 - price, 2 - amount, 3 - discount
    private String soal;
    private boolean newCalcValue;
    private String bufferPrice;
    private String bufferMultiple;
    private String bufferDiscount;
    private TextView cashdesk_calc_amount, cashdesk_optional_amount;
    static TextView tableadd_tablet;
    static ImageView tableicon_tablet;
    private static ItemsInOrder cashdesk_calc_vio = null;
    private static ItemsInOrder cashdesk_optional_vio = null;
    private Orders order;
    private Base base;
    protected FloatingActionButton openOrderSaleFab;
    protected TextView openOrderSale;
    FloatingActionButton btn_cancel_order_fab;
    static Button btn_save_tablet;
    Button btn_clear_tablet;
    private double[][] itemsInOrderSaved;
    private String kiri; // expression part left of the operand, set by ambilAngkaKiri
    private String kanan; // expression part right of the operand, set by ambilAngkaKanan

    private void turnOff() {
        ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_TURN_OFF());
    }

    /**
     * Keeps any two of + - × ÷ and the point from standing next to each other. The display must
     * not be empty, because its last character is read.
     */
    private void addCashdeskCalcNumber(String number) {
        if (number.equals("+") || number.equals(".") || number.equals("-") || number.equals("÷") || number.equals("×")) {
            char lastChar = cashdesk_calc_amount.getText().toString().charAt(cashdesk_calc_amount.getText().toString().length() - 1);
            if (lastChar == '+' || lastChar == '.' || lastChar == '-' || lastChar == '÷' || lastChar == '×') {
                return;
            }
        }
        // Right after a reset the display shows "0", and the first key replaces it instead of
        // being appended.
        if (newCalcValue) {
            cashdesk_calc_amount.setText(number);
        } else {
            cashdesk_calc_amount.setText(cashdesk_calc_amount.getText().toString() + number);
        }
        newCalcValue = false;
    }

    /**
     * Each key is appended to the buffer of the active mode. If the buffer does not parse, the
     * previous value is kept.
     */
    private void addCashdeskOptionalNumber(String number) {
        switch (cashdesk_calc_type) {
            case 3://% case
                // A point is not added to the discount, because the discount is parsed as an int.
                if (number != ".") {
                    bufferDiscount = bufferDiscount + number;
                    try {
                        cashdesk_optional_vio.setDiscount(Integer.parseInt(bufferDiscount));
                    } catch (NumberFormatException e) {
                    }
                }
                break;
            case 2://ks case
                bufferMultiple = bufferMultiple + number;
                try {
                    cashdesk_optional_vio.setAmount(Double.parseDouble(bufferMultiple));
                } catch (NumberFormatException e) {
                }
                break;
            case 1://price case
                bufferPrice = bufferPrice + number;
                try {
                    cashdesk_optional_vio.setPrice(Double.parseDouble(bufferPrice));
                } catch (NumberFormatException e) {
                    // A buffer holding only "." fails to parse. With a leading zero it becomes
                    // "0.", which parses as 0.0, and the buffer keeps the zero.
                    try {
                        bufferPrice = "0" + bufferPrice;
                        cashdesk_optional_vio.setPrice(Double.parseDouble(bufferPrice));
                    } catch (NumberFormatException t) {
                    }
                }
                break;
        }
    }

    /**
     * Returns the single character at paramInt as a String. It throws when the index is out of
     * range.
     */
    String stringDi(String paramString, int paramInt) {
        String str = paramString.substring(paramInt, paramInt + 1);
        return str;
    }

    /**
     * Evaluates the calculator display text, for example "2+3×4" becomes "2+12.0" and then "14.0".
     * Each pass of operasi rewrites soal, so the loops run until no operator is left. The input
     * must be non-empty, since stringDi throws on an index past the end.
     */
    double calcStringToDouble(String bareString) {
        soal = bareString;

        // '-' is used as the subtraction operator, a leading one stays as the sign
        soal = soal.replace('-', '_');

        if (stringDi(soal, 0).equals("_"))
            soal = "-" + soal.substring(1);

        // Only one trailing operator is dropped, so a half-typed "5+" evaluates as 5.
        if (stringDi(soal, soal.length() - 1).equals("+")) {
            soal = soal.substring(0, soal.length() - 1);
        } else if (stringDi(soal, soal.length() - 1).equals("_")) {
            soal = soal.substring(0, soal.length() - 1);
        } else if (stringDi(soal, soal.length() - 1).equals("×")) {
            soal = soal.substring(0, soal.length() - 1);
        } else if (stringDi(soal, soal.length() - 1).equals("÷")) {
            soal = soal.substring(0, soal.length() - 1);
        }

        while (operasi(soal, "×", "÷")) ;
        while (operasi(soal, "+", "_")) ;

        double i = 0.0;

        try {
            i = Double.parseDouble(soal);
        } catch (NumberFormatException e) {
            i = 0.0;
        }

        return i;
    }

    /**
     * Reads the number that ends just before index paramInt and keeps everything left of it in
     * kiri. An empty or unparsable left operand is not caught here, and Double.parseDouble throws
     * NumberFormatException to the caller.
     */
    Double ambilAngkaKiri(String paramString, int paramInt) {
        int i = paramInt - 1;
        kiri = "";
        while ((i >= 0) && (!stringDi(paramString, i).equals("+")) && (!stringDi(paramString, i).equals("_")) && (!stringDi(paramString, i).equals("×")) && (!stringDi(paramString, i).equals("÷"))) {
            i--;
        }
        String str = paramString.substring(i + 1, paramInt);
        kiri = paramString.substring(0, i + 1);
        return Double.parseDouble(str);
    }

    /**
     * Reads the number that starts just after index paramInt and keeps the rest in kanan. An empty
     * or unparsable right operand counts as 0.0.
     */
    Double ambilAngkaKanan(String paramString, int paramInt) {
        int i = paramInt + 1;
        kanan = "";
        while ((i < paramString.length()) && (!stringDi(paramString, i).equals("+")) && (!stringDi(paramString, i).equals("_")) && (!stringDi(paramString, i).equals("×")) && (!stringDi(paramString, i).equals("÷"))) {
            i++;
        }
        String str1 = paramString.substring(paramInt + 1, i);
        kanan = paramString.substring(i, paramString.length());

        double d = 0.0;

        try {
            d = Double.parseDouble(str1);
        } catch (NumberFormatException e) {
            d = 0.0;
        }

        return d;
    }

    /**
     * Reduces the leftmost occurrence of either operator and writes the result back into soal. It
     * returns after one reduction, so the callers loop. A negative result is written with '-', not
     * '_', so later passes read it as a sign and not as an operator.
     */
    boolean operasi(String paramString1, String paramString2, String paramString3) {
        for (int i = 0; i < paramString1.length(); i++) {
            if (stringDi(paramString1, i).equals(paramString2)) {
                double d5;
                Double d = ambilAngkaKiri(paramString1, i);
                Double d2 = ambilAngkaKanan(paramString1, i);

                switch (paramString2) {
                    case "×":
                        d5 = d * d2;
                        break;
                    case "÷":
                        // Division by zero yields Double.MAX_VALUE instead of Infinity or NaN.
                        d5 = d2 != 0 ? d / d2 : Double.MAX_VALUE;
                        break;
                    case "_":
                        d5 = d - d2;
                        break;
                    case "+":
                        d5 = d + d2;
                        break;
                    default:
                        d5 = 0;
                        break;
                }
                soal = kiri + d5 + kanan;
                return true;
            }
            if (stringDi(paramString1, i).equals(paramString3)) {
                double d1;
                Double d3 = ambilAngkaKiri(paramString1, i);
                Double d4 = ambilAngkaKanan(paramString1, i);

                switch (paramString3) {
                    case "×":
                        d1 = d3 * d4;
                        break;
                    case "÷":
                        d1 = d4 != 0 ? d3 / d4 : Double.MAX_VALUE;
                        break;
                    case "_":
                        d1 = d3 - d4;
                        break;
                    case "+":
                        d1 = d3 + d4;
                        break;
                    default:
                        d1 = 0;
                        break;
                }
                soal = kiri + d1 + kanan;
                return true;
            }
        }
        return false;
    }


    private void initCashdeskCalc() {
        Boolean tax = true;
        cashdesk_calc_amount.setText("0");
        newCalcValue = true;
        cashdesk_calc_vio = new ItemsInOrder();
        cashdesk_calc_vio.setItem(null);
        cashdesk_calc_vio.setAmount(1);
        cashdesk_calc_vio.setDate_of_created(System.currentTimeMillis());
        cashdesk_calc_vio.setPrice(0);
        cashdesk_calc_vio.setNameOfDiscount(getResources().getString(R.string.Discount));
        // The starting tax is the used tax with the lowest rate.
        cashdesk_calc_vio.setTax((Taxes) new Select().from(Taxes.class).where("used =?", tax).orderBy("tax ASC").executeSingle());
        cashdesk_calc_vio.setName(base.getDefaultProductName());

        List<Taxes> tax_list = new Select().from(Taxes.class).where("used =?", tax).orderBy("tax ASC").execute();

        final TableRow taxes_table = (TableRow) rootView.findViewById(R.id.cashdesk_calc_taxes);
        final List<Button> tax_buttons = new ArrayList<Button>();

        taxes_table.removeAllViews();

        for (final Taxes t : tax_list) {
            final Button finalTaxButton1 = new Button(getActivity());
            // With a single tax there is nothing to pick, so its button acts as the equals key.
            if (tax_list.size() == 1) {
                finalTaxButton1.setText("=");
            } else {
                finalTaxButton1.setText(t.getName());
            }
            TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
            // Splits the row into equal widths, whatever the number of taxes.
            lp.weight = 1.0f / tax_list.size();
            finalTaxButton1.setLayoutParams(lp);
            finalTaxButton1.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_accent));
            finalTaxButton1.setTextColor(getActivity().getResources().getColor(R.color.icons));
            finalTaxButton1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
            // The hint holds the tax's cloudId, and the click uses it to look the tax up again.
            finalTaxButton1.setHint(String.valueOf(t.getCloudId()));
            tax_buttons.add(finalTaxButton1);

            finalTaxButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Nothing is added until something has been typed since the last reset.
                    if (!newCalcValue) {
                        cashdesk_calc_vio.setTax((Taxes) new Select().from(Taxes.class).where("cloudId = ?", finalTaxButton1.getHint()).executeSingle());

                        if (!CheckBeforeAddDataToCart(true)) return;

                        ((MainBackofficeActivity) getActivity()).beep();

                        cashdesk_calc_vio.setName(base.getDefaultProductName());
                        cashdesk_calc_vio.setPrice(calcStringToDouble(cashdesk_calc_amount.getText().toString()));

                        cashdesk_calc_vio.setOrders(order);
                        cashdesk_calc_vio.save();
                        if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                            ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().addToCart(cashdesk_calc_vio);
                        }
                        // After saving, the calculator is rebuilt so that the next entry starts
                        // from a new ItemsInOrder.
                        initViewIII();
                        initCashdeskCalc();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.FillAmount), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            taxes_table.addView(finalTaxButton1);
        }
    }

    /**
     * The item may be null. Each NullPointerException below falls back to a default liability, tax
     * or name.
     */
    private void initCashdeskOptionalItem(Items item) {
        cashdesk_optional_vio = null;
        bufferPrice = "";
        bufferMultiple = "";
        bufferDiscount = "";
        Boolean tax = true;
        cashdesk_calc_type = 1;
        cashdesk_optional_amount = (TextView) rootView.findViewById(R.id.cashdesk_optional_amount);
        cashdesk_optional_amount.setText("0");
        cashdesk_optional_vio = new ItemsInOrder();
        cashdesk_optional_vio.setItem(item);
        cashdesk_optional_vio.setAmount(1);

        try {
            cashdesk_optional_vio.setLiability_tender(item.getLiability_tender());
        } catch (NullPointerException e) {
            cashdesk_optional_vio.setLiability_tender(0);
        }

        cashdesk_optional_vio.setDate_of_created(System.currentTimeMillis());
        cashdesk_optional_vio.setPrice(0);
        cashdesk_optional_vio.setNameOfDiscount(getResources().getString(R.string.Discount));

        try {
            cashdesk_optional_vio.setTax(item.getTax());
        } catch (NullPointerException e) {
            // The fallback tax is the used tax marked as default first.
            cashdesk_optional_vio.setTax((Taxes) new Select().from(Taxes.class).where("used =?", tax).orderBy("default_tax DESC, used ASC").executeSingle());
        }

        try {
            cashdesk_optional_vio.setName(item.getName());
        } catch (NullPointerException e) {
            cashdesk_optional_vio.setName(base.getDefaultProductName());
        }

        List<Taxes> tax_list = new Select().from(Taxes.class).where("used =?", tax).orderBy("tax ASC").execute();

        final TableRow taxes_table = (TableRow) rootView.findViewById(R.id.cashdesk_optional_taxes);
        final List<Button> tax_buttons = new ArrayList<Button>();

        taxes_table.removeAllViews();

        for (final Taxes t : tax_list) {
            final Button finalTaxButton1 = new Button(getActivity());
            finalTaxButton1.setText(t.getName());

            // An item that has its own tax cannot have it changed here.
            if (item != null && item.getTax() != null)
                finalTaxButton1.setEnabled(false);
            else
                finalTaxButton1.setEnabled(true);

            TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
            lp.weight = 1.0f / tax_list.size();
            finalTaxButton1.setLayoutParams(lp);
            finalTaxButton1.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_accent));
            finalTaxButton1.setTextColor(getActivity().getResources().getColor(R.color.icons));
            finalTaxButton1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
            // Unlike the calculator row, this hint holds the tax rate. Clicking looks the tax up
            // by that rate, and selection below is matched by the rate's string form.
            finalTaxButton1.setHint(String.valueOf(t.getTax()));
            tax_buttons.add(finalTaxButton1);

            finalTaxButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (Button b : tax_buttons) {
                        b.setSelected(false);
                    }
                    ((MainBackofficeActivity) getActivity()).beep();
                    cashdesk_optional_vio.setTax((Taxes) new Select().from(Taxes.class).where("used AND tax = ?", finalTaxButton1.getHint()).executeSingle());
                    view.setSelected(true);
                }
            });
            taxes_table.addView(finalTaxButton1);
        }

        if (cashdesk_optional_vio.getTax() != null) {
            for (Button b : tax_buttons) {
                if (String.valueOf(cashdesk_optional_vio.getTax().getTax()).equals(String.valueOf(b.getHint()))) {
                    b.setSelected(true);
                }
            }
        } else {
            // This throws when there are no used taxes, since the list is then empty.
            tax_buttons.get(0).setSelected(true);
        }

        // A row with a single button offers no choice, so it is hidden.
        if (tax_buttons.size() < 2) taxes_table.removeAllViews();

        reloadCashdeskOptional();
    }

    public boolean openOrder() {
        order = ((MainBackofficeActivity) getActivity()).getOrder();
        // A new order is saved at once so that it has an id for the item query below.
        if (order == null) {
            order = new Orders(getActivity(), base);
            order.save();
            ((MainBackofficeActivity) getActivity()).setOrder(order);
        }
        order.setBase(base);
        order.setContext(getActivity());
        List<ItemsInOrder> itemsInOrder = new Select().from(ItemsInOrder.class).where("orders=?", order.getId()).execute();
        // id and amount of every item of the order as opened
        itemsInOrderSaved = new double[itemsInOrder.size()][2];
        int i = 0;
        for (ItemsInOrder iio : itemsInOrder) {
            itemsInOrderSaved[i][0] = iio.getId();
            itemsInOrderSaved[i][1] = iio.getAmount();
            i++;
        }
        ((MainBackofficeActivity) getActivity()).setActionBarTitle(order.getName());
        setStateCancelBtn(true);
        btn_save_tablet.setText(getActivity().getResources().getString(R.string.Save));
        setCustomer(order.getCustomer());
        return true;
    }

    protected void setStateCancelBtn(boolean enable) {
        // The phone and tablet layouts each have a different cancel control, and only the one on
        // the current layout is set.
        if (getResources().getBoolean(R.bool.is_phone)) {
            btn_cancel_order_fab.setEnabled(enable);
        } else {
            btn_clear_tablet.setEnabled(enable);
        }
    }

    /**
     * Puts the customer, table and sale labels back to their empty "add" state.
     */
    private void refreshOrder() {
        ((TextView) rootView.findViewById(R.id.textView32)).setText(R.string.AddCustomer);
        ((ImageView) rootView.findViewById(R.id.cashdesk_customer_avatar)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_person_add_black_24dp));
        tableadd_tablet.setText(getActivity().getResources().getString(R.string.AddTable));
        tableicon_tablet.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_add_black_24dp));
        setTextSaleButton("0%");
    }

    protected void setTextSaleButton(String text) {
        if (isMobileLayout()) {
            openOrderSaleFab.setLabelText(text);
        } else {
            openOrderSale.setText(text);
        }
    }

    protected boolean isMobileLayout() {
        return getResources().getBoolean(R.bool.is_phone);
    }
}
