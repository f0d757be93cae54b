package cz.welrario.pos;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.integration.android.IntentIntegrator;
import cz.welrario.pos.adapter.GridViewAdapterItems;
import cz.welrario.pos.adapter.InvoiceListRecyclerView;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.DeliveryDialog;
import cz.welrario.pos.dialog.ItemAmountDialog;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.utils.LockScrener;
import java.util.ArrayList;
import java.util.List;

/**
 * Main cash-desk screen. It parks, names, discounts and splits the current order, attaches tables,
 * customers and delivery details, and handles barcode lookups. It also serves as the listener for
 * the item, amount, barcode and delivery dialogs.
 */
public class CashdeskFragment extends Fragment implements BarcodeNotFoundDialog.BarcodeNotFoundInterface, ItemAmountDialog.ItemAmountDialogInterface, ItemDialog.ItemDialogInterface, GridViewAdapterItems.PhoneItemsListInterface, InvoiceListRecyclerView.CashdeskFragment, Base.BaseInterface, DeliveryDialog.DeliveryDialogInterface{
    private Orders order;
    private Base base;
    protected Items tempItem;

    /**
     * These lists are static, so every instance of this fragment shares them. Each table dialog
     * maps the tapped row back through `which` into these lists, so they must not be refilled
     * between showing a dialog and handling its selection.
     */
    static ArrayList<Tables> tables = new ArrayList<>();
    static ArrayList<String> tablesString = new ArrayList<>();
    static ArrayList<TableCategories> tableCategories = new ArrayList<>();
    static ArrayList<String> tableCategoriesString = new ArrayList<>();
    static ArrayList<Items> items = new ArrayList<>();
    static String barcode = "";
    LockScrener lockScrener;
    View.OnClickListener itemDialogListener;

    private void openSaveOrder(){
        // With no open order, saving just navigates to the orders screen.
        if (order == null){((MainBackofficeActivity)getActivity()).displayView(((MainBackofficeActivity)getActivity()).getMENU_ITEM_ORDERS());return;}

        // Orders tied to a dependent order are returns and are never parked. Only a toast is
        // shown.
        if (order.getDependentOrder() != null){
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ReturnTransactionCanNotBeSave), Toast.LENGTH_SHORT).show();
            return;
        }

        List<TableCategories> tc = new Select().from(TableCategories.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();
        List<Tables> t = new Select().from(Tables.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();
        tableCategories.clear();
        tableCategoriesString.clear();
        for (TableCategories categories : tc) {
            tableCategories.add(categories);
            tableCategoriesString.add(categories.getName());
        }

        // Delivery or takeaway orders skip the table and name prompts and are saved and closed at
        // once.
        if (order.getTransport_option() != null){
            order.save();
            closeOrder(order);
            resetData();
        }
        else if (t.size() > 0 && order.getStatus() != 2 && order.getStatus() != 6 && order.getTable() == null){
            // With zero or one category, pick from a flat list of all active tables. With more,
            // pick a category first and then a table in it.
            if (tableCategories.size() <= 1){
                final List<Tables> tables2 = new Select().from(Tables.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();
                tables.clear();
                tablesString.clear();
                for (Tables table : tables2) {
                    tables.add(table);
                    tablesString.add(table.getName());
                }
                if (tables.size() == 0){
                    setNameOfOrder(null);
                }else{
                    new MaterialDialog.Builder(getActivity()).title(R.string.SaveAs).items(tablesString).neutralText(getActivity().getResources().getString(R.string.Back))
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    Tables table = tables.get(which);
                                    setNameOfOrder(table);
                                }
                            }).show();
                }
            }else{
                new MaterialDialog.Builder(getActivity()).title(R.string.SaveAs).items(tableCategoriesString).neutralText(getActivity().getResources().getString(R.string.Back))
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                final TableCategories category = tableCategories.get(which);
                                final List<Tables> tables2 = new Select().from(Tables.class).where("category=?", category.getId()).orderBy("ordinal_number ASC").execute();
                                tables.clear();
                                tablesString.clear();
                                for (Tables table : tables2) {
                                    tables.add(table);
                                    tablesString.add(table.getName());
                                }
                                new MaterialDialog.Builder(getActivity()).title(R.string.SaveAs).items(tablesString).neutralText(getActivity().getResources().getString(R.string.Back))
                                        .itemsCallback(new MaterialDialog.ListCallback() {
                                            @Override
                                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                Tables table = tables.get(which);
                                                // Only this two-step path names the order after the
                                                // chosen table and saves it before setNameOfOrder.
                                                // The flat path passes the table alone.
                                                order.setName(tables.get(which).getName());
                                                order.save();
                                                setNameOfOrder(table);
                                            }
                                        }).show();
                            }
                        }).show();
            }
        }
        else {
            // Ask for a name only when the base requires it and the order has no table and is not
            // already STATUS_ORDER or 6.
            if (base.needSetNameOfOrderOnSave() && order.getStatus() != base.STATUS_ORDER && order.getStatus() != 6 && order.getTable() == null){
                final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity()).neutralText(getResources().getString(R.string.Back)).customView(R.layout.name_of_order, false).build();
                View dialogView = modal_name.getCustomView();
                Button button = (Button) dialogView.findViewById(R.id.button);
                final TextView name_of_order = (TextView) dialogView.findViewById(R.id.name);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try{
                            // An empty entry keeps the current name, which is shown as the hint.
                            if (name_of_order.getText().toString().isEmpty()){
                                order.setName(order.getName());
                            }else{
                                order.setName(name_of_order.getText().toString());
                            }
                            order.setStatus(base.STATUS_ORDER);
                            order.save();
                            closeOrder(order);
                            resetData();
                        }catch (NullPointerException e){
                        }
                        modal_name.dismiss();
                    }
                });
                name_of_order.setHint(order.getName());
                modal_name.show();
            }else{
                // Status 6 is kept as is. Every other status becomes STATUS_ORDER. This branch
                // does not call order.save() itself before closeOrder.
                if (order.getStatus() == 6){
                    order.setStatus(6);
                }else{
                    order.setStatus(base.STATUS_ORDER);
                }
                closeOrder(order);
                resetData();
            }
        }
    }
    private void changeSalesChannel(){
        ((MainBackofficeActivity)getActivity()).displayView(((MainBackofficeActivity)getActivity()).getMENU_CHANGE_SALES_CHANNEL());
    }
    private void showReport(){
        ((MainBackofficeActivity)getActivity()).displayView(((MainBackofficeActivity)getActivity()).getMENU_REPORT());
    }
    private void changeEmployye(){
        ((MainBackofficeActivity)getActivity()).displayView(((MainBackofficeActivity)getActivity()).getMENU_ITEM_LOGOUT_EMPLOYEE());
    }
    private void addPayInPayOut(){
        ((MainBackofficeActivity)getActivity()).displayView(((MainBackofficeActivity)getActivity()).getMENU_PAYINPAYOUT());
    }
    private void printLastTransaction(){
        // The last transaction is the most recently paid order with status 1 or 3. need_print is
        // set before printing, and the reprint flag is passed as true.
        Orders order = new Select().from(Orders.class).where("status IN (1,3)").orderBy("date_of_paid DESC").executeSingle();
        if (order != null){
            order.setNeed_print(true);
            base.PrintInvoice(order, true);
        }
    }
    private void splitOrder(){
        if (order != null){
            // Only orders with status 2 can be split. The split screen receives the order id, not
            // the object.
            if (order.getStatus() == 2){
                Intent intent = new Intent(getActivity(), SplitCheckActivity.class);
                intent.putExtra("order", order.getId());
                startActivity(intent);
            }
        }
    }
    private void changeNameOfOrder(){
        try{
            // If order is null, order.getName() below throws before show(), so the dialog never
            // appears and the "create an order" toast is shown instead.
            final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity()).neutralText(getResources().getString(R.string.Back)).customView(R.layout.name_of_order, false).build();
            View dialogView = modal_name.getCustomView();
            Button button = (Button) dialogView.findViewById(R.id.button);
            final TextView name_of_order = (TextView) dialogView.findViewById(R.id.name);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try{
                        if (name_of_order.getText().toString().isEmpty()){
                            order.setName(order.getName());
                        }else{
                            order.setName(name_of_order.getText().toString());
                        }
                        ((MainBackofficeActivity)getActivity()).setActionBarTitle(order.getName());
                    }catch (NullPointerException e){
                    }
                    modal_name.dismiss();
                }
            });
            name_of_order.setHint(order.getName());
            modal_name.show();
        }catch (NullPointerException ex){
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.CreateAOrder), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void BarcodeNotFoundCreateItem(String barcode) {
        // An unknown barcode opens a new item prefilled with that barcode. A known one adds a
        // single unit of that item to the order.
        Items item = new Select().from(Items.class).where("barcode = ?", barcode.toString()).executeSingle();
        if (item == null){
            item = new Items();
            item.setBarcode(barcode);
            itemDialog(item);
        }else{
            addVariantToOrder(item, 1, null,null,true);
        }
    }

    public void itemDialog(Items item){
        // An employee who is not in group 1 and is neither admin, warehouse nor manager must pass
        // the manager PIN first. The item is parked in tempItem for itemDialogListener to pick up.
        // If no employee is logged in, the item dialog opens directly.
        if (((MainBackofficeActivity)getActivity()).getLoggedEmployee() != null && ((MainBackofficeActivity)getActivity()).getLoggedEmployee().getGroup() != 1 && !((MainBackofficeActivity)getActivity()).getLoggedEmployee().isAdmin() && !((MainBackofficeActivity) getActivity()).getLoggedEmployee().isBackoffice_warehouse() && !((MainBackofficeActivity) getActivity()).getLoggedEmployee().isBackoffice_manager()){
            this.tempItem = item;
            final MaterialDialog lock_off_dialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.manager_pin_layout, false).build();
            this.lockScrener = new LockScrener(lock_off_dialog, itemDialogListener, getActivity());
            this.lockScrener.getLockDialog().show();
        }else{
            new ItemDialog(getActivity(), item).show();
        }
    }

    private void editItemBarcode(){
        String title = getActivity().getResources().getString(R.string.Barcode);

        final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity()).positiveText(getResources().getString(R.string.Back)).title(title).customView(R.layout.barcode_dialog, false).build();
        View dialogView = modal_name.getCustomView();
        Button button = (Button) dialogView.findViewById(R.id.button);
        final TextView name_of_order = (TextView) dialogView.findViewById(R.id.name);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Exact barcode match only. On a miss the dialog stays open and shows an error on
                // the field.
                Items item = new Select().from(Items.class).where("barcode = ?", name_of_order.getText().toString()).executeSingle();
                if (item != null){
                    itemDialog(item);
                    modal_name.dismiss();
                }else{
                    name_of_order.setError(getResources().getString(R.string.barcodeNotFound));
                }
            }
        });
        // Prefilled from the shared static barcode, not from a parameter.
        name_of_order.setText(barcode);
        name_of_order.setHint("");
        modal_name.show();
    }

    private void handWriteBarcode(String barcode){
        String title = getActivity().getResources().getString(R.string.BarcodeNotFound);
        // An empty barcode means manual entry rather than a failed scan, so the plain title is
        // used.
        if (barcode.isEmpty()) title = getActivity().getResources().getString(R.string.Barcode);

        final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity())
                .positiveText(getResources().getString(R.string.Back))
                .neutralText(getResources().getString(R.string.CreateNewItem))
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        itemDialog(new Items());
                    }
                })
                .title(title).customView(R.layout.barcode_dialog, false).build();
        View dialogView = modal_name.getCustomView();
        Button button = (Button) dialogView.findViewById(R.id.button);
        final TextView name_of_order = (TextView) dialogView.findViewById(R.id.name);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The dialog closes whether or not barcodeCheck finds anything. A
                    // NullPointerException from it is ignored.
                    barcodeCheck(name_of_order.getText().toString(), false);
                }catch (NullPointerException e){
                }
                modal_name.dismiss();
            }
        });
        name_of_order.setText(barcode);
        name_of_order.setHint("");

        modal_name.show();
    }

    private void loadBarcodeFromCamera(){
        if (base.hasSunmiScanner()){
            // On devices with a Sunmi scanner, its own scan app is used. The result comes back to
            // this fragment with request code 0x37.
            Intent intent = new Intent("com.summi.scan");
            intent.setPackage("com.sunmi.sunmiqrcodescanner");

            intent.putExtra("CURRENT_PPI", 0X0003);//Resolution of the captured image.
            intent.putExtra("PLAY_SOUND", true);//Plays beep when scanning completed.
            intent.putExtra("PLAY_VIBRATE", false);//Vibrates when the scanning completed.
            intent.putExtra("IDENTIFY_INVERSE_QR_CODE", true);//Identifies inverted QR codes.
            intent.putExtra("IDENTIFY_MORE_CODE", false);//Identifies multiple barcodes in a single scan operation.
            intent.putExtra("IS_SHOW_SETTING", true);//Shows the Settings menu.
            intent.putExtra("IS_SHOW_ALBUM", true);//Display the Photos icon.
            startActivityForResult(intent, 0x37);
        }else{
            // IntentIntegrator is built on the activity, so the scan result goes to the activity's
            // onActivityResult rather than the 0x37 path used for the Sunmi scanner.
            IntentIntegrator integrator = new IntentIntegrator(getActivity());
            integrator.initiateScan();
        }
    }

    private void showTransactions(){
        ((MainBackofficeActivity)getActivity()).displayView(((MainBackofficeActivity)getActivity()).getMENU_TRANSACTION());
    }

    private void addDiscountOnOrder(){
        if (order != null){
            // The discount dialog opens only when an order exists and the cart check passes.
            if (!CheckBeforeAddDataToCart(false)){return;}
            MaterialDialog dialog_discout = new MaterialDialog.Builder(getActivity())
                    .title(R.string.AddDiscountOnOrder)
                    .customView(R.layout.add_discount_order, true)
                    .positiveText(R.string.AddDiscountOnOrder)
                    .neutralText(R.string.DeleteDiscountOnOrder)
                    .positiveColorRes(R.color.primary).build();

            View btn_neutral = dialog_discout.getActionButton(DialogAction.NEUTRAL);
            final View positive = dialog_discout.getActionButton(DialogAction.POSITIVE);
            View view = dialog_discout.getCustomView();
            final EditText percentage = (EditText) view.findViewById(R.id.percentage);
            final EditText name = (EditText) view.findViewById(R.id.name);


            percentage.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The add button is usable only while the percentage text is numeric.
                    positive.setEnabled(isNumeric(s.toString().trim()));
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable s) {}
            });

            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(name.getText().toString().trim())){
                        // A blank reason falls back to the generic "Discount" label.
                        order.setDiscount_reason(getResources().getString(R.string.Discount));
                    }else {
                        order.setDiscount_reason(String.valueOf(name.getText().toString().trim()));
                    }
                    // The discount is changed on the in-memory order only and is not saved here. A
                    // connected customer display is updated right away.
                    order.setDiscount(Integer.valueOf(percentage.getText().toString().trim()));
                    if (((MainBackofficeActivity)getActivity()).getCustomerDisplayBus().isConnected()){
                        ((MainBackofficeActivity)getActivity()).getCustomerDisplayBus().discount(order);
                    }
                    initViewIII();
                    dialog_discout.dismiss();
                }
            });

            btn_neutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing the discount clears both the reason and the percentage to their
                    // empty values.
                    order.setDiscount_reason("");
                    order.setDiscount(0);
                    if (((MainBackofficeActivity)getActivity()).getCustomerDisplayBus().isConnected()){
                        ((MainBackofficeActivity)getActivity()).getCustomerDisplayBus().discount(order);
                    }
                    initViewIII();
                    dialog_discout.dismiss();
                }
            });

            dialog_discout.show();
            // Disabled after show() and before prefilling. Setting the text then fires the
            // watcher, which turns the button back on for a valid stored discount.
            positive.setEnabled(false);
            if (isNumeric(String.valueOf(order.getDiscount()))){
                // Only a positive stored discount is prefilled. Zero leaves the field empty and
                // the button disabled.
                if (order.getDiscount() > 0){
                    percentage.setText(String.valueOf(order.getDiscount()));
                    positive.setEnabled(true);
                }
            }
            if (!TextUtils.isEmpty(order.getDiscount_reason())){
                name.setText(String.valueOf(order.getDiscount_reason()));
            }
        }
    }

    private void addCustomer(){
        // The cart check runs first. The button then toggles: an attached customer is detached,
        // otherwise customer search opens.
        if (!CheckBeforeAddDataToCart(true)){return;}

        if (order.getCustomer() != null){
            detachCustomer();
        }else{
            Intent intent = new Intent(getActivity(), SearchCustomers.class);
            getActivity().startActivity(intent);
        }
    }

    public void detachTable(){
        // Detaching is saved immediately, unlike attaching a table in addTable.
        order.setTable(null);
        order.save();
        initViewIII();
    }

    private void addTable(){
        // order is dereferenced right after this, so openOrder must leave one set.
        openOrder();
        // Delivery orders edit delivery details instead of a table.
        if (order.getTransport_option() == null) {
            // The table button toggles: an existing table is removed, otherwise one is chosen.
            if (order.getTable() != null){
                detachTable();
            }else{
                List<TableCategories> tc = new Select().from(TableCategories.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();
                List<Tables> t = new Select().from(Tables.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();
                tableCategories.clear();
                tableCategoriesString.clear();
                for (TableCategories categories : tc) {
                    tableCategories.add(categories);
                    tableCategoriesString.add(categories.getName());
                }

                // With no active tables at all, nothing happens.
                if (t.size() > 0){
                    if (tableCategories.size() <= 1){
                        List<Tables> tables2 = new Select().from(Tables.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();
                        tables.clear();
                        tablesString.clear();
                        for (Tables table : tables2) {
                            tables.add(table);
                            tablesString.add(table.getName());
                        }
                        new MaterialDialog.Builder(getActivity()).title(R.string.SaveAs).items(tablesString).neutralText(getActivity().getResources().getString(R.string.Back))
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        Tables table = tables.get(which);
                                        // The chosen table is set on the order but not saved here.
                                        order.setTable(table);
                                        initViewIII();
                                    }
                                }).show();
                    }else{
                        new MaterialDialog.Builder(getActivity()).title(R.string.SaveAs).items(tableCategoriesString).neutralText(getActivity().getResources().getString(R.string.Back))
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        final TableCategories category = tableCategories.get(which);
                                        List<Tables> tables2 = new Select().from(Tables.class).where("category=?", category.getId()).orderBy("ordinal_number ASC").execute();
                                        tables.clear();
                                        tablesString.clear();
                                        for (Tables table : tables2) {
                                            tables.add(table);
                                            tablesString.add(table.getName());
                                        }
                                        new MaterialDialog.Builder(getActivity()).title(R.string.SaveAs).items(tablesString).neutralText(getActivity().getResources().getString(R.string.Back))
                                                .itemsCallback(new MaterialDialog.ListCallback() {
                                                    @Override
                                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                        Tables table = tables.get(which);
                                                        order.setTable(table);
                                                        initViewIII();
                                                    }
                                                }).show();
                                    }
                                }).show();
                    }
                }
            }
        }else{
            // This fragment receives the dialog's events through DeliveryDialogInterface.
            DeliveryDialog deliveryDialog = new DeliveryDialog(getActivity(), order);
            deliveryDialog.setTitle(getActivity().getResources().getString(R.string.DeliveryDetail));
            deliveryDialog.setOnEventListner(this);
            deliveryDialog.show();
        }
    }

}
