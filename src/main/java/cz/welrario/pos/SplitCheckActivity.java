/*
 * Splits one saved order into two: the screen creates a new order on the same table, gives it a
 * zero-amount copy of every row of the original, and lets the user move quantities across by tap
 * or by typed number. The static lists variantInOrder and moveVariants are parallel by index, so
 * position i in one is always the counterpart of position i in the other, and every move is saved
 * to the database at once. Saving names the new order, drops zero-amount rows, flags both orders
 * for the backoffice and syncs or queues them. Back, or any other menu item, returns the moved
 * amounts and deletes the new order. FinishTransaction closes each order in turn and ends the
 * screen once both are done.
 */
package cz.welrario.pos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.adapter.OrderSplitAdapter;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.OrderException;
import cz.welrario.pos.models.Orders;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves both as the adapter's target for the two move buttons and as the listener that Base
 * reports order outcomes to.
 */
public class SplitCheckActivity extends Base implements OrderSplitAdapter.LoadOrderActivity, Base.BaseInterface {

    protected LoadingDialog pDialog;
    /**
     * Static, so the adapter, the list view and both item lists are shared by every instance of
     * this screen; onCreate clears the lists before refilling them.
     */
    static OrderSplitAdapter orderSplitAdapter;
    static ListView splitOrderListview;
    static ArrayList<ItemsInOrder> moveVariants = new ArrayList<>();
    static ArrayList<ItemsInOrder> variantInOrder = new ArrayList<>();
    /**
     * The order being split; FinishTransaction sets it to null once it is closed.
     */
    Orders order = null;
    /**
     * The new order that receives moved items, saved before any copies are made; FinishTransaction
     * also sets it to null.
     */
    Orders splitOrder = null;
    Base base;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_apply, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The save item performs the split; every other item, including the Up arrow, undoes it
     * through onBackPressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.action_save:
                // Rows left at zero (the copies saved in onCreate, emptied originals) don't count.
                if (new Select().from(ItemsInOrder.class).where("orders=?", splitOrder.getId()).where("amount <> ?", 0).execute().size() ==0){
                    Toast.makeText(this, "Nelze pracovat s prázdnou objednávkou", Toast.LENGTH_LONG).show();
                    return false;
                }

                // Also refuses when every unit has been moved, since the original would be left
                // empty.
                if (new Select().from(ItemsInOrder.class).where("orders=?", order.getId()).where("amount <> ?", 0).execute().size() ==0){
                    Toast.makeText(this, "Nelze pracovat s prázdnou objednávkou", Toast.LENGTH_LONG).show();
                    return false;
                }
                // The save runs from the dialog's own button, so leaving with Back changes neither
                // order.
                final MaterialDialog modal_name =  new MaterialDialog.Builder(this)
                        .neutralText(getResources().getString(R.string.Back))
                        .customView(R.layout.name_of_order, false)
                        .build();
                View gg = modal_name.getCustomView();
                Button button = (Button) gg.findViewById(R.id.button);
                final TextView name_of_order = (TextView) gg.findViewById(R.id.name);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pDialog.show(getResources().getString(R.string.PleaseWait));
                        try {
                            // An empty field falls back to the same default shown as the hint,
                            // e.g. "Table 5" becomes "Table 5 - 1".
                            if (name_of_order.getText().toString().isEmpty()){
                                splitOrder.setName(order.getName()+ " - 1");
                            } else {
                                splitOrder.setName(name_of_order.getText().toString());
                            }

                            // Removes every ItemsInOrder row whose amount is zero, with no order
                            // filter, so untouched copies and emptied originals are gone before
                            // the orders are saved.
                            new Delete().from(ItemsInOrder.class).where("amount = ?", 0).execute();
                            splitOrder.save();
                            splitOrder.setNeed_send_to_bo(true);
                            order.setNeed_send_to_bo(true);
                            // Keeps references because FinishTransaction sets the fields to null,
                            // and both orders are still needed further down.
                            Orders savedSplitOrder = splitOrder;
                            Orders savedOrder = order;

                            // When the backoffice is reachable, both orders are synced; on an
                            // exception, or when offline, they are closed through
                            // FinishTransaction, which ends the screen after the second one.
                            if (((MyApplication)getApplication()).isBackoffice_online(SplitCheckActivity.this, "")){
                                try {
                                    splitOrder.syncWithBackoffice(getApplication(), base);
                                    order.syncWithBackoffice(getApplication(), base);
                                } catch (OrderException e) {
                                    FinishTransaction(splitOrder);
                                    FinishTransaction(order);
                                } catch (BackofficeException e) {
                                    splitOrder.setNeed_send_to_bo(true);
                                    splitOrder.save();
                                    FinishTransaction(splitOrder);
                                    order.setNeed_send_to_bo(true);
                                    order.save();
                                    FinishTransaction(order);
                                }
                            } else {
                                splitOrder.setNeed_send_to_bo(true);
                                splitOrder.save();
                                FinishTransaction(splitOrder);
                                order.setNeed_send_to_bo(true);
                                order.save();
                                FinishTransaction(order);
                            }
                            // Saves through the kept references, since the fields may already be
                            // null by now.
                            savedSplitOrder.save();
                            savedOrder.save();

                            // Stores the new order's id under pref_split_order_id; commit writes
                            // it synchronously.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SplitCheckActivity.this).edit();
                            editor.putLong("pref_split_order_id", savedSplitOrder.getId());
                            editor.commit();

                        } catch (NullPointerException e){

                        }
                        // Runs in every case, including when a NullPointerException cut the save
                        // short.
                        modal_name.dismiss();
                    }
                });

                name_of_order.setHint(order.getName()+ " - 1");
                modal_name.show();

                return true;
            default:
                onBackPressed();
        }

        return true;
    }

    /**
     * Expects the original order's id as the long extra "order"; a zero or unknown id ends the
     * screen at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mergeorder);
        pDialog = new LoadingDialog(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.MergeOrder));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        base = new Base(this, "");
        base.setOnExecuteListner(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Bundle bundle = getIntent().getExtras();

        order = (Orders) new Select().from(Orders.class).where("id=?", bundle.getLong("order", 0)).executeSingle();
        if (bundle.getLong("order", 0) <= 0 || order == null){
            finish();
        } else {
            // Clears the static lists, which may still hold rows from an earlier split.
            variantInOrder.clear();
            moveVariants.clear();

            if (splitOrder == null){
                splitOrder = new Orders(this, base);
                splitOrder.setStatus(Base.STATUS_ORDER);
                splitOrder.setDate_of_created(System.currentTimeMillis());
                splitOrder.setDate_of_last_changed(System.currentTimeMillis());
                splitOrder.setEmployee(base.getLoggedEmployee());
                splitOrder.setTable(order.getTable());
                splitOrder.save();
            }

            // Walks every row of the original, zero amounts included, and builds its copy on the
            // new order at the same index.
            List<ItemsInOrder> items_of_orders = new Select().from(ItemsInOrder.class).where("orders=?", order.getId()).execute();
            for (ItemsInOrder var_in_order : items_of_orders){

                variantInOrder.add(var_in_order);

                // This local shadows the static list of the same name, so inside the loop the name
                // means the new copy, and that copy is what goes into moveVariants below.
                ItemsInOrder variantInOrder = new ItemsInOrder();
                variantInOrder.setItem(var_in_order.getItem());
                variantInOrder.setName(var_in_order.getProductName());
                // Copies the undiscounted price together with the discount fields, so the copy
                // carries the same price and discount data as the original.
                variantInOrder.setPrice(var_in_order.getPrice_before_discount());
                variantInOrder.setDiscount(var_in_order.getDiscount());
                variantInOrder.setDiscount_in_amount(var_in_order.getDiscount_in_amount());
                variantInOrder.setNameOfDiscount(var_in_order.getNameOfDiscount());
                variantInOrder.setOrders(splitOrder);
                // Starts at zero, so nothing has moved until the user acts; it is saved now so
                // later moves update an existing row.
                variantInOrder.setAmount(0);
                variantInOrder.setTax(var_in_order.getTax());
                variantInOrder.save();

                moveVariants.add(variantInOrder);
            }

            initOrder();
        }

    }

    /**
     * Rebuilds the adapter from both lists and rebinds it; every move calls this to refresh the
     * rows. The list's own item click does nothing, because taps reach the screen through the
     * adapter's callbacks.
     */
    public void initOrder(){

        splitOrderListview = (ListView) findViewById(R.id.orderListview);
        orderSplitAdapter = new OrderSplitAdapter(MyApplication.getAppContext(), R.layout.listview_split_order, variantInOrder, moveVariants);
        orderSplitAdapter.notifyDataSetChanged();
        orderSplitAdapter.setOnItemClickListner(this);
        splitOrderListview.setAdapter(orderSplitAdapter);
        splitOrderListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });
    }

    /**
     * Moves units from the original to the new order at one position; nothing happens when the
     * original row is already at zero.
     */
    @Override
    public void OnInCartClicked(int position) {

        if (variantInOrder.get(position).getAmount() != 0){
            // Counted items with a whole amount move one unit per tap, e.g. 3 becomes 2 with 1
            // moved. A fractional amount such as 2.5, or any weighed item, moves in full and
            // leaves 0.
            if (variantInOrder.get(position).getItem() == null || !variantInOrder.get(position).getItem().isWeigh()){
                // Subtracting the truncated integer leaves only the fraction, so this is nonzero
                // for amounts like 2.5 (2.5 − 2 = 0.5).
                if ((double)variantInOrder.get(position).getAmount() - (int)variantInOrder.get(position).getAmount() != 0){
                    moveVariants.get(position).setAmount(variantInOrder.get(position).getAmount());
                    moveVariants.get(position).save();
                    variantInOrder.get(position).setAmount(0);
                    variantInOrder.get(position).save();
                } else {
                    variantInOrder.get(position).setAmount(variantInOrder.get(position).getAmount() - 1);
                    variantInOrder.get(position).save();
                    moveVariants.get(position).setAmount(moveVariants.get(position).getAmount() + 1);
                    moveVariants.get(position).save();
                }
            } else {
                moveVariants.get(position).setAmount(variantInOrder.get(position).getAmount());
                moveVariants.get(position).save();
                variantInOrder.get(position).setAmount(0);
                variantInOrder.get(position).save();
            }
        }

        initOrder();
    }

    /**
     * Lets the user type how many units the new order should hold; the number replaces the moved
     * amount rather than adding to it.
     */
    @Override
    public void OnToNewCartClicked(final int position) {
        new MaterialDialog.Builder(this).title(variantInOrder.get(position).getProductName())
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .neutralText(getResources().getString(R.string.Back))

                .input(getResources().getString(R.string.Number), "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Text that is not a number throws NumberFormatException, which is
                        // swallowed, so nothing changes.
                        try {
                            // Accepts the input only if it does not exceed the row's total across
                            // both orders. For example, with 3 left and 1 moved, an input of 2
                            // gives 2 left and 2 moved, while an input of 5 is ignored.
                            if (variantInOrder.get(position).getAmount() + Double.valueOf(moveVariants.get(position).getAmount()) >= Double.valueOf(input.toString())){
                                variantInOrder.get(position).setAmount(moveVariants.get(position).getAmount() + variantInOrder.get(position).getAmount() - Double.valueOf(input.toString()));
                                moveVariants.get(position).setAmount(Double.valueOf(input.toString()));
                                variantInOrder.get(position).save();
                                moveVariants.get(position).save();
                                initOrder();
                            }
                        } catch (NumberFormatException e){

                        }
                    }
                }).show();

    }

    /**
     * Undoes the split: adds each moved amount back to its original row by index, then deletes the
     * new order's rows and the order itself before closing.
     */
    @Override
    public void onBackPressed() {
        int i = 0;
        for (ItemsInOrder var_in_order : moveVariants){
            // Only positive moved amounts need returning; rows at zero are skipped.
            if (var_in_order.getAmount() > 0){
                variantInOrder.get(i).setAmount(variantInOrder.get(i).getAmount() + var_in_order.getAmount());
                variantInOrder.get(i).save();
            }
            i++;
        }
        new Delete().from(ItemsInOrder.class).where("orders = ?", splitOrder.getId()).execute();
        splitOrder.delete();
        finish();
    }

    /**
     * Called when an order is finished; clears its status in the application and closes the screen
     * straight away.
     */
    @Override
    public void FinishOrder(Object object) {
        if(Orders.class.equals(object.getClass())) {
            Orders mOrder = (Orders) object;

            ((MyApplication) getApplicationContext()).cancelStatus(mOrder.getId().intValue());
            pDialog.dismiss();
            finish();
        }
    }

    /**
     * Required by Base.BaseInterface; this callback and the empty ones below it take no action on
     * this screen.
     */
    @Override
    public void FinishEET(Orders print_order) {

    }

    /**
     * Closes one order: clears its status, unlocks it, stamps the change time and saves it, then
     * clears whichever field refers to that same object.
     */
    @Override
    public void FinishTransaction(Object object) {
        if(Orders.class.equals(object.getClass())) {
            Orders mOrder = (Orders) object;
            ((MyApplication) getApplicationContext()).cancelStatus(mOrder.getId().intValue());

            mOrder.setLocked(false);
            mOrder.setDate_of_last_changed(System.currentTimeMillis());
            mOrder.save();
            if (splitOrder == mOrder)
                splitOrder = null;
            if (order == mOrder)
                order = null;
            // The screen ends only after both orders have passed through here, e.g. the first call
            // clears splitOrder and the second clears order and then finishes.
            if (order == null && splitOrder == null){
                pDialog.dismiss();
                finish();
            }
        }
    }

    @Override
    public void CancalInvoice(boolean clear_paid) {

    }

    @Override
    public void TransactionNotSend(Object print_order, String message) {

    }

    @Override
    public void SendMessage(String message) {

    }

    @Override
    public void OrderPrinted(Orders order, int printed, String backoffice_message) {

    }

    @Override
    public void BarcodeCheck(String code) {

    }

    @Override
    public void UpdateCustomer(Customers customers) {

    }

    @Override
    public void UpdateOrder(Orders orders) {

    }

    @Override
    public void ReorderItem() {

    }
}
