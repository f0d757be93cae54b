package cz.welrario.pos;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.adapter.RecyclerTouchListener;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.dialog.PaymentDialog;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.utils.Utils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Cashdesk screen for one open order and its cart list. It also receives the callbacks of the
 * barcode, item, amount, delivery and list dialogs. The views and lists are static, so they are
 * shared by every instance of this fragment.
 */
public class CashdeskFragment extends Fragment implements BarcodeNotFoundDialog.BarcodeNotFoundInterface, ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface, GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface, DeliveryDialog.DeliveryDialogInterface {

    static Button btn_save_tablet;
    static TextView customer_tablet;
    static Button gotopayTablet;
    static SearchView searchView;
    static TextView tableadd_tablet;
    static ArrayList<Items> items = new ArrayList<>();
    /**
     * This is the cart shown in the invoice list. resetData clears it in place and hands the same
     * list back to the adapter.
     */
    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<>();
    static View rootView = null;
    BarcodeNotFoundDialog barcodeNotFoundDialog;
    private Base base;
    protected PaymentDialog paymentDialog;
    protected LinearLayout returnHeaderList;
    private Orders order;
    MaterialDialog barcodeWarningDialog;


    /**
     * The label checks run in this order: status 7 first, then a transport type other than 1, then
     * transport type 1. The two transport branches apply only while the status is not 6. Phones
     * show the plain number without the currency symbol.
     */
    public void recountTotalPrice() {
        if (order != null && order.getStatus() == 7) {
            gotopayTablet.setText(getActivity().getResources().getString(R.string.APPROVED) + " " + String.format("%.2f", getTotal()) + " " + base.getCurrencyMode().getCurrency_symbol());
        } else if ((order != null && order.getTransport_option() != null && order.getTransport_option().getTransport_type_id() != 1) && (order != null && order.getStatus() != 6)) {
            gotopayTablet.setText(getActivity().getResources().getString(R.string.OnDelivery) + " " + String.format("%.2f", getTotal()) + " " + base.getCurrencyMode().getCurrency_symbol());
        } else if ((order != null && order.getTransport_option() != null && order.getTransport_option().getTransport_type_id() == 1) && (order != null && order.getStatus() != 6)) {
            gotopayTablet.setText(getActivity().getResources().getString(R.string.ReadyToPickup) + " " + String.format("%.2f", getTotal()) + " " + base.getCurrencyMode().getCurrency_symbol());
        } else {
            if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
                gotopayTablet.setText(String.format("%.2f", getTotal()));
            } else {
                gotopayTablet.setText(String.format("%.2f", getTotal()) + " " + base.getCurrencyMode().getCurrency_symbol());
            }
        }
    }

    /**
     * With no open order the total is 0. Coupon amounts linked to the order are subtracted first.
     * In the normal branch the result is then divided by the currency rate, e.g. (250 - 50) / 25 =
     * 8.00. The rounded branch uses the rounded cost and does not apply the rate, e.g. 99 - 10 =
     * 89.
     */
    public double getTotal() {
        if (order == null) {
            return 0;
        }

        Double totalCoupons = 0.d;
        List<Coupons> allLinkedCoupons = new Select().from(Coupons.class).where("orders = ?", order.getId()).execute();
        for (Coupons coupons : allLinkedCoupons)
            totalCoupons += coupons.getAmount();

        // rounded price only applies to currency code 203
        if (base.iscPref_rounded_price() && base.getCurrencyMode().getCurrency_code() == 203) {
            return order.getRoundedCost() - totalCoupons;
        } else {
            return (order.getCostTotal() - totalCoupons) / base.getCurrencyMode().getRate();
        }
    }

    /**
     * Each handled menu entry returns true so the item is consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.createItem:
                itemDialog(new Items());
                return true;
            case R.id.setBarcode:
                handWriteBarcode("");
                return true;

            case R.id.editItem:
               editItemBarcode();
                return true;
            case R.id.setBarcodeFromCamera:
                loadBarcodeFromCamera();
                return true;
            case R.id.splitorder:
                splitOrder();
                return true;
            case R.id.setCurrency:
                setCurrency(null);
                return true;

            //printer
            case R.id.checkinvoice:
                if (order != null) {
                    base.PrintCheckInvoice(order);
                }
                return true;
            case R.id.feedPaper:
                try {
                    final MaterialDialog dialogFeedPaper = new MaterialDialog.Builder(getActivity())
                            .customView(R.layout.dialog_feed_paper, false)
                            .negativeText(getResources().getString(R.string.Back))
                            .cancelable(true)
                            .canceledOnTouchOutside(true)
                            .build();

                    View rootview = dialogFeedPaper.getCustomView();
                    final EditText lines = (EditText) rootview.findViewById(R.id.lines);
                    final CheckBox header = (CheckBox) rootview.findViewById(R.id.header);
                    Button done = (Button) rootview.findViewById(R.id.done);
                    done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // If the line count is empty or not a number, the paper feed runs
                                // with 0 lines. The header checkbox is still respected.
                                base.PrintFeedPaper(header.isChecked(), Integer.parseInt(lines.getText().toString()));
                            } catch (NumberFormatException e) {
                                base.PrintFeedPaper(header.isChecked(), 0);
                            }
                            dialogFeedPaper.dismiss();
                        }
                    });
                    dialogFeedPaper.show();
                } catch (RuntimeException e) {
                }
                return true;


            case R.id.saveOrder:
                openSaveOrder();
                return true;

            case R.id.order:
                changeNameOfOrder();
                return true;

            case R.id.changetable:
                // This only navigates to the orders view when no order is open. With an open order
                // the item is consumed and nothing happens.
                if (order == null) ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_ORDERS());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i("CashdeskFragment", "onActivityCreated");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 20 re-enables the pay button for any result code, before the result is
        // dispatched below.
        if (requestCode == 20)
            gotopayTablet.setEnabled(true);
        Log.i("CashdeskFragment", "onActivityResult " + requestCode + " - " + resultCode + " - ");
        // Results for requests 1 and 2 reach the payment dialog only when an intent came back.
        // Request 1002 is passed on even without one.
        if ((requestCode == 1 || requestCode == 2) && intent != null) {
            paymentDialog.sumupResult(requestCode, resultCode, intent);
        } else if (requestCode == 1002) {
            paymentDialog.nexoResult(requestCode, resultCode, intent);
        } else if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
            // Rereads the order row by id, so closeOrder works on the stored state rather than the
            // in-memory object.
            Orders order = new Select().from(Orders.class).where("id = ?", this.order.getId()).executeSingle();
            closeOrder(order);
            resetData();
        } else if (resultCode == Activity.RESULT_OK && requestCode == 55) {
            // Only the VALUE of the first entry in the returned "data" list is used.
            ArrayList<HashMap<String, String>> returnedScans = (ArrayList<HashMap<String, String>>) intent.getExtras().getSerializable("data");
            HashMap<String, String> _returnedScans = returnedScans.get(0);
            getProductByScanner(_returnedScans.get("VALUE"));
        }

        // This runs after the chain above for every result. The ZXing parser returns null for
        // request codes that are not its own.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            if (scanResult.getContents() == null) {
                Log.i("MainActivity", "Cancelled from fragment");
            } else {
                // Contents starting with "cou" in any case are treated as coupons and stop here.
                // Nothing is looked up as a product for them.
                if ("cou".equalsIgnoreCase(scanResult.getContents().toString().substring(0, 3))) {
                    try {
                        getCoupon(scanResult.getContents());
                    } catch (NullPointerException e) {
                        Log.i("barcode", "error on getCoupon" + e);
                        //item is not saved in db yet
                    }
                    return;
                }

                try {
                    getProductByScanner(scanResult.getContents());
                } catch (NullPointerException e) {
                    Log.i("barcode", "error on getProductByScanner" + e);
                    //item is not saved in db yet
                }

            }
        }
    }

    /**
     * Checks run in a fixed order: the prefixes "sl", "sc" and "se" first, then an item barcode,
     * then a customer barcode, then an employee PIN. Only if all of these miss does the not-found
     * dialog open. A barcode shorter than two characters throws at the prefix check, is caught at
     * the end, and the method returns true with nothing done. False is returned only for an "sc"
     * code when CheckBeforeAddDataToCart refuses.
     */
    public boolean barcodeCheck(String barcode, Boolean showDialog) {
        try {
            // The prefix checks and all lookups below use the value returned by Utils.fixBarcode,
            // not the raw scan.
            barcode = Utils.fixBarcode(barcode);

            // barcode for set loyalty off for next purchase
            if ("sl".equalsIgnoreCase(barcode.substring(0, 2))) {
                // The whole barcode, lowercased, is passed to the task, including its prefix.
                new setLoyaltyOffNextPurchase().execute(barcode.toString().toLowerCase());
                return true;
            }

            // barcode for open customer account
            if ("sc".equalsIgnoreCase(barcode.substring(0, 2))) {
                if (!CheckBeforeAddDataToCart(true)) {
                    return false;
                }

                Customers customers = new Select().from(Customers.class).where("barcode=?", barcode).executeSingle();
                if (customers != null) {
                    setCustomer(customers);
                    Toast.makeText(getActivity(), customers.getFullName() + " načten.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            // barcode for employee login
            if ("se".equalsIgnoreCase(barcode.substring(0, 2))) {
                // Everything after the two-character prefix is the PIN, e.g. "se1234" gives 1234.
                int pin = Integer.valueOf(barcode.substring(2));
                Employees employee = new Select().from(Employees.class).where("pin=?", pin).executeSingle();
                if (employee != null) {
                    // Any open order is closed and saved before the employee changes.
                    if (order != null) closeOrder(order);
                    ((MainBackofficeActivity) getActivity()).updateEmployee(employee);
                    Toast.makeText(getActivity(), employee.getFirstname() + " " + employee.getSurname() + " přihlášen.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            Items item = null;
            item = new Select().from(Items.class).where("barcode = ?", barcode.toString()).executeSingle();

            if (!barcode.toString().isEmpty() && item != null) {
                // An item without a price still goes into the order with quantity 1. The warning
                // dialog is only shown alongside it.
                if (item.getPrice() == null) {
                    barcodeWarningDialog = new MaterialDialog.Builder(getActivity())
                            .customView(R.layout.dialog_image_text, false)
                            .positiveText(getResources().getString(R.string.Agree))
                            .cancelable(true)
                            .canceledOnTouchOutside(true)
                            .build();

                    View v = barcodeWarningDialog.getCustomView();
                    TextView text = (TextView) v.findViewById(R.id.image_text_txt);
                    LinearLayout l = (LinearLayout) v.findViewById(R.id.background);
                    l.setBackgroundColor(getResources().getColor(R.color.md_amber_400));
                    text.setText(R.string.setaprice);
                    ImageView image = (ImageView) v.findViewById(R.id.image_text_img);
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_report_problem_white_128dp));
                    barcodeWarningDialog.show();
                }

                initProductToOrder(item, 1.0);

            } else {
                Customers customers = new Select().from(Customers.class).where("barcode=?", barcode).executeSingle();
                if (customers != null) {
                    setCustomer(customers);
                    Toast.makeText(getActivity(), customers.getFullName() + " načten.", Toast.LENGTH_SHORT).show();
                } else {
                    //if barcode don't find, try find barcode in employees
                    Employees employee = new Select().from(Employees.class).where("pin=?", barcode).executeSingle();
                    if (employee != null) {
                        if (order != null) closeOrder(order);
                        ((MainBackofficeActivity) getActivity()).updateEmployee(employee);
                        Toast.makeText(getActivity(), employee.getFirstname() + " " + employee.getSurname() + " přihlášen.", Toast.LENGTH_SHORT).show();
                    } else if (item == null) {
                        barcodeNotFoundDialog.init(barcode);
                        barcodeNotFoundDialog.show(showDialog);
                    }
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            //daná barcode nemá dostatek znaku -> bezpečnostní opatření pokud by někdo stejně skenoval potraviny bez potřebné délky
        }
        return true;
    }

    /**
     * The last-changed time and the send flag are set and saved before the activity closes the
     * transaction.
     */
    public void closeOrder(Orders order) {
        order.setDate_of_last_changed(System.currentTimeMillis());
        order.setNeed_send_to_bo(true);
        order.save();

        ((MainBackofficeActivity) getActivity()).closeTransaction(order);

        if (base.isActiveShiftModule()) {
            // A shift is attached only for statuses 1, 3 and 4, and only when the shift module is
            // active.
            if (order.getStatus() == 1 || order.getStatus() == 3 || order.getStatus() == 4) {
                order.setShift(((MainBackofficeActivity) getActivity()).getCurrentShift());
            }
        }

        // For statuses 1 and 3 the customer display shows a thank-you, then the welcome screen 8
        // seconds later. Other statuses go straight to the welcome screen.
        if (order.getStatus() == 1 || order.getStatus() == 3) {
            if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected()) {
                ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().thanksYou(order);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The welcome screen is skipped if a new order was opened within the 8
                            // seconds. A NullPointerException, e.g. when the fragment no longer
                            // has an activity, is swallowed.
                            if (CashdeskFragment.this.order == null)
                                ((MainBackofficeActivity) CashdeskFragment.this.getActivity()).getCustomerDisplayBus().welcome();
                        } catch (NullPointerException e) {
                        }
                    }
                }, 8 * DateUtils.SECOND_IN_MILLIS);
            }
        } else if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected())
            ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().welcome();

        // Every close ends by resetting the screen to an empty cart.
        resetData();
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
                }).show();
    }

    static InvoiceListRecyclerView invoiceListAdapter;
    protected RecyclerView invoiceListview;
    TextView invoiceListEmptyview;

    private RecyclerTouchListener touchListener;

    /**
     * The order is cleared in both the fragment and the activity before recountTotalPrice runs.
     * Because of that, the pay button falls through to the plain branch and shows a total of 0.
     */
    private void resetData() {
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
        }
        if (order != null) {
            order = null;
            ((MainBackofficeActivity) getActivity()).setOrder(null);
        }

        ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle(((MainBackofficeActivity) getActivity()).getTitleCashdesk());

        //paybtn
        gotopayTablet.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_primary));

        // commit writes the open-order id 0 synchronously. The same editor is reused further down
        // for the customer reset, which goes through apply.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putLong("pref_open_order_id", 0);
        editor.commit();
        setStateCancelBtn(false);

        // save/cancel
        btn_save_tablet.setText(getActivity().getResources().getString(R.string.Orders));

        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            // This text is overwritten by recountTotalPrice below, once the cart is cleared.
            gotopayTablet.setText("0,00");
        } else {
            gotopayTablet.setText("0,00" + " " + base.getCurrencyMode().getCurrency_symbol());
        }

        returnHeaderList.setVisibility(View.GONE);
        tableadd_tablet.setSelected(false);

        refreshOrder();

        // phone cart reset
        if (getResources().getBoolean(R.bool.is_phone)) {
            resetPhoneUI();
        }

        // The cart must be emptied before the adapter and touch listener get its size, so they
        // receive 0 rows.
        dataItemsInInvoice.clear();
        recountTotalPrice();

        // If the list views or the touch listener are not set yet, the NullPointerException is
        // logged and the rest of the reset still runs.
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

        //delete selected customer on tablet
        resetCustomerLayout();

        //delete selected customer cashdesk
        editor.putLong("customer_id", 0);
        editor.apply();

        // tickets
        if (base.isPref_use_checks() && base.isShowFirstATickets()) {
            if (((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().isConnected())
                ((MainBackofficeActivity) getActivity()).getCustomerDisplayBus().welcome();
            ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_ORDERS());
        }

        // When logout after close is enabled, the employee switch runs after everything else has
        // been reset.
        if (base.iscPref_logout_after_close_order()) {
            changeEmployye();
        }
    }

    public void resetCustomerLayout() {
        customer_tablet.setText(getActivity().getResources().getString(R.string.AddCustomer));
        ((ImageView) rootView.findViewById(R.id.cashdesk_customer_avatar)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_person_add_black_24dp));
    }

    /**
     * With a table, the current order is either saved as new on that table or merged into one of
     * the table's open orders. When the table has none, it is saved directly. Without a table, the
     * user names the order and any table link is removed.
     */
    public void setNameOfOrder(final Tables table) {
        if (table != null) {
            // STATUS_ORDER is put into the SQL text. The table id is a bound parameter.
            List<Orders> moreOrder = new Select().from(Orders.class).where("status=" + base.STATUS_ORDER + " AND tables=?", table.getId()).execute();
            ArrayList<Orders> ordersDb = new ArrayList<>();
            ArrayList<String> orders = new ArrayList<>();
            orders.add(getActivity().getResources().getString(R.string.SaveAsNewOrder));
            if (moreOrder.size() > 0) {
                for (Orders order : moreOrder) {

                    Date date = new Date();
                    long diff = date.getTime() - order.getDate_of_created();

                    // Only the elapsed minutes appear, e.g. 150000 ms since creation gives "2".
                    String time = getActivity().getResources().getString(R.string.Before) + " " + String.format("%d ", TimeUnit.MILLISECONDS.toMinutes(diff), TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff))) + " " + getActivity().getResources().getString(R.string.min);
                    ordersDb.add(order);
                    orders.add(base.getTotalPriceOfOrder(order) + " | *" + time);
                }
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.SaveAs)
                        .items(orders)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int i, CharSequence text) {

                                // Entry 0 is "save as new order". Entry i maps to ordersDb.get(i -
                                // 1).
                                if (i == 0) {
                                    order.setTable(table);
                                    order.setStatus(base.STATUS_ORDER);
                                    order.setName(table.getName());
                                    CashdeskFragment.this.closeOrder(order);

                                    // clear customer account
                                    resetData();
                                } else {
                                    // merge the current order's items into the selected open order
                                    Orders ord = ordersDb.get(i - 1);

                                    // Items are moved to the chosen order before the current order
                                    // is deleted, so they survive the delete. The fragment then
                                    // continues with the chosen order.
                                    new Update(ItemsInOrder.class)
                                            .set("orders = " + ord.getId())
                                            .where("orders = ?", order.getId())
                                            .execute();

                                    order.delete();
                                    order = ord;
                                    order.setStatus(base.STATUS_ORDER);
                                    order.setName(table.getName());
                                    CashdeskFragment.this.closeOrder(order);

                                    // clear customer account
                                    resetData();
                                }

                            }
                        })
                        .show();
            } else {
                order.setTable(table);
                order.setStatus(base.STATUS_ORDER);
                order.setName(table.getName());
                closeOrder(order);

                // clear customer account
                resetData();
            }
        } else {

            Calendar rightNow = Calendar.getInstance();
            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String strDate = sdf.format(date).toString();

            new MaterialDialog.Builder(getActivity())
                    .title(R.string.NameOfOrder)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .neutralText(getActivity().getResources().getString(R.string.Back))
                    .input(order.getName(), "", new MaterialDialog.InputCallback() {

                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            // Empty input keeps the name the order already has. The table is
                            // cleared in both cases.
                            if (String.valueOf(input.toString()).isEmpty()) {
                                order.setTable(null);
                            } else {
                                order.setName(input.toString());
                                order.setTable(null);
                            }
                            order.setStatus(base.STATUS_ORDER);
                            CashdeskFragment.this.closeOrder(order);

                            // clear customer account
                            resetData();
                        }
                    }).show();
        }
    }
}
