/*
 * Hosts the back-office screen. onCreate restores the logged employee and the open shift, loads
 * one printer per role, connects the customer display, builds the navigation drawer, registers the
 * push receivers and then shows the first screen. Every drawer click goes through displayView,
 * which either swaps the fragment in frame_container or leaves for another activity. Fragments
 * reach the shared state through the getters here, and the employee and shift setters also write
 * prefs, so Base reads the same values. An order runs from closeTransaction through numbering,
 * kitchen and bar tickets, EET preparation, printing and backoffice sync, and the Base listener
 * callbacks UpdateOrder and FinishTransaction finish that work.
 */
package cz.welrario.pos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.query.Select;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import cz.welrario.pos.customerDisplay.CustomerDisplayBus;
import cz.welrario.pos.dialog.PartialSyncDialog;
import cz.welrario.pos.models.BackofficeException;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.OrderException;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.payment.CSOBPay;
import cz.welrario.pos.pushy.RegisterForPushNotificationsAsync;
import cz.welrario.pos.qerko.QerkoService;
import cz.welrario.pos.tcp.server.OnTCPMessageRecievedListener;
import cz.welrario.pos.tcp.server.TCPCommunicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The main screen: a navigation drawer whose entries switch the fragments in frame_container. It
 * holds the logged employee, the open shift, the order in the cash desk, the printers by role and
 * the customer display, and it handles the backoffice's push broadcasts.
 */
public class MainBackofficeActivity extends Base implements Base.BaseInterface, CustomerDisplayBus.CustomerDisplayBusInterface, PartialSyncDialog.PartialSyncInterface, OnTCPMessageRecievedListener {

    /**
     * Drawer identifiers. The warehouse ones are also the "type" argument of WarehouseFragment
     * (items: 15, 32, 33, 30) and WarehouseOverviewFragment (elements: 13, 14, 31, 30).
     */
    private static final int MENU_ITEM_CASHDESK = Constant.MENU_ITEM_CASHDESK;
    private static final int MENU_ITEM_ORDERS = 2;
    private static final int MENU_TRANSACTION = 3;
    private static final int MENU_REPORT = 4;
    private static final int MENU_SHIFTS = 5;
    private static final int MENU_PAYINPAYOUT = 6;
    private static final int MENU_ITEMS = 7;
    private static final int MENU_HARDWARE = 8;
    private static final int MENU_DIAGNOSTICS = 9;
    private static final int MENU_ITEM_LOGOUT_EMPLOYEE = 10;
    private static final int MENU_CHANGE_SALES_CHANNEL = 11;
    private static final int MENU_ITEM_RESTART = 12;
    private static final int MENU_TURN_OFF = 16;
    /**
     * Opens the same CashdeskFragment as the cash desk entry, but the drawer has no entry with
     * this id.
     */
    private static final int MENU_ITEM_CASHDESK_DETAIL = 17;
    private static final int MENU_ELEMENTS_STOCKING = 13;
    private static final int MENU_ELEMENTS_INVENTORY = 14;
    private static final int MENU_WAREHOUSE_WRITE_OFF = 15;
    private static final int MENU_WAREHOUSE_OVERVIEW = 30;
    private static final int MENU_ELEMENTS_WRITE_OFF = 31;
    private static final int MENU_WAREHOUSE_STOCKING = 32;
    private static final int MENU_WAREHOUSE_INVENTORY = 33;
    /**
     * Opens EetUpload as its own activity; the drawer lists it only when Base allows changing the
     * EET settings.
     */
    private static final int MENU_EET = 40;

    /**
     * Request code that requestStoragePermission passes with its permission request.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1;

    /**
     * Static so that getResult() gives fragments the drawer; each onCreate replaces it with the
     * newly built one.
     */
    private static Drawer result;

    /**
     * The Base bound to this activity; its results come back to the listener callbacks at the end
     * of the class, and the broadcasts ask it for pulls and printing.
     */
    Base base;
    /**
     * Null when no employee is logged in; updateEmployee mirrors it to the system_logged_employee
     * pref.
     */
    private Employees loggedEmployee;
    /**
     * The open local shift, or null; setCurrentShift mirrors it to system_current_shift.
     */
    private Shifts currentShift;
    /**
     * The order being worked on in the cash desk; it lives only in memory and changes only through
     * setOrder.
     */
    private Orders order;
    /**
     * loadPrinters rebuilds these three on create and on restart; each one is null when no active
     * printer has that role.
     */
    private PrintersHelper printerForInvoice;
    private PrintersHelper printerForKitchen;
    private PrintersHelper printerForBar;
    protected CustomerDisplayBus customerDisplayBus;
    /**
     * Created on the first beep and released in onDestroy.
     */
    private ToneGenerator toneGenerator;

    /**
     * Push broadcasts from fcm.PushObject (sendBroadcast) and the RDM sync command
     * (LocalBroadcastManager). The ids are the backoffice's cloud ids.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The global registration delivers every action, while the LocalBroadcastManager one
            // delivers only the sync action, so the sync case can run for either source.
            switch (intent.getAction()) {
                case Constant.INTENT_FCM_ORDER:
                    base.pullOrder(intent.getLongExtra("order", 0));
                    break;
                case Constant.INTENT_FCM_ITEM:
                    base.pullItem(intent.getLongExtra("item", 0));
                    break;
                case Constant.INTENT_FCM_CUSTOMER:
                    base.pullCustomer(intent.getLongExtra("customer", 0));
                    break;
                case Constant.INTENT_FCM_ORDER_RECEIPT:
                    // The receipt's order is looked up locally by its cloud id; when that order
                    // has not been pulled yet, nothing prints.
                    Orders receipt = new Select().from(Orders.class).where("cloudId=?", intent.getLongExtra("order", 0)).executeSingle();
                    if (receipt != null) {
                        // need_print is set on the loaded object before it is printed; this code
                        // does not save the flag.
                        receipt.setNeed_print(true);
                        base.PrintInvoice(receipt, true);
                    }
                    break;
                case "QERKO_UPDATE":
                    // The extra holds the local row id as a string, and the order is read again so
                    // that UpdateOrder sees the stored state.
                    UpdateOrder(new Select().from(Orders.class).where("id=?", intent.getStringExtra("ORDER_ID")).executeSingle());
                    break;
                case Constant.INTENT_FCM_SYNC:
                    // This activity becomes the dialog's listener through PartialSyncInterface.
                    PartialSyncDialog partialSyncDialog = new PartialSyncDialog(MainBackofficeActivity.this);
                    partialSyncDialog.setOnEventListner(MainBackofficeActivity.this);
                    partialSyncDialog.show();
                    break;
            }
        }
    };

    /**
     * Null until the first onCreate has built the drawer.
     */
    public static Drawer getResult() {
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_backoffice);
        // Set before the rest of the setup, so code reached from it can find the activity;
        // onDestroy clears it only while it still points here.
        MyApplication.mainActivity = this;

        base = new Base(this, "MainBackofficeActivity");
        // Routes Base's results to the BaseInterface callbacks of this activity.
        base.setOnExecuteListner(this);

        if (base.isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // SyncActivity clears both prefs after a sync; the open shift is the one ShiftsFragment
        // toggles.
        loggedEmployee = base.getLoggedEmployee();
        // An endTime of 0 marks a shift that was never closed; with no such shift, currentShift
        // stays null.
        currentShift = new Select().from(Shifts.class).where("local = 1 AND endTime=?", 0).executeSingle();

        // onRestart does this again; it follows onStop and never runs alongside onCreate for the
        // same start, and loadPrinters releases the old drivers first anyway.
        loadPrinters();

        // The first stored CustomerDisplay row configures the bus, or null is passed when there is
        // none.
        customerDisplayBus = new CustomerDisplayBus(this, base, (CustomerDisplay) new Select().from(CustomerDisplay.class).executeSingle());
        customerDisplayBus.setOnEventListner(this);
        customerDisplayBus.findAndConnect();
        // The welcome text goes out only when findAndConnect has connected at once.
        if (customerDisplayBus.isConnected()) {
            customerDisplayBus.welcome();
        }

        // The drawer is built before updateNotSendEET runs, because that method writes a badge
        // onto it.
        result = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withTranslucentStatusBar(false)
                .withDrawerItems(drawerItems())
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        displayView((int) drawerItem.getIdentifier());
                        // Returning false lets the drawer close itself after the click.
                        return false;
                    }
                })
                // With the drawer indicator turned off by a detail screen, the arrow goes back.
                .withOnDrawerNavigationListener(new Drawer.OnDrawerNavigationListener() {
                    @Override
                    public boolean onNavigationClickListener(View view) {
                        onBackPressed();
                        // Returning true tells the drawer the click was handled, so it does not
                        // open.
                        return true;
                    }
                })
                .build();
        updateNotSendEET();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.INTENT_FCM_ORDER);
        filter.addAction(Constant.INTENT_FCM_ITEM);
        filter.addAction(Constant.INTENT_FCM_CUSTOMER);
        filter.addAction(Constant.INTENT_FCM_ORDER_RECEIPT);
        filter.addAction(Constant.INTENT_FCM_SYNC);
        filter.addAction("QERKO_UPDATE");
        // From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(pushReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pushReceiver, filter);
        }
        // A sync command sent through LocalBroadcastManager reaches the same receiver, which this
        // filter limits to the sync action.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(Constant.INTENT_FCM_SYNC));

        // The Pushy registration tells the backoffice the token, or that Pushy is off. Qerko's
        // pay-at-table polling runs with an API key; the local TCP server, once per process, on a
        // set port.
        new RegisterForPushNotificationsAsync(this, base).execute();
        // An empty key leaves the service stopped.
        if (!base.getQerkoApiKey().isEmpty()) {
            startService(new Intent(this, QerkoService.class));
        }
        // 0, the default, means no TCP server is wanted.
        int tcpPort = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_tcp_server_port", 0);
        if (tcpPort > 0) {
            // The server is one per process; it is initialised again only when the configured port
            // has changed, so a recreated activity keeps the server that is already running.
            if (TCPCommunicator.getServerPort() != tcpPort) {
                TCPCommunicator.getInstance().init(tcpPort);
            }
            // Clearing first drops any earlier activity as a listener, so messages reach only this
            // instance.
            TCPCommunicator.clearListener();
            TCPCommunicator.addListener(this);
        }

        // Only on a fresh start; after recreation the fragment manager restores the last screen by
        // itself.
        if (savedInstanceState == null) {
            // With the employees module on and nobody logged in, the login screen comes first;
            // otherwise isShowFirstATickets picks the table map or the cash desk.
            if (loggedEmployee == null && base.getActiveEmployeesModule()) {
                displayView(MENU_ITEM_LOGOUT_EMPLOYEE);
            } else {
                displayView(base.isShowFirstATickets() ? MENU_ITEM_ORDERS : MENU_ITEM_CASHDESK);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Both registrations made in onCreate are removed.
        unregisterReceiver(pushReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        if (customerDisplayBus.isConnected()) {
            customerDisplayBus.disconnect();
        }
        releasePrinters();
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        // A newer instance may already have replaced the global reference, because its onCreate
        // can run before this onDestroy, so the reference is cleared only when it is still this
        // one.
        if (MyApplication.mainActivity == this) {
            MyApplication.mainActivity = null;
            // The invoice printer was released above, so its global handle is cleared along with
            // it.
            MyApplication.setInvoicePrinter(null);
        }
        super.onDestroy();
    }

    /** Back from another screen, such as the printer wizard, the printers are read again. */
    @Override
    protected void onRestart() {
        super.onRestart();
        loadPrinters();
    }

    /** Printers by clip_to: 1 receipts, 2 kitchen, 3 bar. */
    private void loadPrinters() {
        // Releasing first disconnects the drivers of the previous load before new helpers are
        // made.
        releasePrinters();
        printerForInvoice = printerFor(1);
        printerForKitchen = printerFor(2);
        printerForBar = printerFor(3);
        // The receipt printer is also published through MyApplication; it is null when none is
        // configured.
        MyApplication.setInvoicePrinter(printerForInvoice);
    }

    private void releasePrinters() {
        for (PrintersHelper printer : new PrintersHelper[]{printerForInvoice, printerForKitchen, printerForBar}) {
            if (printer != null) printer.destroy();
        }
    }

    private PrintersHelper printerFor(int clipTo) {
        // When several active printers share one role, executeSingle takes only the first row the
        // query returns.
        Printers printer = new Select().from(Printers.class).where("active AND clip_to=?", clipTo).executeSingle();
        return printer != null ? new PrintersHelper(printer, this) : null;
    }

    private boolean isUseElements() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_use_elements", false);
    }

    /**
     * The warehouse entries are the element stock documents when the backoffice sends elements,
     * otherwise the item ones.
     */
    private List<IDrawerItem> drawerItems() {
        List<IDrawerItem> items = new ArrayList<>();
        items.add(drawerItem(MENU_ITEM_CASHDESK, R.string.menu_cashdesk));
        items.add(drawerItem(MENU_ITEM_ORDERS, R.string.Orders));
        items.add(drawerItem(MENU_TRANSACTION, R.string.menu_transactions));
        items.add(drawerItem(MENU_REPORT, R.string.Report));
        // Optional entries are left out entirely, not disabled, when their module is off.
        if (base.isActiveShiftModule()) items.add(drawerItem(MENU_SHIFTS, R.string.Shifts));
        if (base.isActivePayinsPayoutModule()) items.add(drawerItem(MENU_PAYINPAYOUT, R.string.PerPayInPayOut));
        items.add(drawerItem(MENU_ITEMS, R.string.menu_items));
        if (base.isAllowModulWarehouse()) {
            // The drawer is built once in onCreate, so the ids chosen here follow
            // pref_use_elements as it stood then; element ids open WarehouseOverviewFragment and
            // item ids open WarehouseFragment.
            items.add(drawerItem(isUseElements() ? MENU_ELEMENTS_STOCKING : MENU_WAREHOUSE_STOCKING, R.string.Naskladneni));
            items.add(drawerItem(isUseElements() ? MENU_ELEMENTS_INVENTORY : MENU_WAREHOUSE_INVENTORY, R.string.Inventura));
            items.add(drawerItem(isUseElements() ? MENU_ELEMENTS_WRITE_OFF : MENU_WAREHOUSE_WRITE_OFF, R.string.Odpis));
            items.add(drawerItem(MENU_WAREHOUSE_OVERVIEW, R.string.SkladoveZasoby));
        }
        items.add(drawerItem(MENU_HARDWARE, R.string.menu_hardware));
        items.add(drawerItem(MENU_DIAGNOSTICS, R.string.menu_diagnostics));
        if (base.isAllowChangeEETSet()) items.add(drawerItem(MENU_EET, R.string.menu_eet));
        if (base.getActiveEmployeesModule()) items.add(drawerItem(MENU_ITEM_LOGOUT_EMPLOYEE, R.string.Logout));
        if (base.isAllowChangeSalesChannel()) items.add(drawerItem(MENU_CHANGE_SALES_CHANNEL, R.string.menu_change_sales_channel));
        items.add(drawerItem(MENU_ITEM_RESTART, R.string.menu_restart));
        items.add(drawerItem(MENU_TURN_OFF, R.string.menu_turn_off));
        return items;
    }

    private IDrawerItem drawerItem(int identifier, int name) {
        return new PrimaryDrawerItem().withIdentifier(identifier).withName(name);
    }

    public void displayView(int menuId) {
        displayView(menuId, true);
    }

    /**
     * Shows the screen of a drawer entry in frame_container, dropping the back stack (the detail
     * screens in second_pane with it). With select the drawer marks the entry too.
     */
    public void displayView(int menuId, boolean select) {
        Fragment fragment = null;
        String tag = null;
        switch (menuId) {
            case MENU_ITEM_CASHDESK:
            // The detail id builds the same CashdeskFragment as the plain cash desk entry.
            case MENU_ITEM_CASHDESK_DETAIL:
                fragment = new CashdeskFragment();
                tag = Constant.FRAGMENT_CASHDESK;
                break;
            case MENU_ITEM_ORDERS:
                fragment = new TableMapFragment();
                tag = Constant.FRAGMENT_ORDERS;
                break;
            case MENU_TRANSACTION:
                fragment = new TransactionFragment();
                tag = Constant.FRAGMENT_TRANSACTIONS;
                break;
            case MENU_REPORT:
                fragment = new salesFragment();
                tag = Constant.FRAGMENT_REPORT;
                break;
            case MENU_SHIFTS:
                fragment = new ShiftsFragment();
                tag = Constant.FRAGMENT_SHIFTS;
                break;
            case MENU_PAYINPAYOUT:
                // Pay-ins/payouts and diagnostics get no tag, so findFragmentByTag cannot find
                // them.
                fragment = new PayinPayoutFragment();
                break;
            case MENU_ITEMS:
                fragment = new ItemsFragment();
                tag = Constant.FRAGMENT_ITEMS;
                break;
            case MENU_WAREHOUSE_STOCKING:
            case MENU_WAREHOUSE_INVENTORY:
            case MENU_WAREHOUSE_WRITE_OFF:
                fragment = new WarehouseFragment();
                tag = Constant.FRAGMENT_WAREHOUSE;
                break;
            case MENU_ELEMENTS_STOCKING:
            case MENU_ELEMENTS_INVENTORY:
            case MENU_ELEMENTS_WRITE_OFF:
                fragment = new WarehouseOverviewFragment();
                tag = Constant.FRAGMENT_WAREHOUSE_OVERVIEW;
                break;
            case MENU_WAREHOUSE_OVERVIEW:
                // The overview keeps id 30 in both modes, and the fragment type follows the pref
                // as it is now; with elements on, id 30 opens WarehouseOverviewFragment with type
                // 30.
                fragment = isUseElements() ? new WarehouseOverviewFragment() : new WarehouseFragment();
                tag = isUseElements() ? Constant.FRAGMENT_WAREHOUSE_OVERVIEW : Constant.FRAGMENT_WAREHOUSE;
                break;
            case MENU_HARDWARE:
                fragment = new HardwareFragment();
                tag = Constant.FRAGMENT_HARDWARE;
                break;
            case MENU_DIAGNOSTICS:
                fragment = new DiagFragment();
                break;
            case MENU_ITEM_LOGOUT_EMPLOYEE:
                // Choosing logout clears the employee and its pref before the login screen opens.
                updateEmployee(null);
                fragment = new LoginEmployeeFragment();
                tag = Constant.FRAGMENT_LOGINEMP;
                break;
            case MENU_CHANGE_SALES_CHANNEL:
                startActivity(new Intent(getApplicationContext(), LogoutActivity.class));
                // finish removes this screen, so back from LogoutActivity does not return to it.
                finish();
                return;
            case MENU_ITEM_RESTART:
                synchronizeApp();
                return;
            case MENU_EET:
                startActivity(new Intent(this, EetUpload.class));
                return;
            case MENU_TURN_OFF:
                // Turning off only finishes this activity.
                finish();
                return;
            default:
                // An unknown id leaves the current screen as it is.
                return;
        }
        // The report reads its shift_id from the arguments (none: the last local shift).
        if (fragment instanceof WarehouseFragment || fragment instanceof WarehouseOverviewFragment || fragment instanceof salesFragment) {
            Bundle args = new Bundle();
            // The drawer id itself is the type: Inventura with elements on passes 14, and with
            // items it passes 33.
            args.putInt("type", menuId);
            fragment.setArguments(args);
        }
        // LoginEmployeeFragment hides the bar again when it is created.
        getSupportActionBar().show();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so back from the new screen
        // never returns to an old detail screen.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The replace is not added to the back stack, so the top-level screen itself is never on
        // it.
        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, tag).commit();
        if (select && result != null) {
            // fireOnClick is false, so marking the entry does not call the click listener, which
            // would run displayView again; the null check covers a call made before the drawer
            // exists.
            result.setSelection(menuId, false);
        }
    }

    /**
     * These getters let fragments pass drawer ids back to displayView without access to the
     * private constants.
     */
    public int getMENU_ITEM_CASHDESK() {
        return MENU_ITEM_CASHDESK;
    }

    public int getMENU_ITEM_CASHDESK_DETAIL() {
        return MENU_ITEM_CASHDESK_DETAIL;
    }

    public int getMENU_ITEM_ORDERS() {
        return MENU_ITEM_ORDERS;
    }

    public int getMENU_ITEM_RESTART() {
        return MENU_ITEM_RESTART;
    }

    public int getMENU_ITEM_LOGOUT_EMPLOYEE() {
        return MENU_ITEM_LOGOUT_EMPLOYEE;
    }

    public int getMENU_PAYINPAYOUT() {
        return MENU_PAYINPAYOUT;
    }

    public int getMENU_REPORT() {
        return MENU_REPORT;
    }

    public int getMENU_TRANSACTION() {
        return MENU_TRANSACTION;
    }

    public int getMENU_TURN_OFF() {
        return MENU_TURN_OFF;
    }

    public int getMENU_CHANGE_SALES_CHANNEL() {
        return MENU_CHANGE_SALES_CHANNEL;
    }

    @Override
    public Base getBase() {
        return base;
    }

    @Override
    public Employees getLoggedEmployee() {
        return loggedEmployee;
    }

    /**
     * Base.getLoggedEmployee reads the same employee from the pref.
     */
    public void updateEmployee(Employees employee) {
        loggedEmployee = employee;
        // 0 stands for no employee in the pref; apply updates the in-memory prefs at once and
        // writes the file in the background.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("system_logged_employee", employee != null ? employee.getId() : 0).apply();
    }

    @Override
    public Shifts getCurrentShift() {
        return currentShift;
    }

    public void setCurrentShift(Shifts shift) {
        currentShift = shift;
        // 0 stands for no open shift, in the same way as the employee pref.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("system_current_shift", shift != null ? shift.getId() : 0).apply();
    }

    public Orders getOrder() {
        return order;
    }

    public void setOrder(Orders order) {
        // Only the reference changes; nothing is saved here.
        this.order = order;
    }

    /**
     * Saves the order and hands it to the backoffice. Offline or with auto-send off it stays
     * flagged need_send_to_bo.
     */
    public void closeTransaction(Orders order) {
        // A paid or returned order gets the till's next receipt number (Base.getNextInvoiceId).
        if (android.text.TextUtils.isEmpty(order.getInvoiceId()) && (order.getStatus() == Base.STATUS_PAID || order.getStatus() == Base.STATUS_RETURN)) {
            // An order that already has an invoice id keeps it when it is closed again, so a
            // receipt number is taken only once.
            order.setInvoiceId(base.getNextInvoiceId());
        }
        // The order is saved before the tickets and the EET preparation, so they work with the
        // stored row and its id.
        order.save();
        // Tickets for the lines still pending for the kitchen and the bar.
        order.sendBonyToKitchen(base);
        order.sendBonyToBar(base);
        // A paid order bound for EET gets its fiscal codes first; UpdateOrder then sends it on.
        if (order.getNeed_send_to_eet() && order.getPkp().isEmpty() && (order.getStatus() == Base.STATUS_PAID || order.getStatus() == Base.STATUS_RETURN)) {
            try {
                // An empty PKP means the codes were never prepared, so an order that already has
                // codes goes straight on to printing. If preparation throws JSONException, the
                // order carries on to printing and sync as if it were not bound for EET.
                base.prepareEETData(order);
                return;
            } catch (JSONException e) {
            }
        }
        // An order bound for EET prints in UpdateOrder, once its codes are back.
        printReceipt(order);
        try {
            // Sync exceptions are dropped here, so the backoffice never makes closing fail.
            order.syncWithBackoffice(getApplication(), base);
        } catch (OrderException | BackofficeException e) {
        }
    }

    /**
     * The receipt of a paid order when one is asked for; PrintInvoiceAsync clears the flags.
     */
    private void printReceipt(Orders order) {
        // An open order never prints here; a paid order with need_print false still prints when
        // eet_simplified is set.
        if ((order.getStatus() == Base.STATUS_PAID || order.getStatus() == Base.STATUS_RETURN) && (order.isNeed_print() || order.isEet_simplified())) {
            order.printInvoice(base);
        }
    }

    /**
     * Shows the number of paid orders still waiting for EET on the transactions entry.
     */
    public void updateNotSendEET() {
        // Counts the orders bound for EET that still have no FIK.
        int count = new Select().from(Orders.class).where("need_send_to_eet AND fik=='' AND (status==1 OR status==3)").count();
        // A null badge text removes the badge, so a count of zero shows nothing instead of "0".
        result.updateBadge(MENU_TRANSACTION, new StringHolder(count > 0 ? String.valueOf(count) : null));
    }

    public PrintersHelper getPrinterForInvoice() {
        return printerForInvoice;
    }

    public PrintersHelper getPrinterForKitchen() {
        return printerForKitchen;
    }

    public PrintersHelper getPrinterForBar() {
        return printerForBar;
    }

    public CustomerDisplayBus getCustomerDisplayBus() {
        return customerDisplayBus;
    }

    public boolean isWeighOpen() {
        return MyApplication.getWeightService().isConnected();
    }

    public Double getDataFromWeightViaFTDI() {
        return MyApplication.getWeightService().getAmount();
    }

    public void beep() {
        if (!base.isBeepAllow()) return;
        // ToneGenerator throws when audio is unavailable; the key press still goes on.
        try {
            // Volume 100 is ToneGenerator's maximum, and the beep lasts 50 ms.
            if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 50);
        } catch (RuntimeException e) {
        }
    }

    public void synchronizeApp() {
        synchronizeApp(false);
    }

    /**
     * SyncActivity is the app's sync; it downloads everything (partial: what the paged sync brings),
     * then opens this screen anew.
     */
    @Override
    public void synchronizeApp(Boolean partial) {
        // The cast unboxes the Boolean so the boolean putExtra overload is used, which
        // getBooleanExtra can read.
        startActivity(new Intent(getApplicationContext(), SyncActivity.class).putExtra("partial", (boolean) partial));
        finish();
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public String getTitleCashdesk() {
        return base.getSalesChannelName();
    }

    public void showSnackBar(String message) {
        // Anchored to frame_container, so the snackbar appears over whichever fragment is current.
        Snackbar.make(findViewById(R.id.frame_container), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * A message from a client of the local TCP server is shown here; the notice of a connecting
     * client is not.
     */
    @Override
    public void onTCPMessageRecieved(final String message, Boolean isData) {
        if (isData) {
            // runOnUiThread shows the snackbar on the main thread, whichever thread delivers the
            // message.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The CSOBPay.EXT marker is removed from the text before it is shown.
                    showSnackBar(message.replace(CSOBPay.EXT, ""));
                }
            });
        }
    }

    public void requestStoragePermission() {
        // The answer comes back with REQUEST_STORAGE_PERMISSION as its request code.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
    }

    /**
     * Callbacks of this screen's Base: order sending (closeTransaction), pulls and receipt
     * printing.
     */
    @Override
    public void FinishTransaction(Object model) {
        if (model instanceof Orders) {
            // The local id, as an int, is the key that MyApplication.cancelStatus takes for this
            // order.
            Orders sent = (Orders) model;
            ((MyApplication) getApplication()).cancelStatus(sent.getId().intValue());
            // Orders removed by a merge are deleted once the backoffice has them.
            if (sent.getStatus() == Base.STATUS_REMOVE) {
                sent.delete();
            }
        }
    }

    @Override
    public void TransactionNotSend(Object model, String message) {
        // A failed send clears the same status by local id and leaves the order itself as it is.
        if (model instanceof Orders) {
            ((MyApplication) getApplication()).cancelStatus(((Orders) model).getId().intValue());
        }
    }

    @Override
    public void UpdateOrder(Orders order) {
        // The table map refreshes only when it is the current screen in frame_container.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (fragment instanceof TableMapFragment) {
            ((TableMapFragment) fragment).refreshChecksFragment(order);
        }
        // Orders held back in closeTransaction for their EET codes print here once the codes are
        // back.
        printReceipt(order);
        // A locked order is not sent, and neither is one that no longer needs sending.
        if (order.getNeed_send_to_bo() && !order.isLocked()) {
            try {
                order.syncWithBackoffice(getApplication(), base);
            } catch (OrderException | BackofficeException e) {
            }
        }
    }

    /**
     * The callbacks below need no action on this screen.
     */
    @Override
    public void FinishOrder(Object model) {

    }

    @Override
    public void ReorderItem() {

    }

    @Override
    public void CancalInvoice(boolean b) {

    }

    @Override
    public void BarcodeCheck(String code) {

    }

    @Override
    public void SendMessage(String message) {

    }

    @Override
    public void FinishEET(Orders order) {

    }

    @Override
    public void OrderPrinted(Orders order, int status, String model) {

    }

    @Override
    public void UpdateCustomer(Customers customer) {

    }

    @Override
    public void customerDisplayRequest() {

    }

    @Override
    public void customerDisplayMessage(String msg) {

    }
}
