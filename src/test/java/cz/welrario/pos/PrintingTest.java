/*
 * Checks what the till prints on local LAN printer servers: each printer row stored in the
 * database points at a server on the loopback address that captures the jobs. Tests trigger
 * printing through closeTransaction, the report's print menu item or the transaction detail, then
 * printed() waits for the server's job count and reads its text. Before each test the backoffice
 * starts, the device registers and SyncActivity syncs. After each test, settle runs the queued
 * background tasks before the printers and backoffice stop. One test instead adds a printer
 * through the wizard and reads the receipt from the Bluetooth socket.
 */
package cz.welrario.pos;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.translate.Localization;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import standin.printer.LanPrinterServer;

import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Receipts, kitchen and bar tickets and the sales report on LAN printer stand-ins; a printer added with the wizard prints over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    /**
     * Every server that lanPrinter started, so stop() can shut each one down after the test.
     */
    private final List<LanPrinterServer> printers = new ArrayList<>();

    @Before
    public void synced() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        startBackoffice();
        registerDevice();
        // Runs the sync; the test treats the sync as finished once SyncActivity starts its next
        // activity.
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // Waits up to 30 s, longer than any other wait in this class.
        waitFor("the sync", () -> shadowOf(sync).peekNextStartedActivity() != null, 30000);
    }

    @After
    public void stop() throws Exception {
        // Runs work still queued by the test while the printers and the backoffice are still up.
        settle(3);
        for (LanPrinterServer printer : printers) printer.stop();
        stopBackoffice();
    }

    /** Lets the background tasks queued so far run, and those they queue in turn (rounds). */
    private static void settle(int rounds) throws Exception {
        // Each round catches tasks queued by the tasks of the round before, so settle(3) follows
        // three levels of queued work.
        for (int round = 0; round < rounds; round++) {
            // Gives background threads a moment to queue their work before the marker is added.
            Thread.sleep(100);
            CountDownLatch done = new CountDownLatch(1);
            // The marker runs behind everything already queued on the serial executor, so the
            // latch drops only once those tasks have finished.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            waitFor("the background tasks", () -> done.getCount() == 0, 10000);
        }
    }

    /** A LAN printer for the role clip_to, stored as the code stores one; stopped, it does not answer. */
    private LanPrinterServer lanPrinter(int clipTo, boolean answers) throws Exception {
        // Port 0 lets the server pick a free port, which the printer row then records.
        LanPrinterServer server = new LanPrinterServer(0).start();
        printers.add(server);
        Printers printer = new Printers();
        printer.setPrinter_model("lanPrinter");
        printer.setDevtype(5);
        printer.setPrinter_type(5);
        printer.setMac_adress("127.0.0.1:" + server.getPort());
        printer.setDevice_name(printer.getMac_adress());
        printer.setPrinter_name("LAN Printer");
        // Tests here use clip_to 1 for the receipt printer, 2 for the kitchen and 3 for the bar.
        printer.setClip_to(clipTo);
        printer.setActive(true);
        printer.save();
        // Stopped only after the row is saved, so the till has a printer whose port nobody listens
        // on.
        if (!answers) server.stop();
        return server;
    }

    private static MainBackofficeActivity main() {
        return Robolectric.buildActivity(MainBackofficeActivity.class).setup().get();
    }

    /**
     * Total 145 Kč: 2 × 55 for espresso plus 35 for the water, paid in cash with 200 Kč received.
     */
    private static Orders paidOrder(MainBackofficeActivity main) {
        Orders order = new Orders(main, main.getBase());
        order.save();
        line(order, "Espresso", 2, 0);
        line(order, "Minerální voda 0,5 l", 1, 0);
        PaymentsInOrders cash = new PaymentsInOrders();
        // The payment option with cloudId 1, used here as cash.
        cash.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", 1).executeSingle());
        cash.setAmount(145.0);
        cash.setReceivedAmount(200.0);
        cash.setCurrency(main.getBase().getCurrencyMode());
        cash.setOrder(order);
        cash.setDate(System.currentTimeMillis());
        cash.save();
        order.setPayment_option(cash.getPayment());
        // Marked paid with a payment date; need_print stays unset, so callers decide whether a
        // receipt is asked for.
        order.setStatus(Base.STATUS_PAID);
        order.setDate_of_paid(System.currentTimeMillis());
        order.save();
        return order;
    }

    private static String printed(LanPrinterServer printer, int jobs) throws Exception {
        // Waits for at least the given number of jobs, then asks the server for its text in CP852.
        waitFor("the print job", () -> printer.getJobs() >= jobs, 10000);
        return printer.getText("CP852");
    }

    @Test
    public void printerAddedThroughTheWizardPrintsTheReceiptOverBluetooth() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth enabled, the connect permission granted and one bonded device named BT-58, so
        // the wizard's paired list offers it.
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("BT-58");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        ActivityController<MainBackofficeActivity> screen = Robolectric.buildActivity(MainBackofficeActivity.class).setup();
        MainBackofficeActivity main = screen.get();
        Fragment hardware = openFromDrawer(main, R.string.menu_hardware);
        hardware.getView().findViewById(R.id.fragment_hardware_printer_add).performClick();
        // The hardware screen's add button starts the wizard; its intent is caught here and
        // replayed into PrintWizardActivity.
        Intent started = shadowOf(main).getNextStartedActivity();
        // The main screen is paused and stopped while the wizard is in front, and restarted before
        // the receipt is printed.
        screen.pause().stop();
        PrintWizardActivity wizard = Robolectric.buildActivity(PrintWizardActivity.class, started).setup().get();

        ((RadioButton) wizard.getSlides().get(0).getView().findViewById(R.id.smablebt)).setChecked(true);
        next(wizard);
        next(wizard);
        MaterialDialog paired = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Picks BT-58 from the paired-device dialog, as a tap on its first row would.
        paired.onItemSelected(paired, new View(wizard), 0, "BT-58", false);
        next(wizard);
        ((EditText) wizard.getSlides().get(3).getView().findViewById(R.id.printer_name)).setText("Účtenky");
        wizard.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();

        // The wizard finishes once the printer is saved.
        waitFor("the printer saved", wizard::isFinishing, 10000);
        Printers printer = new Select().from(Printers.class).where("mac_adress = ?", "00:11:22:33:44:55").executeSingle();
        assertEquals("Účtenky", printer.getPrinter_name());
        // The wizard stored the printer with type 1 and clip_to 1, the value used for receipts,
        // and with a positive cloud id.
        assertEquals(1, printer.getPrinter_type());
        assertEquals(1, printer.getClip_to());
        assertTrue(printer.getCloud_id() > 0);

        // The printer's side of the RFCOMM socket that the app opens to it.
        PipedInputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Copies each byte the app writes into the buffer until the pipe ends; a daemon thread
        // cannot keep the test JVM alive.
        Thread reader = new Thread(() -> {
            try {
                for (int b; (b = sink.read()) != -1; ) received.write(b);
            } catch (IOException e) {
                // the pipe's writer went away
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Back in front, the main screen handles the closed order.
        screen.restart().start().resume();
        Orders order = paidOrder(main);
        order.setNeed_print(true);
        main.closeTransaction(order);
        // Decodes with the printer's own codepage, not the CP852 used by the LAN servers.
        Charset codepage = Charset.forName(printer.getCodepage());
        // 200,00 Kč is the received amount, so the test waits for the receipt to reach that part.
        waitFor("the receipt over Bluetooth", () -> new String(received.toByteArray(), codepage).contains("200,00 Kč"), 10000);
        String receipt = new String(received.toByteArray(), codepage);
        // (?s) lets .* cross line breaks, so each pattern finds its line anywhere in the receipt.
        assertTrue(receipt, receipt.matches("(?s).*Espresso\n  2 x 55,00 +110,00 Kč\n.*"));
        assertTrue(receipt, receipt.matches("(?s).*\\s145,00 Kč\n.*"));
    }

    private static void next(PrintWizardActivity wizard) {
        wizard.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
        // Runs the slide change posted to the main looper before the next step touches the wizard.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paidOrderReceiptHoldsItsLinesTotalAndTaxRecapitulation() throws Exception {
        LanPrinterServer printer = lanPrinter(1, true);
        MainBackofficeActivity main = main();
        Orders order = paidOrder(main);
        order.setNeed_print(true);
        main.closeTransaction(order);

        String receipt = printed(printer, 1);
        assertTrue(receipt, receipt.matches("(?s).*Espresso\n  2 x 55,00 +110,00 Kč\n.*"));
        assertTrue(receipt, receipt.matches("(?s).*Minerální voda 0,5 l\n  1 x 35,00 +35,00 Kč\n.*"));
        // Total 145,00 Kč, then the received 200,00 Kč further down the receipt.
        assertTrue(receipt, receipt.matches("(?s).*\\s145,00 Kč\n.*\\s200,00 Kč\n.*"));
        // base, tax and sales per rate
        assertTrue(receipt, receipt.matches("(?s).*12 %\\s+98,21\\s+11,79\\s+110,00\n.*"));
        // 35 Kč at 21 %: base 35 / 1.21 = 28.93 and tax 6.07.
        assertTrue(receipt, receipt.matches("(?s).*21 %\\s+28,93\\s+6,07\\s+35,00\n.*"));
        // After printing the order is stored with need_print false; the test waits up to 5 s for
        // this.
        waitFor("the print flag cleared", () -> !new Select().from(Orders.class).where("id = ?", order.getId()).<Orders>executeSingle().isNeed_print(), 5000);
    }

    @Test
    public void noReceiptWhenNoneIsAskedForAndNoTaxRecapitulationForANonPayerWithoutTax() throws Exception {
        LanPrinterServer printer = lanPrinter(1, true);
        // Turns the till into a non-payer of tax, and the loop below gives every item the zero tax
        // rate.
        prefs().edit().putBoolean("pref_vat_payer", false).commit();
        Taxes none = new Select().from(Taxes.class).where("tax = 0").executeSingle();
        for (Items item : new Select().from(Items.class).<Items>execute()) {
            item.setTax(none);
            item.save();
        }
        MainBackofficeActivity main = main();
        // This order leaves need_print unset, so it must print nothing; only the second order asks
        // for a receipt.
        main.closeTransaction(paidOrder(main));
        Orders asked = paidOrder(main);
        asked.setNeed_print(true);
        main.closeTransaction(asked);

        String receipt = printed(printer, 1);
        // Exactly one job: the order that asked for a receipt.
        assertEquals(1, printer.getJobs());
        assertTrue(receipt, receipt.contains("Espresso"));
        // The tax recapitulation heading in the till's language, which must not appear on the
        // receipt.
        String recapitulation = new Localization(main, main.getBase().getLanguageCode()).getModel().getTaxRecapitulation();
        assertFalse(receipt, receipt.contains(recapitulation));
    }

    @Test
    public void orderLinesGoToTheKitchenAndTheBarAndAreMarkedSent() throws Exception {
        LanPrinterServer kitchen = lanPrinter(2, true);
        LanPrinterServer bar = lanPrinter(3, true);
        MainBackofficeActivity main = main();
        Orders order = new Orders(main, main.getBase());
        order.setStatus(Base.STATUS_ORDER);
        order.save();
        // The last argument routes the line: 1 goes to the kitchen, 2 to the bar and 0 to neither,
        // as the assertions below show.
        line(order, "Croissant", 2, 1);
        line(order, "Espresso", 1, 2);
        line(order, "Cappuccino", 1, 0);
        main.closeTransaction(order);

        String ticket = printed(kitchen, 1);
        // The kitchen ticket prints the quantity as a decimal, a tab, then the item name.
        assertTrue(ticket, ticket.contains("2.0x\tCroissant"));
        assertFalse(ticket, ticket.contains("Espresso") || ticket.contains("Cappuccino"));
        String drinks = printed(bar, 1);
        assertTrue(drinks, drinks.contains("1.0x\tEspresso"));
        assertFalse(drinks, drinks.contains("Croissant") || drinks.contains("Cappuccino"));
        // Lines are marked sent once shippingToPrinter drops to zero for each of them.
        waitFor("the lines marked sent", () -> new Select().from(ItemsInOrder.class).where("shippingToPrinter > 0").count() == 0, 5000);
    }

    @Test
    public void linesStayPendingWhenTheKitchenPrinterDoesNotAnswer() throws Exception {
        // A kitchen printer saved with a stopped server, so its jobs fail.
        lanPrinter(2, false);
        MainBackofficeActivity main = main();
        ((MyApplication) main.getApplication()).setBackoffice_online(false);
        Orders order = new Orders(main, main.getBase());
        order.setStatus(Base.STATUS_ORDER);
        order.save();
        line(order, "Croissant", 2, 1);
        main.closeTransaction(order);
        // Two rounds let the failed print job and the work it queues run.
        settle(2);
        // The line still holds 2.0 in shippingToPrinter, matching the 2 croissants.
        assertEquals(2.0, new Select().from(ItemsInOrder.class).<ItemsInOrder>executeSingle().getShippingToPrinter(), 0);
    }

    @Test
    public void salesReportPrintsOnTheReceiptPrinter() throws Exception {
        LanPrinterServer printer = lanPrinter(1, true);
        MainBackofficeActivity main = main();
        salesFragment report = (salesFragment) openFromDrawer(main, R.string.Report);
        // Taps the report's print item as the menu would.
        report.onOptionsItemSelected(new RoboMenuItem(R.id.print));

        String text = printed(printer, 1);
        // The report heading followed by ": ", and the total sales label, must both appear.
        assertTrue(text, text.contains(main.getString(R.string.Report) + ": "));
        assertTrue(text, text.contains(main.getString(R.string.TotalSales)));
    }

    @Test
    public void offlineReportOfTheOpenShiftCountsItsPayments() throws Exception {
        // With shifts in use, the offline report depends on whether a local shift is open.
        prefs().edit().putBoolean("pref_use_shifts", true).commit();
        MainBackofficeActivity main = main();
        // No local shift yet: the report keeps to the day.
        ((MyApplication) main.getApplication()).setBackoffice_online(false);
        // Opened once before logging in, with no local shift yet.
        main.displayView(main.getMENU_REPORT());
        shadowOf(Looper.getMainLooper()).idle();
        // Opens a shift; the paid order below then falls into it.
        logInWithShift(main);
        paidOrder(main);
        ((MyApplication) main.getApplication()).setBackoffice_online(false);
        main.displayView(main.getMENU_REPORT());
        shadowOf(Looper.getMainLooper()).idle();
        String cash = new Select().from(PaymentOptions.class).where("cloudId = ?", Constant.PAYMENT_CASH).<PaymentOptions>executeSingle().getName();
        // The cash row of the report's payments must show 145 Kč collected, formatted by
        // showMoneyNice.
        assertEquals(main.getBase().showMoneyNice(145.0), salesFragment.payments.stream().filter(row -> row.getName().equals(cash)).findFirst().get().getCollected());
    }

    @Test
    public void aPrinterThatDoesNotAnswerShowsTheError() throws Exception {
        lanPrinter(1, false);
        MainBackofficeActivity main = main();
        salesFragment report = (salesFragment) openFromDrawer(main, R.string.Report);
        report.onOptionsItemSelected(new RoboMenuItem(R.id.print));
        // The toast names the printer by its host and port, whatever port the server was given.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Tiskárna 127\\.0\\.0\\.1:\\d+ není připojena"));
    }

    @Test
    public void reprintFromTheTransactionDetail() throws Exception {
        LanPrinterServer printer = lanPrinter(1, true);
        MainBackofficeActivity main = main();
        Orders order = paidOrder(main);
        TransactionFragment transactions = (TransactionFragment) openFromDrawer(main, R.string.menu_transactions);
        // Opens the order's detail as a tap in the list would; idling lets the detail view appear.
        transactions.OnItemClicked(order);
        shadowOf(Looper.getMainLooper()).idle();
        View detail = main.findViewById(R.id.transaction_detail_print);
        detail.performClick();

        String receipt = printed(printer, 1);
        // The reprint holds the espresso line of the paid order.
        assertTrue(receipt, receipt.contains("2 x 55,00"));
    }
}
