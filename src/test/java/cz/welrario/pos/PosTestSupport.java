/*
 * Helpers shared by the test classes, covering three areas: backoffice setup, device registration
 * and sync; acting on screens as a user would; and waiting for asynchronous work. The backoffice
 * server is one static instance, replaced by startBackoffice and drained and stopped by
 * stopBackoffice, so only one runs at a time. The usual order of calls is startBackoffice, then
 * registerDevice, then syncAndOpenMain or partialSync, and stopBackoffice in teardown. waitFor is
 * the pump behind most helpers: it keeps running the Robolectric main looper and sleeping so that
 * Retrofit callbacks, AsyncTasks and other threads can deliver their results.
 */
package cz.welrario.pos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.dialog.PaymentDialog;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.Shifts;
import standin.backoffice.BackofficeServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: a fresh backoffice stand-in per test, the app pointed at it, and a wait
 * that runs the main looper while Retrofit, AsyncTasks and threads finish their work.
 */
public final class PosTestSupport {
    /**
     * The same value is sent with the device registration and stored as the app's auth token, so
     * the app's later calls carry the token it registered under.
     */
    public static final String CHANNEL_TOKEN = "a3f1c9e27b5d4f6e8a0b1c2d3e4f5a6b";
    /**
     * Only startBackoffice and stopBackoffice change this field, and both are synchronized.
     */
    private static BackofficeServer server;

    private PosTestSupport() {
    }

    /** Starts a backoffice stand-in with the seed data and points the app at it. */
    public static synchronized BackofficeServer startBackoffice() throws Exception {
        // Any server left running from earlier is drained and stopped first, so each test gets a
        // fresh seed.
        stopBackoffice();
        server = new BackofficeServer(0, "stubs/standin/backoffice/seed.json").start();
        // Port 0 lets the OS choose a port; the app finds the server through this property.
        System.setProperty(ServiceGenerator.BACKOFFICE_URL_PROPERTY, server.getUrl());
        return server;
    }

    /** Lets the AsyncTasks that the app queued finish against this test's server, not the next one's. */
    public static synchronized void stopBackoffice() {
        if (server != null) {
            // SERIAL_EXECUTOR runs tasks one after another, so once this marker task counts down,
            // every task queued before it has finished.
            CountDownLatch queued = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
            try {
                // The wait is capped at 10 s; the result of await is not checked, so the server is
                // stopped after the timeout either way.
                queued.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
            server.stop();
            server = null;
        }
    }

    /** The seed's sales channel as the backoffice stand-in holds it now. */
    public static JsonObject channel() {
        // Reads the server's live store, so the result shows changes made by the app's own calls
        // and not only the seed; index 0 is the first channel.
        return server.getStore().db.getAsJsonArray("sales_channels").get(0).getAsJsonObject();
    }

    /** Registers this device (its ANDROID_ID) under the seed's channel and gives the app the channel's token. */
    public static void registerDevice() throws Exception {
        // ANDROID_ID is set to the same id that goes in the body, so the app identifies itself the
        // way it was registered.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "pos-test-device");
        JsonObject body = new JsonObject();
        body.addProperty("sales_channel_id", 10);
        body.addProperty("device_id", "pos-test-device");
        body.addProperty("model", "test");
        // execute() runs the call synchronously on this thread; the response is not checked.
        ServiceGenerator.createService(WelrarioAPI.class).getToken(CHANNEL_TOKEN, "pos-test-device", body).execute();
        prefs().edit().putString("pref_auth_token", CHANNEL_TOKEN).commit();
    }

    /** After registerDevice: runs the app's full sync (SyncActivity) and opens the main screen it starts. */
    public static MainBackofficeActivity syncAndOpenMain() {
        return syncAndStartMain().get();
    }

    /** syncAndOpenMain, handing back the main screen's controller for its lifecycle. */
    public static ActivityController<MainBackofficeActivity> syncAndStartMain() {
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // The sync counts as done once SyncActivity has started its next screen; the wait fails
        // after 30 s.
        waitFor("the sync", () -> shadowOf(sync).peekNextStartedActivity() != null, 30000);
        // getNextStartedActivity removes the intent from the queue, and the main screen is built
        // from that exact intent.
        return Robolectric.buildActivity(MainBackofficeActivity.class, shadowOf(sync).getNextStartedActivity()).setup();
    }

    /** The paged sync (SyncActivity with the extra partial), run until it starts the next screen. */
    public static SyncActivity partialSync() {
        // The extra partial selects the paged sync, which is allowed 60 s instead of 30.
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, new Intent(context(), SyncActivity.class).putExtra("partial", true)).setup().get();
        waitFor("the partial sync", () -> shadowOf(sync).peekNextStartedActivity() != null, 60000);
        return sync;
    }

    /** Jana (manager, PIN 1234) logged in on the main screen, with a local cash shift open. */
    public static void logInWithShift(MainBackofficeActivity main) {
        Shifts shift = new Shifts();
        shift.setStartTime(System.currentTimeMillis());
        shift.setLocal(true);
        // The shift is saved before it is handed to the screen, so it has a database id.
        shift.save();
        main.setCurrentShift(shift);
        // The employee is looked up by PIN in the synced data; with no match executeSingle gives
        // null.
        main.updateEmployee(new Select().from(Employees.class).where("pin = ?", 1234).executeSingle());
    }

    public static CashdeskFragment openCashdesk(MainBackofficeActivity main) {
        main.displayView(main.getMENU_ITEM_CASHDESK());
        // displayView can swap the fragment after it returns, so the helper waits up to 5 s for a
        // CashdeskFragment in the frame.
        waitFor("the cash desk", () -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof CashdeskFragment, 5000);
        return (CashdeskFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** logInWithShift, then the cash desk. */
    public static CashdeskFragment cashDesk(MainBackofficeActivity main) {
        logInWithShift(main);
        return openCashdesk(main);
    }

    /** The screen of a drawer entry, chosen as the user does. */
    public static Fragment openFromDrawer(MainBackofficeActivity main, int name) {
        for (IDrawerItem item : MainBackofficeActivity.getResult().getDrawerItems()) {
            // Entries are matched by their name's string resource id; setSelection with true also
            // fires the selection listener, and idle() then runs the fragment change it posts.
            if (((PrimaryDrawerItem) item).getName().getTextRes() == name) MainBackofficeActivity.getResult().setSelection(item, true);
        }
        // Running the main looper here lets the posted fragment transaction complete before the
        // frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Taps the category (when one is given), then the product button, as on the tablet grid. */
    public static void tap(MainBackofficeActivity main, String category, String button, boolean longPress) {
        if (category != null) {
            ListView categories = main.findViewById(R.id.categories);
            for (int i = 0; i < categories.getAdapter().getCount(); i++) {
                // Rows come from the adapter and not from the laid-out children, so every category
                // is searched even if the list shows only part of it.
                View row = categories.getAdapter().getView(i, null, categories);
                TextView name = row.findViewById(R.id.category_name);
                if (name != null && category.equalsIgnoreCase(name.getText().toString())) {
                    // Every row whose name matches is clicked, ignoring case; a name with no match
                    // clicks nothing and is not reported.
                    categories.performItemClick(row, i, i);
                }
            }
        }
        GridView grid = main.findViewById(R.id.gridView1);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            // Grid cells reuse the category_name id for the product label; only the first match is
            // pressed, and if nothing matches the test fails.
            if (button.equalsIgnoreCase(((TextView) cell.findViewById(R.id.category_name)).getText().toString())) {
                // A long press calls the grid's long-click listener directly, with the cell's
                // position as both position and id.
                if (longPress) grid.getOnItemLongClickListener().onItemLongClick(grid, cell, i, i);
                else grid.performItemClick(cell, i, i);
                return;
            }
        }
        fail("no button " + button);
    }

    /** Types a code into the cash desk's barcode dialog (menu Barcode). */
    public static void barcode(MainBackofficeActivity main, String code) {
        shadowOf(main).clickMenuItem(R.id.setBarcode);
        // dialog() runs the looper first, so the barcode dialog opened by the menu click already
        // exists.
        MaterialDialog typed = dialog();
        ((TextView) typed.findViewById(R.id.name)).setText(code);
        typed.findViewById(R.id.button).performClick();
    }

    /** A line as the cash desk adds it: routed to the item's printer (1 kitchen, 2 bar) when it has one. */
    public static void line(Orders order, String name, double amount, int printer) {
        // The item is looked up by its exact name in the synced data; its price and tax are copied
        // onto the line.
        Items item = new Select().from(Items.class).where("name = ?", name).executeSingle();
        ItemsInOrder line = new ItemsInOrder();
        line.setItem(item);
        line.setOrders(order);
        line.setName(name);
        line.setPrice(item.getPrice());
        line.setAmount(amount);
        line.setTax(item.getTax());
        line.setNote("");
        line.setNameOfDiscount("");
        // For printer > 0 the whole amount is marked as pending for that printer; when the ticket
        // is sent the app brings shippingToPrinter back to 0. For example, line(order,
        // "Croissant", 2, 1) leaves 2.0 pending for printer 1.
        if (printer > 0) {
            line.setShippingToPrinter(amount);
            line.setPrinter(printer);
        }
        line.save();
    }

    /** Opens the payment screen from the pay button, as the cash desk starts it. */
    public static PaymentDialog paymentScreen(MainBackofficeActivity main) {
        main.findViewById(R.id.gotopay).performClick();
        // The intent is taken from startActivityForResult and is removed from the queue, so this
        // can be read only once per press.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PaymentDialog.class, intent).setup().get();
    }

    /** Presses the button (pay100, payment_linear, ...) on the row of the payment option. */
    public static void option(PaymentDialog screen, long cloudId, int button) {
        ListView options = screen.findViewById(R.id.listviewPaymentSelect);
        // populateItems lays out all rows, so getChildAt(i) lines up with adapter position i.
        shadowOf(options).populateItems();
        for (int i = 0; i < options.getCount(); i++) {
            if (((PaymentOptions) options.getItemAtPosition(i)).getCloudId() == cloudId) {
                // Every row with the cloud id gets the press, and when none matches nothing
                // happens and no failure is raised.
                options.getChildAt(i).findViewById(button).performClick();
            }
        }
    }

    /** Picks an entry of the list dialog shown last. */
    public static void pick(String entry) {
        // Only entries already laid out as children of the list are searched.
        RecyclerView entries = dialog().getRecyclerView();
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (entry.equals(((TextView) entries.getChildAt(i).findViewById(R.id.md_title)).getText().toString())) {
                entries.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** The dialog shown last, once the main looper has run. */
    public static MaterialDialog dialog() {
        // Running the looper first makes sure a dialog that was just requested has been shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The row as the database holds it now. */
    @SuppressWarnings("unchecked")
    public static <T extends Model> T reload(T row) {
        // The row is read again by id, so the result shows what other code stored; a deleted row
        // gives null.
        return (T) new Select().from(row.getClass()).where("id = ?", row.getId()).executeSingle();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Runs the main looper until the condition holds; fails after the given time. */
    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        // The condition is tested before any pumping, so one that already holds skips the loop and
        // only the final idle runs.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The deadline is checked only between rounds, so a timeout can come slightly
                // later than millis.
                fail("timed out waiting for " + what);
            }
            // Both the looper shadow's idle and ShadowLooper.idleMainLooper run on each round; the
            // 20 ms sleep then gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
        // One more idle runs whatever the step that satisfied the condition posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
