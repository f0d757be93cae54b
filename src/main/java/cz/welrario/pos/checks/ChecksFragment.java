/*
 * Shows the open orders stored in the local ActiveAndroid database and lets staff open or change
 * them. It renders them as a grid with a leading blank tile, or as a phone list. A Handler reloads
 * them every 60 seconds. A tap hands the order to MainBackofficeActivity's cashdesk view, asking
 * for a manager PIN when the order belongs to another employee. Select mode collects orders into
 * selectedChecks through the adapters' OnItemClicked callback. The action-bar items then split,
 * merge, move, transfer or rename them. Most changes are saved, flagged need_send_to_bo and passed
 * to closeTransaction, and FinishOrder then resets select mode and rebuilds the views.
 */
package cz.welrario.pos.checks;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;

import cz.welrario.pos.Base;
import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.R;
import cz.welrario.pos.SplitCheckActivity;
import cz.welrario.pos.adapter.TicketsListAdapter;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.utils.LockScrener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One fragment serves as the grid adapter's listener, the list adapter's listener and Base's
 * listener, so selection changes and Base's results all return here and share the fields below.
 */
public class ChecksFragment extends ChecksAbstract implements ChecksGridAdapter.CheckFragmentInterface, TicketsListAdapter.CheckFragmentInterface, Base.BaseInterface {

    /**
     * It is only dismissed in this class, in FinishOrder, which onResume also reaches.
     */
    private LoadingDialog pDialog;
    /**
     * Replaced on each PIN prompt; openOrder dismisses this instance's dialog and clears its PIN,
     * so it must be set before that dialog can be confirmed.
     */
    LockScrener lockScrener;

    View rootView=null;
    private GridView checksGridView;
    private ListView orderListview;
    private ChecksGridAdapter checksGridAdapter;
    private TicketsListAdapter orderListAdapter;

    /**
     * One list reused by every rebuild: initChecksData refills it, and initChecksGrid then inserts
     * a blank Orders at index 0. Grid positions are therefore one past the query's order, while
     * phone list positions match it.
     */
    ArrayList<Orders> checks = new ArrayList<>();
    /**
     * Set only by update() and handed to the grid adapter for one build. Both init methods null it
     * at their end, so only the rebuild right after update() sees it.
     */
    private Orders flashOrder;
    /**
     * Order chosen before the PIN dialog opens; opened by openOrder once the PIN is confirmed.
     */
    private Orders wantOpenOrder;
    /**
     * Select mode: changes the query (locked orders left out), what a tap does, the select icon
     * and the phone's add button.
     */
    private boolean selectable = false;
    /**
     * Filled and emptied only by OnItemClicked; the menu actions read index 0 when one order is
     * selected. toggleSelect and FinishOrder clear it.
     */
    ArrayList<Orders> selectedChecks = new ArrayList<>();
    Base base;

    Handler timerHandler = new Handler();
    /**
     * Rebuilds from the database on every run, in select mode too; each rebuild creates a fresh
     * adapter.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            initChecksData();
            if (isPhone()) {
                initChecksMobile();
            } else {
                initChecksGrid();
            }

            // Reposts itself, so it keeps running until onDestroyView removes it.
            timerHandler.postDelayed(this, 60000);
        }
    };
    /**
     * Null until onCreateOptionsMenu runs. FinishOrder checks for that, but toggleSelect and
     * OnItemClicked call findItem on it directly.
     */
    private Menu menu;

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * With phone the list of phones, else the grid; TableMapFragment asks for the list in the
     * tablet's narrow pane beside the floor plan.
     */
    public static ChecksFragment newInstance(boolean phone) {
        ChecksFragment fragment = new ChecksFragment();
        Bundle args = new Bundle();
        args.putBoolean("phone", phone);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The flag given to newInstance; without one (the phone's pager) the device's.
     */
    private boolean isPhone() {
        return getArguments() != null ? getArguments().getBoolean("phone") : getResources().getBoolean(R.bool.is_phone);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the load_order items, even when onCreateOptionsMenu runs
        // again on the same menu.
        menu.clear();
        this.menu = menu;
        inflater.inflate(R.menu.load_order, menu);

        //skryj tlačítko pokud sú 0

        List<Tables> tablesList = new Select().from(Tables.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();
        // With no activated table the change-table item is hidden, so its no-tables branch in
        // onOptionsItemSelected cannot be reached from this menu.
        if (tablesList.size() == 0) {
            menu.findItem(R.id.changetable).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isPhone picks both the layout and which init method runs everywhere below; the two
        // layouts carry different view ids.
        if (isPhone()) {
            rootView = inflater.inflate(R.layout.load_order, container, false);
        } else {
            rootView = inflater.inflate(R.layout.activity_checks, container, false);
        }

        pDialog = new LoadingDialog(getActivity());

        // Without this call the framework would never call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
        // Base is registered with this fragment as its listener, which is how FinishTransaction,
        // OrderPrinted and the other callbacks below get called.
        base = new Base(getActivity(), "CheckFragment");
        base.setOnExecuteListner(this);

        // Assumes the host is an AppCompatActivity with a support action bar; otherwise the cast
        // or setTitle throws.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(getActivity().getResources().getString(R.string.Orders));

        // Only initChecksGrid uses this view.
        checksGridView = (GridView) rootView.findViewById(R.id.checkGridView);

        // The data must be loaded before the adapter is built, because the grid init inserts its
        // placeholder into this same list.
        initChecksData();

        if (isPhone()) {
            initChecksMobile();
        } else {
            initChecksGrid();
        }

        // Zero delay: the runnable rebuilds once more right after this first build, then every 60
        // seconds.
        timerHandler.postDelayed(timerRunnable, 0);

        return rootView;
    }

    /**
     * Clears checks and reloads orders whose status is 6, 2, 7 or 8, with the most recently
     * changed first. In select mode locked orders are also dropped, so they can never become
     * selected.
     */
    private void initChecksData() {

        checks.clear();

        if (!selectable) {
            List<Orders> listorder = new Select().from(Orders.class).where("status IN (6,2, 7, 8)").orderBy("date_of_last_changed DESC").execute();
            for (Orders order : listorder) {
                checks.add(order);
            }
        } else {
            List<Orders> listorder = new Select().from(Orders.class).where("status IN (6,2, 7, 8)").where("locked = ?", false).orderBy("date_of_last_changed DESC").execute();
            for (Orders order : listorder) {
                checks.add(order);
            }
        }

    }



    @Override
    public void onResume() {
        super.onResume();
        // Passing null closes no order; it dismisses the loading dialog and, once the menu exists,
        // leaves select mode and rebuilds. If the menu is still null it stops after the dismiss.
        FinishOrder(null);
    }

    private void initChecksGrid() {

        // Placeholder tile: tapping it opens the cashdesk without setting an order. Example: a
        // query of 3 orders gives 4 tiles, and position 2 is the second order.
        checks.add(0, new Orders());

        checksGridAdapter = new ChecksGridAdapter(getActivity(), R.layout.box_of_check, checks, flashOrder, selectedChecks, selectable);
        checksGridAdapter.notifyDataSetChanged();
        // Registers this fragment with the adapter, so its OnItemClicked calls keep selectedChecks
        // and the action items in step.
        checksGridAdapter.setOnItemClickListner(this);

        checksGridView.setAdapter(checksGridAdapter);

        checksGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

                // A locked order only gets a toast, in either mode.
                if(checks.get(position).isLocked())
                {
                    Toast.makeText(getActivity(), "Objednávka je uzamčena, zkuste to zachvilí znova.", Toast.LENGTH_SHORT).show();
                }else {
                    if (selectable) { // pokud je on

                        FrameLayout wrapper = (FrameLayout) v.findViewById(R.id.orderwrapper);

                        CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);

                        // In select mode the tap only flips the tile's activated state and mirrors
                        // it onto the checkbox; this handler never changes selectedChecks.
                        wrapper.setActivated(!wrapper.isActivated());
                        checkBox.setChecked(wrapper.isActivated());

                    } else { // jinak prepinej na okno s kontrukci uctu
                        // Position 0 is the placeholder, not a real order.
                        if (position == 0) {
                            ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_CASHDESK());
                        } else { // jdiem do ucktu
                            try {
                                // A PIN is considered only when the order has an employee whose
                                // cloud id differs from the logged employee's. If no one is logged
                                // in, getCloudId throws here and the catch below opens the order
                                // directly.
                                if (checks.get(position).getEmployee() != null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getCloudId() != checks.get(position).getEmployee().getCloudId()) {
                                    // Group 1 opens another employee's order without a PIN; every
                                    // other group must enter one.
                                    if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1) {
                                        // Stores the order itself. openOrder opens this order when
                                        // the PIN is confirmed.
                                        wantOpenOrder = checks.get(position);

                                        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                                .customView(R.layout.manager_pin_layout, false)
                                                .build();

                                        // openOrder is the confirm listener, and it opens
                                        // wantOpenOrder only when the PIN matches a manager.
                                        lockScrener = new LockScrener(dialog, openOrder, getActivity());
                                        lockScrener.getLockDialog().show();

                                    } else {
                                        ((MainBackofficeActivity) getActivity()).setOrder(checks.get(position));
                                        ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_CASHDESK());
                                    }
                                } else {
                                    ((MainBackofficeActivity) getActivity()).setOrder(checks.get(position));
                                    ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_CASHDESK());
                                }
                            }catch (NullPointerException exp){
                                ((MainBackofficeActivity) getActivity()).setOrder(checks.get(position));
                                ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_CASHDESK());
                            }

                        }
                    }
                }
            }
        });

        // The highlight lasts one build, so the next timer tick shows the grid without it.
        flashOrder = null;

    }

    /**
     * Phone list: it has no placeholder entry, so a tapped position indexes checks directly, and
     * the floating button starts a new order instead.
     */
    private void initChecksMobile() {

        FloatingActionButton actionA = (FloatingActionButton) rootView.findViewById(R.id.btn_add);
        // The listener is set again on each rebuild, replacing the previous one.
        actionA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_CASHDESK());
            }
        });


        orderListview = (ListView) rootView.findViewById(R.id.orderListview);
        TextView noorder = (TextView) rootView.findViewById(R.id.noorder);
        // Both views are hidden and then one is shown. In select mode the empty text can appear
        // even though locked orders exist, because the query leaves them out.
        orderListview.setVisibility(View.GONE);
        noorder.setVisibility(View.GONE);

        if(checks.size()>0){
            orderListview.setVisibility(View.VISIBLE);
        }else{
            noorder.setVisibility(View.VISIBLE);
        }

        // Unlike the grid adapter, this adapter is not given flashOrder; it gets Base's currency
        // for display.
        orderListAdapter = new TicketsListAdapter(getActivity(), R.layout.listview_doubleline_with_flip, checks, selectedChecks, selectable, base.getBasedCurrency());
        orderListAdapter.notifyDataSetChanged();
        orderListAdapter.setOnItemClickListner(this);

        orderListview.setAdapter(orderListAdapter);

        orderListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                if(checks.get(position).isLocked())
                {
                    Toast.makeText(getActivity(), "Objednávka je uzamčena, zkuste to zachvilí znova.", Toast.LENGTH_SHORT).show();
                }else {
                    if (selectable) { // pokud je on
                        RelativeLayout wrapper = (RelativeLayout) v.findViewById(R.id.orderwrapper);
                        CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);

                        wrapper.setActivated(!wrapper.isActivated());
                        checkBox.setChecked(wrapper.isActivated());
                    } else { // jinak prepinej na okno s kontrukci uctu

                        // Here a missing logged employee is checked for explicitly rather than
                        // caught, so that case opens the order without a PIN just as the grid's
                        // catch does.
                        if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null && checks.get(position).getEmployee() != null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getCloudId() != checks.get(position).getEmployee().getCloudId()) {
                            if (((MainBackofficeActivity) getActivity()).getLoggedEmployee() != null && ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getGroup() != 1) {
                                wantOpenOrder = checks.get(position);

                                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                        .customView(R.layout.manager_pin_layout, false)
                                        .build();

                                lockScrener = new LockScrener(dialog, openOrder, getActivity());
                                lockScrener.getLockDialog().show();

                            } else {
                                ((MainBackofficeActivity) getActivity()).setOrder(checks.get(position));
                                ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_CASHDESK());
                            }
                        } else {
                            ((MainBackofficeActivity) getActivity()).setOrder(checks.get(position));
                            ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_CASHDESK());
                        }
                    }
                }
            }
        });

        flashOrder = null;

    }


    /**
     * Confirm handler of the PIN dialog. It accepts the PIN of any employee with manager = 1, not
     * only the order's owner.
     */
    View.OnClickListener openOrder = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            //porovnaj pin
            Employees emp = new Select()
                    .from(Employees.class)
                    .where("manager = 1 AND pin=?", LockScrener.getPin())
                    .executeSingle();

            // executeSingle gives null when no manager has that PIN, which leads to the toast and
            // keeps the dialog open for another try.
            if (emp != null) {

                ((MainBackofficeActivity) getActivity()).setOrder(wantOpenOrder);
                // The dialog is dismissed before the view switch, and the order has already been
                // set.
                lockScrener.getLockDialog().dismiss();
                ((MainBackofficeActivity) getActivity()).displayView(((MainBackofficeActivity) getActivity()).getMENU_ITEM_CASHDESK());

            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.ThePinIsIncorrect), Toast.LENGTH_SHORT).show();
            }

            // Runs after both outcomes, so each attempt starts from an empty PIN.
            lockScrener.clearPin();

        }
    };

    /**
     * Rebuilds right away with changedorder highlighted in the grid; on the phone list only the
     * reset of flashOrder happens.
     */
    public void update(Orders changedorder) {

        flashOrder = changedorder;

        initChecksData();

        if (isPhone()) {
            initChecksMobile();
        } else {
            initChecksGrid();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the timer so it doesn't rebuild a destroyed view; onCreateView posts it again.
        timerHandler.removeCallbacks(timerRunnable);

    }


    /**
     * Split, change table, transfer and rename act on selectedChecks.get(0), and merge acts on all
     * selected. OnItemClicked enables them by selection count. Any other id also returns true
     * here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {

            case R.id.select:

                toggleSelect();
                return true;

            case R.id.split:
                // With the shift module active, split needs an open shift and otherwise shows a
                // toast; without the module it always proceeds.
                if(base.isActiveShiftModule() && base.isActiveShiftModule()) {
                    if (((MainBackofficeActivity) getActivity()).getCurrentShift() == null) {
                        Toast.makeText(getActivity(), "Směna je zavřena", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(getActivity(), SplitCheckActivity.class);
                        // SplitCheckActivity receives only the order's id under "order".
                        intent.putExtra("order", selectedChecks.get(0).getId());
                        startActivity(intent);
                    }
                }else{
                    Intent intent = new Intent(getActivity(), SplitCheckActivity.class);
                    intent.putExtra("order", selectedChecks.get(0).getId());
                    startActivity(intent);
                }

                return true;

            case R.id.merge:
                mergeOrder();
                return true;

            case R.id.changetable:

                // Change table: with activated tables the user picks one, directly or through a
                // category; with none, a name dialog detaches the order from any table.
                final ArrayList<Tables> tables = new ArrayList<>();
                final ArrayList<String> tablesString = new ArrayList<>();
                final ArrayList<TableCategories> tableCategories = new ArrayList<>();
                ArrayList<String> categoryNames = new ArrayList<>();

                List<TableCategories> categoriesList = new Select().from(TableCategories.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();
                List<Tables> tableList = new Select().from(Tables.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();

                for (TableCategories cat : categoriesList) {
                    tableCategories.add(cat);
                    categoryNames.add(cat.getName());
                }

                if (tableList.size() > 0) {
                    // With 0 or 1 categories every activated table is offered in one list. With,
                    // for example, 3 categories, a category is chosen first and then its tables.
                    if (tableCategories.size() <= 1) {
                        List<Tables> tablesList = new Select().from(Tables.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();
                        tables.clear();
                        tablesString.clear();

                        for (Tables table : tablesList) {
                            tables.add(table);
                            tablesString.add(table.getName());
                        }
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.SaveAs)
                                .items(tablesString)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                        // The order follows the new table's name only when its
                                        // name still equals its old table's name. An order "Table
                                        // 5" moved to "Table 7" is renamed "Table 7", while an
                                        // order named "Birthday" keeps its name.
                                        if (selectedChecks.get(0).getTable() != null && selectedChecks.get(0).getName().equals(selectedChecks.get(0).getTable().getName())) {
                                            selectedChecks.get(0).setName(tables.get(which).getName());
                                        }

                                        selectedChecks.get(0).setTable(tables.get(which));
                                        selectedChecks.get(0).save();
                                        // The flag is set after save(), on the object that
                                        // closeTransaction then receives.
                                        selectedChecks.get(0).setNeed_send_to_bo(true);

                                        ((MainBackofficeActivity)getActivity()).closeTransaction(selectedChecks.get(0));

                                        // Leaves select mode, rebuilds and clears the selection,
                                        // unless the shift module is active with no shift open, in
                                        // which case toggleSelect returns at once.
                                        toggleSelect();
                                    }
                                })
                                .show();
                    } else {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.SaveAs)
                                .items(categoryNames)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        TableCategories tableCategory = tableCategories.get(which);

                                        // The tables here are filtered by category id only, not by
                                        // the activated flag.
                                        List<Tables> tablesList = new Select().from(Tables.class).where("category=?", tableCategory.getId()).orderBy("ordinal_number ASC").execute();
                                        tables.clear();
                                        tablesString.clear();

                                        for (Tables table : tablesList) {
                                            tables.add(table);
                                            tablesString.add(table.getName());
                                        }

                                        new MaterialDialog.Builder(getActivity())
                                                .title(R.string.SaveAs)
                                                .items(tablesString)
                                                .itemsCallback(new MaterialDialog.ListCallback() {
                                                    @Override
                                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                                        if (selectedChecks.get(0).getTable() != null && selectedChecks.get(0).getName().equals(selectedChecks.get(0).getTable().getName())) {
                                                            selectedChecks.get(0).setName(tables.get(which).getName());
                                                        }
                                                        selectedChecks.get(0).setTable(tables.get(which));
                                                        selectedChecks.get(0).save();
                                                        selectedChecks.get(0).setNeed_send_to_bo(true);

                                                        ((MainBackofficeActivity)getActivity()).closeTransaction(selectedChecks.get(0));

                                                        toggleSelect();
                                                    }
                                                })
                                                .show();
                                    }
                                })
                                .show();
                    }
                } else {


                    final Calendar c = Calendar.getInstance();
                    c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    Date date_compared = c.getTime();
                    SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm");

                    final String time_default = sdf_time.format(date_compared).toString() + " - ";

                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.NameOfOrder)
                            .inputType(InputType.TYPE_CLASS_TEXT)

                            .neutralText(getActivity().getResources().getString(R.string.Back))

                            .input(selectedChecks.get(0).getName(), "", new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {

                                    // An empty input keeps the existing name.
                                    if (!String.valueOf(input.toString()).isEmpty()) {
                                        selectedChecks.get(0).setName(input.toString());
                                    }

                                    // In this branch the order always loses its table.
                                    selectedChecks.get(0).setTable(null);
                                    selectedChecks.get(0).save();
                                    selectedChecks.get(0).setNeed_send_to_bo(true);
                                    ((MainBackofficeActivity)getActivity()).closeTransaction(selectedChecks.get(0));
                                    toggleSelect();

                                }
                            }).show();

                }

                return true;

            case R.id.transfer:

                // Transfer: lists active employees by first name and makes the chosen one the
                // order's employee, then saves, flags, closes and leaves select mode as the other
                // actions do.
                final ArrayList<Employees> employees = new ArrayList<>();
                ArrayList<String> employeesString = new ArrayList<>();

                List<Employees> employeesList = new Select().from(Employees.class).where("active=?", true).orderBy("firstname ASC").execute();

                for (Employees emploee : employeesList) {
                    employees.add(emploee);
                    employeesString.add(emploee.getFirstname() + " " + emploee.getSurname());
                }

                new MaterialDialog.Builder(getActivity())
                        .title(R.string.SaveAs)
                        .items(employeesString)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                selectedChecks.get(0).setEmployee(employees.get(which));
                                selectedChecks.get(0).save();
                                selectedChecks.get(0).setNeed_send_to_bo(true);
                                ((MainBackofficeActivity)getActivity()).closeTransaction(selectedChecks.get(0));

                                toggleSelect();
                            }
                        })
                        .show();

                return true;

            case R.id.changename:

                // Rename: taken as final because the button listener below runs later.
                final Orders order = selectedChecks.get(0);

                final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity())
                        .neutralText(getResources().getString(R.string.Back))
                        .customView(R.layout.name_of_order, false)
                        .build();

                View customview = modal_name.getCustomView();
                Button button = (Button) customview.findViewById(R.id.button);
                final TextView name = (TextView) customview.findViewById(R.id.name);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // An empty field keeps the current name, which the hint shows. This
                            // path saves the order and leaves select mode, but sets no
                            // need_send_to_bo flag and calls no closeTransaction.
                            if (name.getText().toString().isEmpty()) {
                                order.setName(order.getName());
                            } else {
                                order.setName(name.getText().toString());
                            }
                            order.save();

                            toggleSelect();

                        } catch (NullPointerException e) {

                        }
                        // Dismissed even if a NullPointerException was swallowed above.
                        modal_name.dismiss();
                    }
                });

                name.setHint(order.getName());
                modal_name.show();

                return true;

            default:

                return true;

        }

    }

    /**
     * When the shift module is active and no shift is open, this does nothing, so select mode can
     * be neither entered nor left.
     */
    private void toggleSelect() {
        if(base.isActiveShiftModule() && ((MainBackofficeActivity)getActivity()).getCurrentShift() == null) {
            return;
        }

        selectable = !selectable; // toggle

        // The data is reloaded before the rebuild because select mode changes the query.
        initChecksData();
        if (isPhone()) {
            initChecksMobile();
        } else {
            initChecksGrid();
        }

        // Entering select mode shows the done icon and hides the phone's add button. Leaving it
        // restores both and disables the five actions, since nothing stays selected.
        if(selectable) {
            menu.findItem(R.id.select).setIcon(R.drawable.ic_action_done);

            if (isPhone()) {
                FloatingActionButton actionA = rootView.findViewById(R.id.btn_add);
                actionA.setVisibility(View.GONE);
            }
        }else{
            menu.findItem(R.id.select).setIcon(R.drawable.ic_action_edit);

            if (isPhone()) {
                FloatingActionButton actionA = rootView.findViewById(R.id.btn_add);
                actionA.setVisibility(View.VISIBLE);
            }

            menu.findItem(R.id.split).setEnabled(false);
            menu.findItem(R.id.merge).setEnabled(false);
            menu.findItem(R.id.changetable).setEnabled(false);
            menu.findItem(R.id.transfer).setEnabled(false);
            menu.findItem(R.id.changename).setEnabled(false);

        }

        // Cleared in both directions, so select mode always starts with nothing selected.
        selectedChecks.clear();
    }

    /**
     * Builds an unsaved merged order stamped now, owned by the logged employee, with STATUS_ORDER.
     * Once a table or name is chosen, mergeOrder(Orders) is called; backing out of a dialog leaves
     * the database untouched.
     */
    private void mergeOrder() {
        final ArrayList<Tables> tables = new ArrayList<>();
        final ArrayList<String> tablesString = new ArrayList<>();
        final ArrayList<TableCategories> tableCategories = new ArrayList<>();
        ArrayList<String> categoryNames = new ArrayList<>();

        List<TableCategories> categoriesList = new Select().from(TableCategories.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();
        List<Tables> tableList = new Select().from(Tables.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();

        for (TableCategories cat : categoriesList) {
            tableCategories.add(cat);
            categoryNames.add(cat.getName());
        }

        final Calendar c = Calendar.getInstance();
        Date date_compared = c.getTime();
        SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm");

        final String time_default = sdf_time.format(date_compared).toString() + " - ";

        final Orders mergeOrder = new Orders(getActivity(), base);
        mergeOrder.setStatus(Base.STATUS_ORDER);
        mergeOrder.setDate_of_created(System.currentTimeMillis());
        mergeOrder.setDate_of_last_changed(System.currentTimeMillis());
        mergeOrder.setEmployee(((MainBackofficeActivity)getActivity()).getLoggedEmployee());

        if (tableList.size() > 0) {
            // The table choice follows the same flat or two-step rule as change table.
            if (tableCategories.size() <= 1) {
                List<Tables> tablesList = new Select().from(Tables.class).where("activated=?", true).orderBy("ordinal_number ASC").execute();
                tables.clear();
                tablesString.clear();

                for (Tables table : tablesList) {
                    tables.add(table);
                    tablesString.add(table.getName());
                }
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.SaveAs)
                        .items(tablesString)
                        .neutralText(getActivity().getResources().getString(R.string.Back))
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                Tables table = tables.get(which);
                                mergeOrder.setTable(table);
                                // A merged order always takes its table's name.
                                mergeOrder.setName(table.getName());

                                mergeOrder(mergeOrder);
                            }
                        })
                        .show();
            } else {
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.SaveAs)
                        .items(categoryNames)
                        .neutralText(getActivity().getResources().getString(R.string.Back))
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                TableCategories tableCategory = tableCategories.get(which);

                                List<Tables> tablesList = new Select().from(Tables.class).where("category=?", tableCategory.getId()).orderBy("ordinal_number ASC").execute();
                                tables.clear();
                                tablesString.clear();

                                for (Tables table : tablesList) {
                                    tables.add(table);
                                    tablesString.add(table.getName());
                                }

                                new MaterialDialog.Builder(getActivity())
                                        .title(R.string.SaveAs)
                                        .items(tablesString)
                                        .neutralText(getActivity().getResources().getString(R.string.Back))
                                        .itemsCallback(new MaterialDialog.ListCallback() {
                                            @Override
                                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                                Tables table = tables.get(which);

                                                mergeOrder.setTable(table);
                                                mergeOrder.setName(table.getName());

                                                mergeOrder(mergeOrder);
                                            }
                                        })
                                        .show();
                            }
                        })
                        .show();
            }
        } else {
            final MaterialDialog modal_name = new MaterialDialog.Builder(getActivity())
                    .neutralText(getResources().getString(R.string.Back))
                    .customView(R.layout.name_of_order, false)
                    .build();

            View customview = modal_name.getCustomView();
            Button button = (Button) customview.findViewById(R.id.button);
            final TextView name = (TextView) customview.findViewById(R.id.name);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (name.getText().toString().isEmpty()) {
                            // Empty input yields the order's current name plus " - 1"; if that
                            // name is X, it becomes "X - 1", matching the hint.
                            mergeOrder.setName(mergeOrder.getName() + " - 1");
                        } else {
                            mergeOrder.setName(name.getText().toString());
                        }

                        mergeOrder(mergeOrder);

                    } catch (NullPointerException e) {

                    }
                    modal_name.dismiss();
                }
            });

            name.setHint(mergeOrder.getName() + " - 1");
            modal_name.show();
        }
    }

    /**
     * Moves the items of every selected order into the merged one and then finishes it through
     * FinishTransaction. Example: merging orders 12 and 15 into new order 20 re-points their items
     * to 20 and marks 12 and 15 as removed.
     */
    private void mergeOrder(Orders mergeOrder) {

        // Saved only once a table or name is chosen. getId() below depends on this save.
        mergeOrder.save();

        for (Orders order : selectedChecks) {
            // The new id is written into the SET text, while the old id is bound as a parameter.
            new Update(ItemsInOrder.class).set("orders = " + mergeOrder.getId()).where("orders = ?", order.getId()).execute();

            // Each source order is kept, marked STATUS_REMOVE and flagged, then passed to
            // closeTransaction one at a time.
            order.setStatus(Base.STATUS_REMOVE);
            order.setNeed_send_to_bo(true);
            order.save();
            ((MainBackofficeActivity)getActivity()).closeTransaction(order);
        }

        mergeOrder.setNeed_send_to_bo(true);
        mergeOrder.save();
        // Goes through FinishOrder, which closes the merged order's transaction, leaves select
        // mode and clears selectedChecks.
        FinishTransaction(mergeOrder);
    }

    /**
     * Adapter callback for a checked or unchecked order. It keeps selectedChecks and the enabled
     * action items in step with the count.
     */
    @Override
    public void OnItemClicked(Orders order, boolean select) {

        if (select) {
            selectedChecks.add(order);
        } else {
            selectedChecks.remove(order);
        }

        // Exactly one selected enables the single-order actions, and two or more enable only
        // merge. Example: selecting a second order disables split and enables merge.
        menu.findItem(R.id.split).setEnabled(selectedChecks.size() == 1);
        menu.findItem(R.id.merge).setEnabled(selectedChecks.size() > 1);
        menu.findItem(R.id.changetable).setEnabled(selectedChecks.size() == 1);
        menu.findItem(R.id.transfer).setEnabled(selectedChecks.size() == 1);
        menu.findItem(R.id.changename).setEnabled(selectedChecks.size() == 1);
    }

    /**
     * Base callbacks with no use in this list are left empty.
     */
    @Override
    public void UpdateCustomer(final Customers customer) {

    }

    @Override
    public void CancalInvoice(boolean success) {

    }

    @Override
    public void UpdateOrder(Orders order) {

    }

    /**
     * Called from onResume with null and from FinishTransaction with an order. It closes the
     * order's transaction when given one, then resets the list.
     */
    @Override
    public void FinishOrder(Object orderobj) {

        if(orderobj != null){
            // Only an object whose class is exactly Orders is closed.
            if(Orders.class.equals(orderobj.getClass())){
                Orders order = (Orders)orderobj;
                if(order != null) {
                    ((MainBackofficeActivity) getActivity()).closeTransaction(order);
                }
            }
        }
        pDialog.dismiss();

        // Before the menu exists nothing below can run, because it uses menu.findItem.
        if(menu == null){
            return;
        }

        // Forced off rather than toggled, so this reset ignores the shift check in toggleSelect.
        selectable = false;

        initChecksData();
        if (isPhone()) {
            initChecksMobile();
        } else {
            initChecksGrid();
        }

        menu.findItem(R.id.select).setIcon(R.drawable.ic_action_edit);

        if (isPhone()) {
            FloatingActionButton actionA = rootView.findViewById(R.id.btn_add);
            actionA.setVisibility(View.VISIBLE);
        }

        menu.findItem(R.id.split).setEnabled(false);
        menu.findItem(R.id.merge).setEnabled(false);
        menu.findItem(R.id.changetable).setEnabled(false);
        menu.findItem(R.id.transfer).setEnabled(false);
        menu.findItem(R.id.changename).setEnabled(false);

        selectedChecks.clear();
    }

    @Override
    public void BarcodeCheck(String barcode) {

    }

    @Override
    public void FinishEET(Orders orders) {

    }

    /**
     * Expects a non-null object, since getClass is called on it; only Orders results reach
     * FinishOrder.
     */
    @Override
    public void FinishTransaction(Object object) {
        if(Orders.class.equals(object.getClass())) {
            FinishOrder((Orders) object);
        }
    }

    @Override
    public void SendMessage(String message) {

    }

    @Override
    public void OrderPrinted(Orders orders, int printersize, String tag) {

        // Skipped in select mode, so printing doesn't rebuild the views while orders are being
        // selected.
        if(!selectable) {
            initChecksData();
            if (isPhone()) {
                initChecksMobile();
            } else {
                initChecksGrid();
            }
        }
    }

    @Override
    public void ReorderItem() {

    }

    @Override
    public void TransactionNotSend(Object object, String error) {

    }
}
