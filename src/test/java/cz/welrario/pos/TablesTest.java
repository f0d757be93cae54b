/*
 * Exercises the tablet's orders screen in a landscape 960 x 600 dp configuration. Each test starts
 * the backoffice server, registers the device, syncs, opens the main screen and logs in with a
 * shift, then works through the floor plan map and the list of open checks. colours reads back
 * what TableMapView draws by handing it an intercepting Canvas. touch presses a table at the point
 * the map draws it, and parkOn parks a new order on a table from the cash desk. select ticks
 * checks in the menu's selection mode before split, merge, move, rename or transfer. Results are
 * checked in the database through ActiveAndroid queries and in the drawn colours.
 */
package cz.welrario.pos;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.views.TableMapView;

import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The orders screen of a tablet (drawer entry Orders): the floor plan with the tables in their
 * state colours beside the open checks, and what the checks' menu does with them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class TablesTest {
    /**
     * Paint colours compared as ints with Paint.getColor: FREE for a table without an open check,
     * TAKEN for one with a check.
     */
    private static final int FREE = Color.parseColor("#43A047"), TAKEN = Color.parseColor("#E53935");
    private MainBackofficeActivity main;

    @Before
    public void start() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        // Picasso's provider is registered under the app's authority prefix, as Picasso's library
        // names it, so image loading on these screens finds its context.
        Robolectric.setupContentProvider(PicassoProvider.class, "cz.welrario.pos.com.squareup.picasso");
        startBackoffice();
        registerDevice();
        main = syncAndOpenMain();
        // A quick-pay button: all in cash, no print.
        prefs().edit().putString("pref_custom_buttons", "[{\"name_of_button\":\"Hotově\",\"color_of_button\":\"#009688\",\"action\":\"2\",\"payment_id\":1,\"activated\":1}]").commit();
        // Logged in with a shift, so the cash desk accepts the orders that the tests park.
        logInWithShift(main);
    }

    @After
    public void stop() {
        stopBackoffice();
    }

    private static Employees employee(int pin) {
        return new Select().from(Employees.class).where("pin = ?", pin).executeSingle();
    }

    private static Tables table(String name) {
        return new Select().from(Tables.class).where("name = ?", name).executeSingle();
    }

    /**
     * Counts order lines, not quantities. Two scans of the same code give one line of amount 2, as
     * the split-limit test below shows.
     */
    private static long lines(Orders order) {
        return new Select().from(ItemsInOrder.class).where("orders = ?", order.getId()).count();
    }

    /** The drawer's Orders entry. */
    private void orders() {
        MainBackofficeActivity.getResult().setSelection(main.getMENU_ITEM_ORDERS(), true);
        // The fragment swap is not immediate, so the wait ends only once the check list is in the
        // layout.
        waitFor("the orders screen", () -> main.findViewById(R.id.orderListview) != null, 5000);
    }

    private boolean onCashdesk() {
        // Pending fragment transactions are committed before the frame is read, otherwise the
        // previous screen would still be found.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof CashdeskFragment;
    }

    private TableMapView map() {
        return main.findViewById(R.id.tableMapView);
    }

    /** The colour each table of the plan shown is drawn in, by the name written on it. */
    private Map<String, Integer> colours() {
        // Draws the map onto a Canvas that only remembers the paint colour of the last circle or
        // rounded rect. Each drawText stores that colour under its text. This relies on each
        // table's shape being drawn just before its name; a text drawn twice keeps the later
        // colour.
        Map<String, Integer> byName = new HashMap<>();
        // A one-element array, because the anonymous Canvas can only capture effectively final
        // locals.
        int[] shape = new int[1];
        map().draw(new Canvas() {
            @Override
            public void drawCircle(float x, float y, float r, Paint paint) {
                shape[0] = paint.getColor();
            }

            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                shape[0] = paint.getColor();
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                byName.put(text, shape[0]);
            }
        });
        return byName;
    }

    /** Touches the table where the map draws it: the 800 x 400 plan fitted in with a 24 dp margin. */
    private void touch(String name, long hold) throws InterruptedException {
        Tables t = table(name);
        TableMapView map = map();
        int margin = (int) (24 * main.getResources().getDisplayMetrics().density);
        // Worked case at density 1: margin 24. On a 1048 x 448 map, w = 1000 and h = 400, and fit
        // = min(1.25, 1) = 1. The plan is centred with (1000 - 800) / 2 = 100 spare on x, so a
        // table at (100, 50) is touched at x = 24 + 100 + 100 = 224, y = 24 + 0 + 50 = 74.
        float w = map.getWidth() - 2 * margin, h = map.getHeight() - 2 * margin, fit = Math.min(w / 800, h / 400);
        float x = margin + (w - 800 * fit) / 2 + t.getPosition_x() * fit, y = margin + (h - 400 * fit) / 2 + t.getPosition_y() * fit;
        // All three events share this down and event time. Only the real sleep in between differs:
        // 0 is used for a tap, 600 for the long press in the test below.
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        Thread.sleep(hold);
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the touch posted, such as a fragment change or a dialog, before the caller
        // looks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** From the map: a new order on the table with the scanned items, parked. */
    private Orders parkOn(String table, String... codes) throws InterruptedException {
        orders();
        touch(table, 0);
        assertTrue(onCashdesk());
        // Taken before parking, because after the park the main screen holds no order and only
        // this reference is left to reload.
        Orders order = main.getOrder();
        for (String code : codes) barcode(main, code);
        main.findViewById(R.id.cashdesk_order).performClick();
        return reload(order);
    }

    private ListView checks() {
        ListView list = main.findViewById(R.id.orderListview);
        // Lays out the rows so getChildAt and getItemAtPosition see the current checks.
        shadowOf(list).populateItems();
        return list;
    }

    private int position(Orders order) {
        ListView list = checks();
        for (int i = 0; i < list.getCount(); i++) {
            // Ids are Long objects, so equals is used and not ==. A check missing from the list
            // fails at once with its id.
            if (((Orders) list.getItemAtPosition(i)).getId().equals(order.getId())) return i;
        }
        throw new AssertionError("no check " + order.getId());
    }

    /** Taps the check in the list of open checks. */
    private void open(Orders order) {
        int i = position(order);
        ListView list = checks();
        // getChildAt(i) is the row for position i only while the list is shown from its first row,
        // which holds for the few checks these tests create.
        list.performItemClick(list.getChildAt(i), i, i);
    }

    /** Selection mode of the checks' menu with these checks ticked. */
    private void select(Orders... orders) {
        // After select, tapping a check ticks it instead of opening it.
        shadowOf(main).clickMenuItem(R.id.select);
        for (Orders order : orders) open(order);
    }

    @Test
    public void tableOrderIsParkedTurnsTheTableRedAndOpensAgainFromTheMapAndTheChecks() throws Exception {
        orders();
        assertEquals(FREE, (int) colours().get("Stůl 1"));

        Orders parked = parkOn("Stůl 1", "8590001000011");
        assertEquals("Stůl 1", parked.getTable().getName());
        assertEquals(Base.STATUS_ORDER, parked.getStatus());
        // Parking hands the order back, so the cash desk no longer holds it.
        assertNull(main.getOrder());

        orders();
        assertEquals(TAKEN, (int) colours().get("Stůl 1"));
        assertEquals(FREE, (int) colours().get("Stůl 2"));
        // A taken table opens its parked order again instead of starting a new one.
        touch("Stůl 1", 0);
        assertTrue(onCashdesk());
        assertEquals(parked.getId(), main.getOrder().getId());

        orders();
        // Cleared so that the next assertion proves the list itself opened the check, not an order
        // left over from the map.
        main.setOrder(null);
        open(parked);
        assertTrue(onCashdesk());
        assertEquals(parked.getId(), main.getOrder().getId());
        assertEquals(1, lines(main.getOrder()));
    }

    @Test
    public void checkSplitInTwoOneHalfPaidTheOtherStaysOnTheTable() throws Exception {
        // The check holds 55 + 45. Moving the second row leaves a new part of 45 and 55 on the
        // original, as asserted below.
        Orders order = parkOn("Stůl 1", "8590001000011", "8590001000035");
        orders();
        select(order);
        shadowOf(main).clickMenuItem(R.id.split);
        SplitCheckActivity split = Robolectric.buildActivity(SplitCheckActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = split.findViewById(R.id.orderListview);
        shadowOf(rows).populateItems();
        // Presses inCart on the second row, then saves and confirms.
        rows.getChildAt(1).findViewById(R.id.inCart).performClick();
        shadowOf(split).clickMenuItem(R.id.action_save);
        dialog().findViewById(R.id.button).performClick();
        waitFor("both orders on the backoffice", split::isFinishing, 10000);
        Orders part = new Select().from(Orders.class).where("id <> ? AND status = ?", order.getId(), Base.STATUS_ORDER).executeSingle();
        assertEquals("Stůl 1", part.getTable().getName());
        assertEquals(45, part.getCostTotal(), 0.001);

        orders();
        open(part);
        assertTrue(onCashdesk());
        ((LinearLayout) main.findViewById(R.id.cashdesk_main_buttons)).getChildAt(0).performClick();
        assertEquals(Base.STATUS_PAID, reload(part).getStatus());
        assertEquals(Base.STATUS_ORDER, reload(order).getStatus());
        assertEquals(55, reload(order).getCostTotal(), 0.001);
        orders();
        // Only the original check stays open, so the list has one row and table 1 stays TAKEN.
        assertEquals(1, checks().getCount());
        assertEquals(TAKEN, (int) colours().get("Stůl 1"));
    }

    @Test
    public void twoChecksMergeIntoOneOnTheChosenTable() throws Exception {
        Orders first = parkOn("Stůl 1", "8590001000011");
        Orders second = parkOn("Stůl 2", "8590001000035");
        orders();
        select(first);
        // With a single check ticked, merge is disabled. It becomes enabled only with the second
        // one, which disables split.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.merge).isEnabled());
        open(second);
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.merge).isEnabled());
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.split).isEnabled());
        shadowOf(main).clickMenuItem(R.id.merge);
        pick("Stůl 2");
        // executeSingle is only meaningful because the two orders became one; the list count below
        // confirms a single open check.
        Orders merged = new Select().from(Orders.class).where("status = ?", Base.STATUS_ORDER).executeSingle();
        assertEquals(2, lines(merged));
        assertEquals("Stůl 2", merged.getTable().getName());
        assertEquals(1, checks().getCount());
        assertEquals(FREE, (int) colours().get("Stůl 1"));
        assertEquals(TAKEN, (int) colours().get("Stůl 2"));
    }

    @Test
    public void checkMovesToAnotherTable() throws Exception {
        Orders order = parkOn("Stůl 1", "8590001000011");
        orders();
        select(order);
        shadowOf(main).clickMenuItem(R.id.changetable);
        pick("Stůl 2");
        assertEquals("Stůl 2", reload(order).getTable().getName());
        assertEquals(FREE, (int) colours().get("Stůl 1"));
        assertEquals(TAKEN, (int) colours().get("Stůl 2"));
    }

    /** Types on the manager PIN pad and confirms. */
    private static void pin(String digits) {
        // Indexed by digit like the employee pad in StartTest, but with the ids of this dialog's
        // pad; button33 confirms.
        int[] keys = {R.id.button31, R.id.button21, R.id.button22, R.id.button23, R.id.button24, R.id.button25, R.id.button26, R.id.button27, R.id.button28, R.id.button29};
        MaterialDialog pad = dialog();
        for (char c : digits.toCharArray()) pad.findViewById(keys[c - '0']).performClick();
        pad.findViewById(R.id.button33).performClick();
    }

    @Test
    public void anotherEmployeesCheckOpensWithTheManagerPinOnlyAndALockedOneNotAtAll() throws Exception {
        Orders janas = parkOn("Stůl 1", "8590001000011");
        // The second order is parked as employee 5678, while the first stays with the employee
        // logged in at start.
        main.updateEmployee(employee(5678));
        Orders petrs = parkOn("Stůl 2", "8590001000035");
        orders();
        open(janas);
        // A foreign check asks for a PIN: 5678 is refused and the cash desk is not opened, while
        // 1234 is accepted below.
        pin("5678");
        assertEquals(main.getString(R.string.ThePinIsIncorrect), ShadowToast.getTextOfLatestToast());
        assertFalse(onCashdesk());
        pin("1234");
        assertTrue(onCashdesk());
        assertEquals(janas.getId(), main.getOrder().getId());

        main.updateEmployee(employee(1234));
        orders();
        // Logged in as 1234 again, employee 5678's check opens without any PIN.
        open(petrs);
        assertTrue(onCashdesk());
        assertEquals(petrs.getId(), main.getOrder().getId());

        // The lock is written straight into the database, and opening the check must then do
        // nothing at all.
        new Update(Orders.class).set("locked = ?", true).where("id = ?", janas.getId()).execute();
        main.setOrder(null);
        orders();
        open(janas);
        assertFalse(onCashdesk());
        assertNull(main.getOrder());
    }

    @Test
    public void tableWithSeveralChecksAsksWhichAndALongPressStartsANewOne() throws Exception {
        Orders first = parkOn("Stůl 1", "8590001000011");
        orders();
        // A 600 ms hold on a taken table starts a second order on the same table instead of
        // opening the parked one.
        touch("Stůl 1", 600);
        assertTrue(onCashdesk());
        Orders second = main.getOrder();
        assertNotEquals(first.getId(), second.getId());
        assertEquals("Stůl 1", second.getTable().getName());
        barcode(main, "8590001000035");
        main.findViewById(R.id.cashdesk_order).performClick();

        orders();
        touch("Stůl 1", 0);
        RecyclerView entries = dialog().getRecyclerView();
        // Two checks on the table give three entries in the chooser; index 1 must open the second
        // check.
        assertEquals(3, entries.getChildCount());
        entries.getChildAt(1).performClick();
        assertTrue(onCashdesk());
        assertEquals(second.getId(), main.getOrder().getId());
    }

    @Test
    public void floorPlanTabsShowTheTablesOfEachFloorStartingWithTheDefault() {
        orders();
        TabLayout tabs = main.findViewById(R.id.floorPlanTabs);
        assertEquals(2, tabs.getTabCount());
        // The selected tab on arrival need not be the first; tab 0 holds only the other plan's
        // table.
        assertEquals("Zahrádka", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        // The key set equals the table names, so the map draws no other text.
        assertEquals(Set.of("Stůl 1", "Stůl 2"), colours().keySet());
        tabs.getTabAt(0).select();
        assertEquals(Set.of("S sebou"), colours().keySet());
    }

    @Test
    public void withoutAnActiveFloorPlanTheChecksFillTheScreenAsAGrid() throws Exception {
        Orders order = parkOn("Stůl 1", "8590001000011");
        // All plans are deactivated directly in the database, and the screen is rebuilt by
        // selecting Orders again.
        new Update(FloorPlans.class).set("activated = ?", false).execute();
        MainBackofficeActivity.getResult().setSelection(main.getMENU_ITEM_ORDERS(), true);
        waitFor("the checks grid", () -> main.findViewById(R.id.checkGridView) != null, 5000);
        assertNull(map());
        GridView grid = main.findViewById(R.id.checkGridView);
        // Two grid cells for one check; the parked check sits at position 1.
        assertEquals(2, grid.getCount());
        assertEquals(order.getId(), ((Orders) grid.getItemAtPosition(1)).getId());
        // getView builds a fresh cell for position 1, since the grid's children are not laid out
        // in this test.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertTrue(onCashdesk());
        assertEquals(order.getId(), main.getOrder().getId());
    }

    @Test
    public void splitMovesNoMoreThanALineHoldsNeverLeavesAnEmptyCheckAndBackUndoesIt() throws Exception {
        // Two scans of one code make one line of amount 2.
        Orders order = parkOn("Stůl 1", "8590001000011", "8590001000011");
        orders();
        select(order);
        shadowOf(main).clickMenuItem(R.id.split);
        SplitCheckActivity split = Robolectric.buildActivity(SplitCheckActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = split.findViewById(R.id.orderListview);
        // Saving with nothing moved is refused with a toast.
        shadowOf(split).clickMenuItem(R.id.action_save);
        assertEquals("Nelze pracovat s prázdnou objednávkou", ShadowToast.getTextOfLatestToast());
        // Asking for 3 of a line of 2 moves nothing, so the field reads 0.0. Asking for 2 moves
        // the whole line, so it reads 2.0.
        for (String amount : new String[]{"3", "2"}) {
            shadowOf(rows).populateItems();
            rows.getChildAt(0).findViewById(R.id.toNewCart).performClick();
            MaterialDialog input = dialog();
            input.getInputEditText().setText(amount);
            input.getActionButton(DialogAction.POSITIVE).performClick();
            shadowOf(rows).populateItems();
            assertEquals(amount.equals("3") ? "0.0" : "2.0", ((TextView) rows.getChildAt(0).findViewById(R.id.toNewCart)).getText().toString());
        }
        // Cleared so that the next toast must be a new one and not the first toast read again.
        ShadowToast.reset();
        shadowOf(split).clickMenuItem(R.id.action_save);
        // Moving the whole line would leave the original check empty, so the save is refused
        // again.
        assertEquals("Nelze pracovat s prázdnou objednávkou", ShadowToast.getTextOfLatestToast());
        split.onBackPressed();
        assertTrue(split.isFinishing());
        ItemsInOrder line = new Select().from(ItemsInOrder.class).where("orders = ?", order.getId()).executeSingle();
        // Back discards the split: the line is still 2 and no second order exists.
        assertEquals(2, line.getAmount(), 0);
        assertEquals(1, new Select().from(Orders.class).count());
    }

    @Test
    public void checkTakesANewNameAndAnotherEmployee() throws Exception {
        Orders order = parkOn("Stůl 1", "8590001000011");
        orders();
        select(order);
        shadowOf(main).clickMenuItem(R.id.changename);
        MaterialDialog name = dialog();
        ((TextView) name.findViewById(R.id.name)).setText("Terasa");
        name.findViewById(R.id.button).performClick();
        assertEquals("Terasa", reload(order).getName());
        select(order);
        shadowOf(main).clickMenuItem(R.id.transfer);
        pick("Petr Svoboda");
        assertEquals("Petr", reload(order).getEmployee().getFirstname());
    }
}
