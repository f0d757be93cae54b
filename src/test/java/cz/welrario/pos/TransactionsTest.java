/*
 * Sells orders at the cash desk against the local backoffice server, then checks the screens
 * reached from the drawer: the transaction list and detail, returns and cancels, the sales report,
 * shifts and pay-ins and pay-outs. Each test starts with the device registered and synced,
 * employee 1234 logged in, and a shift opened with 1000 counted. sell and pay go through the
 * payment screen and wait until the order has a cloud id. That lets later steps read the server's
 * copy from the JSON returned by channel(). backofficeDown switches the app's base URL system
 * property between a closed port and the server, so the same flows can be checked offline.
 */
package cz.welrario.pos;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.Calendar;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.dialog.PaymentDialog;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Report;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.TaxReport;
import standin.backoffice.BackofficeServer;

import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Transactions, their detail (payments, return, cancel), the sales report, shifts and pay-ins and
 * pay-outs, opened from the main screen's drawer after the shift was opened and orders were sold
 * at the cash desk.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    private BackofficeServer server;
    private MainBackofficeActivity main;

    @Before
    public void start() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        Robolectric.setupContentProvider(PicassoProvider.class, "cz.welrario.pos.com.squareup.picasso");
        server = startBackoffice();
        // The channel's payment options come in another order than their ids, so local ids differ from cloud ids.
        JsonArray options = channel().getAsJsonArray("payments");
        // Reverses the array in place: for [a, b, c] it moves b and then a to the end, giving [c,
        // b, a]. It must run before registerDevice and the sync read the options.
        for (int i = options.size() - 2; i >= 0; i--) options.add(options.remove(i));
        registerDevice();
        main = syncAndOpenMain();
        main.updateEmployee(new Select().from(Employees.class).where("pin = ?", 1234).executeSingle());
        // Opens the shift with 1000 counted; every cash total in the tests starts from this
        // amount.
        toggleShift("1000");
    }

    @After
    public void stop() {
        stopBackoffice();
    }

    private Fragment open(int name) {
        return openFromDrawer(main, name);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Types the counted cash on the shift screen and presses open/close; the answer moves on to the next screen. */
    private void toggleShift(String amount) {
        pressShiftToggle(amount);
        // Done once the answer has replaced the shifts screen with another one.
        waitFor("the backoffice", () -> !(shown() instanceof ShiftsFragment), 10000);
    }

    private void pressShiftToggle(String amount) {
        View shifts = open(R.string.Shifts).getView();
        View toggle = shifts.findViewById(R.id.cashdesk_calc_add);
        // The toggle is pressed only after the screen has enabled it, once its shift check has
        // finished.
        waitFor("the shift check", toggle::isEnabled, 10000);
        keys(shifts, amount);
        toggle.performClick();
    }

    private static void keys(View screen, String digits) {
        int[] ids = {R.id.cashdesk_calc_0, R.id.cashdesk_calc_1, R.id.cashdesk_calc_2, R.id.cashdesk_calc_3, R.id.cashdesk_calc_4,
                R.id.cashdesk_calc_5, R.id.cashdesk_calc_6, R.id.cashdesk_calc_7, R.id.cashdesk_calc_8, R.id.cashdesk_calc_9};
        // Digit-indexed like the PIN pads: each character picks ids[c - '0'].
        for (char c : digits.toCharArray()) screen.findViewById(ids[c - '0']).performClick();
    }

    /** Sells the buttons (category/button) at the cash desk and pays the whole order with one option on the payment screen. */
    private Orders sell(long payment, String... buttons) {
        open(R.string.menu_cashdesk);
        for (String button : buttons) {
            // Each entry is "category/button"; an entry without a slash would make path[1] throw.
            String[] path = button.split("/");
            tap(main, path[0], path[1], false);
        }
        return pay(payment);
    }

    /** Pays the cash desk's order in full with one option on the payment screen. */
    private Orders pay(long payment) {
        // Taken before paying, because the cash desk moves on after the payment and the order is
        // reloaded by id.
        Orders order = main.getOrder();
        PaymentDialog screen = paymentScreen(main);
        option(screen, payment, R.id.payment_linear);
        screen.findViewById(R.id.goToProcess).performClick();
        screen.findViewById(R.id.buttonPaymentFinish).performClick();
        // Delivers RESULT_OK for the payment screen's intent back to the main activity, as if that
        // screen had finished.
        shadowOf(main).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
        // A cloud id above 0 is the sign that the server has stored the order.
        waitFor("the order on the backoffice", () -> reload(order).getCloudId() > 0, 10000);
        return reload(order);
    }

    private JsonArray backofficeOrders() {
        return channel().getAsJsonArray("orders");
    }

    private static int rows(View screen, int list) {
        return ((ListView) screen.findViewById(list)).getAdapter().getCount();
    }

    /** The rows of a report list as "name=value". */
    private static String report(View screen, int list) {
        Adapter adapter = ((ListView) screen.findViewById(list)).getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Report row = (Report) adapter.getItem(i);
            // Joins rows as "name=collected;", so an assertion can compare whole lists or check a
            // part of them.
            out.append(row.getName()).append('=').append(row.getCollected()).append(';');
        }
        return out.toString();
    }

    @Test
    public void transactionListShowsTheDaysOrdersFetchesTheBackofficesAndFilters() {
        Orders first = sell(1, "Káva/Espresso");
        sell(2, "Ostatní/Croissant");
        // Only the backoffice still holds the first order, numbered there.
        new Delete().from(Orders.class).where("id = ?", first.getId()).execute();
        backofficeOrders().get(0).getAsJsonObject().addProperty("invoice_id", "2026-0001");
        View list = open(R.string.menu_transactions).getView();
        assertEquals(1, rows(list, R.id.orderListview));

        shadowOf(main).clickMenuItem(R.id.daterange);
        AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
        Calendar today = Calendar.getInstance();
        ((DatePicker) shadowOf(date).getView()).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Choosing today as the range fetches the server's orders, adding the first sale back as a
        // second row.
        waitFor("the backoffice's orders", () -> rows(list, R.id.orderListview) == 2, 10000);

        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("0001", false);
        // The filter runs on the main looper, so it is drained before counting; only the order
        // with "0001" in its number is left.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(list, R.id.orderListview));
    }

    private void detail(Orders order) {
        ((TransactionFragment) open(R.string.menu_transactions)).OnItemClicked(order);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detailShowsLinesAndPaymentsAndAPartialReturnReachesTheBackofficeAsANegativeOrder() {
        Orders sold = sell(1, "Káva/Espresso", "Káva/Espresso", "Ostatní/Croissant");
        detail(sold);
        // Two lines and the total below them.
        assertEquals(3, rows(main.findViewById(R.id.second_pane), R.id.listView6));
        // One sale paid with one option gives one payment row.
        main.findViewById(R.id.transaction_detail_payments).performClick();
        assertEquals(1, rows(dialog().getCustomView(), R.id.payments_listview));
        dialog().dismiss();

        main.findViewById(R.id.transaction_detail_return).performClick();
        dialog().findViewById(R.id.return_partial_return).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cart = main.findViewById(R.id.listView1);
        for (int i = 0; i < cart.getChildCount(); i++) {
            TextView name = cart.getChildAt(i).findViewById(R.id.iiiName);
            // Taps minus on the Croissant row only, so the return holds the 45 of that line.
            if (name != null && "Croissant".equals(name.getText().toString())) cart.getChildAt(i).findViewById(R.id.iiiMinus).performClick();
        }
        assertEquals(Base.STATUS_RETURN, pay(1).getStatus());
        JsonObject refund = backofficeOrders().get(1).getAsJsonObject();
        assertEquals(Base.STATUS_RETURN, refund.get("status_id").getAsInt());
        // The return reaches the server as its second order, with status RETURN and a total of
        // -45.
        assertEquals(-45, refund.get("total_accepted").getAsDouble(), 0);
    }

    private void cancel(Orders order) {
        detail(order);
        main.findViewById(R.id.transaction_detail_cancel).performClick();
        MaterialDialog storno = dialog();
        ((TextView) storno.findViewById(R.id.note)).setText("Chyba obsluhy");
        storno.findViewById(R.id.button).performClick();
    }

    @Test
    public void cancelWithAReasonIsSentToTheBackoffice() {
        Orders sold = sell(1, "Káva/Espresso");
        cancel(sold);
        assertEquals(Base.STATUS_CANCEL, reload(sold).getStatus());
        assertEquals("Chyba obsluhy", reload(sold).getCancel_reason());
        // The cancel is sent in the background, so the server's copy is polled until its status is
        // CANCEL.
        waitFor("the cancel on the backoffice", () -> backofficeOrders().get(0).getAsJsonObject().get("status_id").getAsInt() == Base.STATUS_CANCEL, 10000);
    }

    @Test
    public void aCashierCancelsOnlyWithTheManagersPin() {
        Orders sold = sell(1, "Káva/Espresso");
        // Employee 5678 needs the manager's PIN to cancel.
        main.updateEmployee(new Select().from(Employees.class).where("pin = ?", 5678).executeSingle());
        cancel(sold);
        MaterialDialog pin = dialog();
        // With the digit order of these pad ids, this types 4567 and confirms; it is refused and
        // the order stays paid.
        for (int key : new int[]{R.id.button25, R.id.button26, R.id.button27, R.id.button28, R.id.button33}) pin.findViewById(key).performClick();
        assertEquals(main.getString(R.string.ThePinIsIncorrect), ShadowToast.getTextOfLatestToast());
        assertEquals(Base.STATUS_PAID, reload(sold).getStatus());
        // This types 1234, the manager's PIN, and the cancel goes through.
        for (int key : new int[]{R.id.button21, R.id.button22, R.id.button23, R.id.button24, R.id.button33}) pin.findViewById(key).performClick();
        assertEquals(Base.STATUS_CANCEL, reload(sold).getStatus());
        // The manager's approval is logged as a POS event, which reaches the backoffice.
        waitFor("the POS event", () -> channel().has("pos_events") && channel().getAsJsonArray("pos_events").size() == 1, 10000);
        assertEquals("ORDER_CANCEL", channel().getAsJsonArray("pos_events").get(0).getAsJsonObject().get("event_type").getAsString());
    }

    /** The tax rows of a report, after its header, as "name=base/tax/collected;". */
    private static String taxes(View screen) {
        Adapter adapter = ((ListView) screen.findViewById(R.id.listviewTaxes)).getAdapter();
        StringBuilder out = new StringBuilder();
        // Starts at 1 to skip the header row of the tax list.
        for (int i = 1; i < adapter.getCount(); i++) {
            TaxReport row = (TaxReport) adapter.getItem(i);
            out.append(row.getName()).append('=').append(row.getBase()).append('/').append(row.getTax()).append('/').append(row.getCollected()).append(';');
        }
        return out.toString();
    }

    /** Points the app at a closed loopback port (down) or back at the stand-in. */
    private void backofficeDown(boolean down) throws Exception {
        int closed;
        // Binding port 0 gets a free port; the socket is closed again at once, so nothing listens
        // there when the app connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty(ServiceGenerator.BACKOFFICE_URL_PROPERTY, down ? "http://127.0.0.1:" + closed + "/" : server.getUrl());
    }

    @Test
    public void reportSumsThePaymentsAndTaxesOnlineAndOffline() throws Exception {
        sell(1, "Káva/Espresso", "Káva/Espresso");
        sell(2, "Ostatní/Croissant", "Ostatní/Voda");
        // 12 %: 2 x 55 + 45 = 155 collected, 155 / 1.12 = 138.39 base, 16.61 tax. 21 %: 35
        // collected, 35 / 1.21 = 28.93 base, 6.07 tax.
        String twelve = "DPH 12 %=138,39 Kč/16,61 Kč/155,00 Kč;", twentyOne = "DPH 21 %=28,93 Kč/6,07 Kč/35,00 Kč;";
        View online = open(R.string.Report).getView();
        waitFor("the report", () -> online.findViewById(R.id.sales_fragment).getVisibility() == View.VISIBLE, 10000);
        assertEquals("Hotovost=110,00 Kč;Karta=80,00 Kč;", report(online, R.id.listviewPayments));
        // Cash tenders 1110 = the 1000 opening amount + 110 from the first sale; total sales 110 +
        // 80 = 190.
        assertTrue(report(online, R.id.listViewReport).contains("Total sales=190,00 Kč;Returns=0,00 Kč;Total eet sales=0,00 Kč;Cash tenders=1110,00 Kč;"));
        assertTrue(taxes(online).contains(twelve) && taxes(online).contains(twentyOne));

        // The shift closed while the backoffice is down shows its report from the local orders.
        backofficeDown(true);
        toggleShift("1110");
        View offline = shown().getView();
        // Offline, the payment rows come in another order, so only the end of the list is
        // compared.
        assertTrue(report(offline, R.id.listviewPayments).endsWith("Karta=80,00 Kč;Hotovost=110,00 Kč;"));
        // Tax total 16.61 + 6.07 = 22.68, computed from the local orders.
        assertEquals("Tax total=22,68 Kč;Total sales=190,00 Kč;", report(offline, R.id.listViewReport));
        assertTrue(taxes(offline).contains(twelve) && taxes(offline).contains(twentyOne));
    }

    private JsonObject backofficeShift() {
        return channel().getAsJsonArray("shifts").get(0).getAsJsonObject();
    }

    @Test
    public void payInAndPayOutChangeTheShiftsCashAndClosingStoresTheTotals() {
        sell(1, "Káva/Espresso");
        payInOut(R.id.button36, "200", "Drobné");
        payInOut(R.id.button35, "100", "Banka");
        assertEquals(2, channel().getAsJsonArray("payinspayouts").size());
        toggleShift("1150");
        View report = shown().getView();
        waitFor("the report", () -> report.findViewById(R.id.sales_fragment).getVisibility() == View.VISIBLE, 10000);
        String shift = report(report, R.id.listviewShift);
        // Expected cash 1155 = 1000 opening + 55 sale + 200 in - 100 out. Counting 1150 gives a
        // variance of -5.
        assertTrue(shift, shift.startsWith("Expected cash=1155,00 Kč;") && shift.endsWith("Variance=-5,00 Kč;"));
        Shifts closed = new Select().from(Shifts.class).executeSingle();
        assertEquals(1000, closed.getAmountOnOpen(), 0);
        assertEquals(1150, closed.getAmountOnClose(), 0);
        assertTrue(closed.getEndTime() > 0);
        // Closing the shift leaves the main screen with no current shift.
        assertNull(main.getCurrentShift());
        assertEquals(1000, backofficeShift().get("start").getAsDouble(), 0);
        assertEquals(1150, backofficeShift().get("end").getAsDouble(), 0);
    }

    private void payInOut(int type, String amount, String reason) {
        View screen = open(R.string.PerPayInPayOut).getView();
        screen.findViewById(type).performClick();
        keys(screen, amount);
        screen.findViewById(R.id.cashdesk_calc_add).performClick();
        MaterialDialog note = dialog();
        ((TextView) note.findViewById(R.id.name)).setText(reason);
        note.findViewById(R.id.button).performClick();
        // Only a dialog titled PayInPayOutAdded ends the wait, so a refused entry fails here.
        waitFor("the answer", () -> main.getString(R.string.PayInPayOutAdded).equals(String.valueOf(dialog().getTitleView().getText())), 10000);
    }

    @Test
    public void tipsPaidOutAboveTheEmployeesTipsAreRefused() {
        View screen = open(R.string.PerPayInPayOut).getView();
        screen.findViewById(R.id.btnTips).performClick();
        // The employee's tips must be loaded before the amount is typed.
        waitFor("the employee's tips", () -> dialog().findViewById(R.id.image_text_txt) != null, 10000);
        keys(screen, "100");
        screen.findViewById(R.id.cashdesk_calc_add).performClick();
        dialog().findViewById(R.id.button).performClick();
        assertTrue(dialog().getTitleView().getText().toString().startsWith(main.getString(R.string.MaxAmountOfGraduity)));
        // The refused payout is never sent, so the server's list stays empty.
        assertEquals(0, channel().getAsJsonArray("payinspayouts").size());
    }

    @Test
    public void shiftClosedWhileTheBackofficeIsDownReachesItLater() throws Exception {
        backofficeDown(true);
        toggleShift("500");
        Shifts closed = new Select().from(Shifts.class).executeSingle();
        // Closed offline, the shift keeps its end time and stays marked for sync.
        assertTrue(closed.isNeedSync() && closed.getEndTime() > 0);
        backofficeDown(false);
        // Opening the shifts screen with the server back sends the pending shift.
        open(R.string.Shifts);
        waitFor("the shift on the backoffice", () -> !reload(closed).isNeedSync(), 10000);
        assertEquals(500, backofficeShift().get("end").getAsDouble(), 0);
    }

    @Test
    public void shiftOpenedWhileTheBackofficeIsDownIsClosedByTheNextToggle() throws Exception {
        // Closes the shift opened in start while the server is up.
        toggleShift("1000");
        backofficeDown(true);
        toggleShift("300");
        // Two toggles offline: the first opens a shift locally, the second closes it. Together
        // with the shift from start, that makes two rows.
        toggleShift("300");
        assertNull(main.getCurrentShift());
        assertEquals(2, new Select().from(Shifts.class).count());
    }

    @Test
    public void closingWhenTheBackofficeHasNoOpenShiftKeepsTheShiftOpen() {
        // With an end time on the server's copy, the server has no open shift, so the close is
        // refused.
        backofficeShift().addProperty("end_time", 1);
        pressShiftToggle("0");
        waitFor("the answer", () -> "Žádná směna není otevřena".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(shown() instanceof ShiftsFragment);
        assertNotNull(main.getCurrentShift());
        // The local shift keeps end time 0, so it stays open on the device.
        assertEquals(0, new Select().from(Shifts.class).executeSingle().getEndTime(), 0);
    }
}
