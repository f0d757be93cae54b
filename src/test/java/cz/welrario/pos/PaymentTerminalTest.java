/*
 * Drives card payments through the payment screen against three local terminal servers and checks
 * the order's status and its stored payment row afterwards. Every test starts with a fresh
 * backoffice, a registered device, a full sync and the main screen. The GPE (option 12) and
 * Comgate (option 15) terminals are reached through the terminal IP and port preferences that
 * terminalAt writes. The nexo terminal (option 10) is reached through a system property holding
 * its URL. So terminalAt must run before pay for options 12 and 15, while a nexo payment ignores
 * those preferences.
 */
package cz.welrario.pos;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import cz.welrario.pos.api.ServicePaymentGenerator;
import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.dialog.PaymentDialog;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Printers;
import standin.printer.LanPrinterServer;
import standin.terminal.ComgateTerminal;
import standin.terminal.GpeTerminal;
import standin.terminal.NexoTerminal;

import static cz.welrario.pos.PosTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

/**
 * Card payments on the network terminals (nexo 10, GPE 12, Comgate 15) through the payment
 * screen, against the terminal stand-ins, which decline amounts above 100.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTerminalTest {
    /**
     * Each terminal server starts on port 0, so the OS picks a free port; the tests read it back
     * through getPort or getUrl.
     */
    private GpeTerminal gpe;
    private ComgateTerminal comgate;
    private NexoTerminal nexo;
    /**
     * The main screen opened after the sync; order() passes it and its base to the Orders
     * constructor, and one test replaces it with a rebuilt screen.
     */
    private MainBackofficeActivity main;

    @Before
    public void start() throws Exception {
        // The provider is registered before the backoffice start and the sync, so that every model
        // save and query in this test goes through it.
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        startBackoffice();
        registerDevice();
        main = syncAndOpenMain();
        gpe = new GpeTerminal(0).start();
        comgate = new ComgateTerminal(0).start();
        nexo = new NexoTerminal(0).start();
        // Only the nexo payment reads this property, which is why the nexo cases never call
        // terminalAt.
        System.setProperty(ServicePaymentGenerator.API_BASE_URL_PROPERTY, nexo.getUrl());
    }

    @After
    public void stop() throws Exception {
        gpe.stop();
        comgate.stop();
        nexo.stop();
        // Cleared so that a later test never sees the URL of this test's stopped nexo server.
        System.clearProperty(ServicePaymentGenerator.API_BASE_URL_PROPERTY);
        // Stopped last: stopBackoffice first waits for the app's queued AsyncTasks, which may
        // still be finishing payment work.
        stopBackoffice();
    }

    private static void terminalAt(int port) {
        // commit() writes synchronously, so a payment screen built right afterwards already sees
        // the new IP and port.
        prefs().edit().putString("pref_payment_terminal_ip", "127.0.0.1").putInt("pref_payment_terminal_port", port).commit();
    }

    /** An open order of the named items, one of each. */
    private Orders order(String... names) {
        Orders order = new Orders(main, main.getBase());
        // Saved before its lines because each line stores a link to the order; line() is given
        // printer 0, so no line is routed to a kitchen or bar printer.
        order.save();
        for (String name : names) line(order, name, 1, 0);
        return order;
    }

    /** Opens the payment screen for the order as the cash desk does, and picks the option. */
    private PaymentDialog pay(Orders order, long cloudId) {
        Intent intent = new Intent(main, PaymentDialog.class).putExtra("order_id", order.getId()).putExtra("payment_id", 0);
        // setup() runs the whole activity lifecycle, so the option list exists before option()
        // searches it for the row with this cloud id.
        PaymentDialog dialog = Robolectric.buildActivity(PaymentDialog.class, intent).setup().get();
        option(dialog, cloudId, R.id.payment_linear);
        return dialog;
    }

    private static void finish(PaymentDialog dialog) {
        View finish = dialog.findViewById(R.id.buttonPaymentFinish);
        // The finish button only becomes visible once the terminal approves; waitFor keeps running
        // the main looper so the terminal's reply reaches the screen, and it fails after 10 s.
        waitFor("the approval", () -> finish.getVisibility() == View.VISIBLE, 10000);
        finish.performClick();
    }

    private static PaymentsInOrders approved(Orders order) {
        // Rows with reversal set are skipped; executeSingle gives null when no approved payment
        // exists, which the decline and outage tests assert.
        return new Select().from(PaymentsInOrders.class).where("orders = ? AND reversal = 0", order.getId()).executeSingle();
    }

    private static String text(PaymentDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void failed(PaymentDialog dialog) {
        waitFor("the failure", () -> dialog.findViewById(R.id.anFailed).getVisibility() == View.VISIBLE, 10000);
    }

    private static int closedPort() throws Exception {
        // The socket is bound to port 0 and closed at once, which leaves a port on which nothing
        // listens, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void cardPaymentClosesTheOrderWithTheTerminalsTransaction() {
        // One espresso at 55 is below the servers' limit of 100, so each terminal approves and the
        // received amount is 55.0.
        terminalAt(gpe.getPort());
        Orders order = order("Espresso");
        finish(pay(order, 12));
        assertEquals(Base.STATUS_PAID, reload(order).getStatus());
        PaymentsInOrders payment = approved(order);
        // Each server numbers its own transactions, so the first sale here reads "1" on GPE, "CG1"
        // on Comgate and "NX1" on nexo.
        assertEquals("1", payment.getTransaction_id());
        assertEquals("000", payment.getStatusCode());
        assertEquals(55.0, payment.getReceivedAmount(), 0.001);
        assertTrue(payment.getPrintText().contains("PRODEJ"));

        terminalAt(comgate.getPort());
        order = order("Espresso");
        finish(pay(order, 15));
        assertEquals(Base.STATUS_PAID, reload(order).getStatus());
        assertEquals("CG1", approved(order).getTransaction_id());
        assertEquals(55.0, approved(order).getReceivedAmount(), 0.001);

        // terminalAt is not called: the nexo payment goes to the URL in the system property.
        order = order("Espresso");
        finish(pay(order, 10));
        assertEquals(Base.STATUS_PAID, reload(order).getStatus());
        assertEquals("NX1", approved(order).getTransaction_id());
    }

    @Test
    public void declinedPaymentLeavesTheOrderOpenWithTheTerminalsMessage() {
        // Together the two items come to more than the limit of 100, so every terminal declines,
        // and the same open order is offered to all three of them.
        Orders order = order("Espresso", "Cappuccino");
        terminalAt(gpe.getPort());
        PaymentDialog dialog = pay(order, 12);
        failed(dialog);
        // Each terminal reports a decline in its own field: GPE's code is turned into the app's
        // localized message in the payment state, Comgate's text appears in the additional info,
        // and nexo's appears in the payment state.
        assertEquals(main.getString(R.string.gpe_error_message_051), text(dialog, R.id.tvPaymentState));

        terminalAt(comgate.getPort());
        dialog = pay(order, 15);
        failed(dialog);
        assertEquals("Declined", text(dialog, R.id.tvPaymentResponseAdditionalInfo));

        dialog = pay(order, 10);
        failed(dialog);
        assertEquals("Declined", text(dialog, R.id.tvPaymentState));
        // After three declines the order is still in STATUS_CREATE and has no approved payment
        // row.
        assertEquals(Base.STATUS_CREATE, reload(order).getStatus());
        assertNull(approved(order));
    }

    @Test
    public void unreachableTerminalLeavesTheOrderOpen() throws Exception {
        Orders order = order("Espresso");
        // One closed port serves both the GPE and the Comgate attempts, because the preferences
        // stay set until the next terminalAt.
        terminalAt(closedPort());
        PaymentDialog dialog = pay(order, 12);
        failed(dialog);
        // "onnect" matches the connection error whether its first letter is upper or lower case.
        assertTrue(text(dialog, R.id.tvPaymentState).contains("onnect"));

        dialog = pay(order, 15);
        failed(dialog);
        assertTrue(text(dialog, R.id.tvPaymentResponseAdditionalInfo).contains("onnect"));

        // For nexo the closed port has to go into the URL property instead; its failure shows
        // NEXO_PAY_APP_FAILURE in the additional info, so the test waits on that text rather than
        // on the failed() marker.
        System.setProperty(ServicePaymentGenerator.API_BASE_URL_PROPERTY, "http://127.0.0.1:" + closedPort());
        PaymentDialog nexoDialog = pay(order, 10);
        waitFor("the app failure", () -> text(nexoDialog, R.id.tvPaymentResponseAdditionalInfo).equals(main.getString(R.string.NEXO_PAY_APP_FAILURE)), 10000);
        assertEquals(Base.STATUS_CREATE, reload(order).getStatus());
        assertNull(approved(order));
    }

    /** Pays the order on the terminal, then returns it in full from its transaction detail. */
    private Orders paidAndReturned(long cloudId) {
        Orders order = order("Espresso");
        finish(pay(order, cloudId));
        // invoice_id picks the order that the transaction detail screen shows.
        prefs().edit().putLong("invoice_id", order.getId()).commit();
        // commitNow attaches the fragment at once, so its return button can be found and clicked
        // on the next line.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new TransactionDetailFragment()).commitNow();
        main.findViewById(R.id.transaction_detail_return).performClick();
        // The full return is chosen in the dialog that was shown last; main.getOrder() then holds
        // the refund order that the return created.
        ShadowDialog.getLatestDialog().findViewById(R.id.return_full_return).performClick();
        Orders refund = main.getOrder();
        // The current order is cleared, so the next paidAndReturned call starts from an empty cash
        // desk.
        main.setOrder(null);
        // The refund is paid on the same option as the sale; an approved refund stores a received
        // amount of -55.0.
        finish(pay(refund, cloudId));
        return reload(refund);
    }

    @Test
    public void refundFromTheTransactionDetailGoesBackToTheCard() {
        terminalAt(comgate.getPort());
        Orders refund = paidAndReturned(15);
        assertEquals(Base.STATUS_RETURN, refund.getStatus());
        // The sale took CG1 and the refund is Comgate's second transaction, so it reads CG2.
        assertEquals("CG2", approved(refund).getTransaction_id());
        assertEquals(-55.0, approved(refund).getReceivedAmount(), 0.001);

        terminalAt(gpe.getPort());
        refund = paidAndReturned(12);
        assertEquals(Base.STATUS_RETURN, refund.getStatus());
        assertEquals(-55.0, approved(refund).getReceivedAmount(), 0.001);
        // The GPE log holds the sale first and the refund second, so index 1 must be the refund
        // request.
        assertTrue(gpe.getRequests().get(1).startsWith("RFND"));

        refund = paidAndReturned(10);
        assertEquals(Base.STATUS_RETURN, refund.getStatus());
        assertEquals("NX2", approved(refund).getTransaction_id());
    }

    @Test
    public void closingTheShiftClosesTheTerminalsDay() {
        terminalAt(comgate.getPort());
        // The toggle is pressed twice, once to open a shift and once to close it; each press takes
        // the app away from the shifts screen, so the screen is opened again from the drawer every
        // time.
        for (int i = 0; i < 2; i++) {
            View toggle = openFromDrawer(main, R.string.Shifts).getView().findViewById(R.id.cashdesk_calc_add);
            waitFor("the shift check", toggle::isEnabled, 10000);
            toggle.performClick();
            // Waits until the frame holds a fragment other than ShiftsFragment, which shows the
            // press has been handled.
            waitFor("the backoffice", () -> !(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ShiftsFragment), 10000);
        }
        // Exactly one closing is expected across both presses, the one that comes with closing the
        // shift.
        waitFor("the terminal's closing", () -> comgate.getClosings() == 1, 10000);
    }

    @Test
    public void hardwareScreenTestsAndClosesTheTerminal() throws Exception {
        terminalAt(comgate.getPort());
        View hardware = openFromDrawer(main, R.string.menu_hardware).getView();
        TextView message = hardware.findViewById(R.id.fragment_hardware_payment_terminal_no_content);
        hardware.findViewById(R.id.fragment_hardware_payment_terminal_last_message).performClick();
        // The last-message button asks the terminal for its state, and the reply is shown as JSON
        // in the message view.
        waitFor("the terminal's state", () -> message.getText().toString().contains("\"isOnline\":true"), 10000);
        hardware.findViewById(R.id.fragment_hardware_payment_terminal_closing).performClick();
        waitFor("the closing", () -> message.getText().toString().contains("\"result\":\"OK\""), 10000);
        assertEquals(1, comgate.getClosings());

        // A LAN receipt printer (clip_to 1) is set up because the GPE day closing that follows
        // ends as a printed report.
        LanPrinterServer printer = new LanPrinterServer(0).start();
        Printers receipts = new Printers();
        receipts.setPrinter_model("lanPrinter");
        receipts.setDevtype(5);
        receipts.setPrinter_type(5);
        receipts.setAmount_chars_on_line(48);
        receipts.setMac_adress("127.0.0.1:" + printer.getPort());
        receipts.setClip_to(1);
        receipts.setActive(true);
        receipts.save();
        // Option 15 is marked unused and the port moves to GPE; the main screen is then rebuilt,
        // so its hardware page works with the GPE terminal.
        new com.activeandroid.query.Update(PaymentOptions.class).set("used = 0").where("cloudId = 15").execute();
        terminalAt(gpe.getPort());
        main = Robolectric.buildActivity(MainBackofficeActivity.class).setup().get();
        hardware = openFromDrawer(main, R.string.menu_hardware).getView();
        hardware.findViewById(R.id.fragment_hardware_payment_terminal_closing).performClick();
        // The report is decoded as CP852, which is how the printer server's text is read in every
        // test.
        waitFor("the day's report", () -> printer.getText("CP852").contains("UZAVERKA DNE GPE00001"), 10000);
        hardware.findViewById(R.id.fragment_hardware_payment_terminal_last_message).performClick();
        // The GPE request log must be exactly CLOS then LAST, because this GPE server received no
        // other request in this test.
        waitFor("the last reply", () -> gpe.getRequests().equals(asList("CLOS", "LAST")), 10000);
        printer.stop();
    }
}
