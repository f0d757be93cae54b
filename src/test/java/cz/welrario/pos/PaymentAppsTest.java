/*
 * Drives the till's payment dialog end to end for each payment option, against a local backoffice
 * and simulated payment apps, terminals and cloud servers. syncTill puts the chosen payment types
 * into the sync channel and opens the main screen. order builds an espresso order, pay opens
 * PaymentDialog and taps the option, and assertClosed or assertDeclined wait for the outcome and
 * check the stored order and payment. The backoffice is started before and stopped after every
 * test; the cloud server and its URL property are torn down only when a test created them. Most
 * tests first pay 2 espressos and then try 20.
 */
package cz.welrario.pos;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.UnaryOperator;

import cz.welrario.pos.api.teya.TeyaEnvironment;
import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.api.teya.preferences.TeyaPreferences;
import cz.welrario.pos.dialog.PaymentDialog;
import cz.welrario.pos.payment.GpTomPay;
import cz.welrario.pos.payment.SwitchioPayGateway;
import cz.welrario.pos.payment.TeyaPay;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.payment.teya.TeyaAio;
import cz.welrario.pos.payment.teya.TeyaAioPay;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import standin.backoffice.BackofficeServer;
import standin.cardreader.CardReader;
import standin.gptom.GpTomService;
import standin.mpos.MPosApp;
import standin.switchio.SwitchioApp;
import standin.teya.AioPaymentApp;
import standin.teya.TeyaCloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Payments through apps and services on the device or in the cloud, each through PaymentDialog:
 * the stand-ins approve up to 1000 Kč, so 2 espressos (110 Kč) are paid and 20 (1100 Kč) declined.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentAppsTest {
    /**
     * Started before every test; syncTill reads the payment types it offers from its store's db,
     * and the QR test posts the bank's transfer notice to its URL.
     */
    private BackofficeServer backoffice;
    /**
     * Set only by the cloud-terminal test; tearDown uses a non-null value to know it must stop the
     * server and clear the URL property.
     */
    private TeyaCloudServer teyaCloud;
    private Application app;
    /**
     * Opened by syncTill, and order() builds orders on it, so every test must call syncTill before
     * creating an order.
     */
    private MainBackofficeActivity main;
    /**
     * Controller of the dialog opened most recently by pay, kept so a test can take that dialog
     * down before opening the next one.
     */
    private ActivityController<PaymentDialog> paymentScreen;

    @Before
    public void setUp() throws Exception {
        app = (Application) PosTestSupport.context();
        // Registers the app's database provider under its authority before any model is saved or
        // queried in the test.
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        backoffice = PosTestSupport.startBackoffice();
    }

    @After
    public void tearDown() {
        PosTestSupport.stopBackoffice();
        // Only the cloud-terminal test sets teyaCloud, so the other tests skip this block.
        if (teyaCloud != null) {
            teyaCloud.stop();
            // Cleared so that a later test in the same JVM does not reach this test's stopped
            // server through the property.
            System.clearProperty(TeyaEnvironment.URL_PROPERTY);
        }
    }

    /** The backoffice offers these payment types (with the extra keys given), and the till syncs them. */
    private void syncTill(JsonObject... options) throws Exception {
        // The backoffice's own store, read for the full payment type records that the till will
        // receive.
        JsonObject db = backoffice.getStore().db;
        for (JsonObject option : options) {
            // Matches payment types by payment_id; an option with no matching type adds nothing,
            // and several types with the same id would each be added.
            for (JsonElement type : db.getAsJsonArray("payment_types")) {
                if (type.getAsJsonObject().get("payment_id").equals(option.get("payment_id"))) {
                    // Deep copy, so overlaying the option's keys leaves the backoffice's record
                    // unchanged; for example option(3) plus an iban key yields type 3 with that
                    // iban added.
                    JsonObject copy = type.deepCopy().getAsJsonObject();
                    option.entrySet().forEach(e -> copy.add(e.getKey(), e.getValue()));
                    // Lands in the channel's payments array, which the till receives when it
                    // syncs.
                    PosTestSupport.channel().getAsJsonArray("payments").add(copy);
                }
            }
        }
        // Registration and sync come after the channel is filled, so the till receives exactly
        // these options.
        PosTestSupport.registerDevice();
        main = PosTestSupport.syncAndOpenMain();
    }

    /**
     * Holds only payment_id; callers add extra keys such as iban before passing it to syncTill.
     */
    private static JsonObject option(int paymentId) {
        JsonObject o = new JsonObject();
        o.addProperty("payment_id", paymentId);
        return o;
    }

    /** An open order of the given number of espressos (55 Kč each). */
    private Orders order(int espressos) {
        Orders order = new Orders(main, main.getBase());
        // Saved before its line is added, so the line has a stored order to refer to.
        order.save();
        PosTestSupport.line(order, "Espresso", espressos, 0);
        return order;
    }

    /** Opens the payment dialog for the order and taps the payment option of the given cloud id. */
    private PaymentDialog pay(Orders order, long cloudId) {
        // setup() runs the dialog through its lifecycle with the order's id as the order_id extra.
        paymentScreen = Robolectric.buildActivity(PaymentDialog.class,
                new Intent(main, PaymentDialog.class).putExtra("order_id", order.getId())).setup();
        PaymentDialog dialog = paymentScreen.get();
        PosTestSupport.option(dialog, cloudId, R.id.payment_linear);
        // Runs the work the tap posted to the main looper, so the next check sees the option's
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        if (dialog.findViewById(R.id.SetAmount).getVisibility() == View.VISIBLE) { // options with tips: tender the amount due
            // Tenders the amount that is due; options without that screen start the payment from
            // the tap alone.
            dialog.findViewById(R.id.goToProcess).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return dialog;
    }

    /** The answer was approved: finishing closes the order with the approved payment. */
    private PaymentsInOrders assertClosed(PaymentDialog dialog, Orders order, long cloudId) {
        // Waits up to 10 s for the finish button; the order is only closed once that button is
        // clicked.
        PosTestSupport.waitFor("approval", () -> dialog.findViewById(R.id.buttonPaymentFinish).getVisibility() == View.VISIBLE, 10000);
        dialog.findViewById(R.id.buttonPaymentFinish).performClick();
        Orders closed = new Select().from(Orders.class).where("id = ?", order.getId()).executeSingle();
        // The order, read again from the database, must have status 1 after finishing.
        assertEquals(1, closed.getStatus());
        // Reversal rows are excluded, so only the payment that counts for the order is checked.
        PaymentsInOrders payment = new Select().from(PaymentsInOrders.class).where("orders = ? AND reversal = 0", order.getId()).executeSingle();
        assertEquals(cloudId, payment.getPayment().getCloudId());
        // Hard-coded for 2 espressos (2 × 55 = 110 Kč), so assertClosed fits only orders of that
        // size.
        assertEquals(110.0, payment.getAmount(), 0.001);
        return payment;
    }

    /** The answer was a decline: the order stays open, unpaid, with the given message. */
    private void assertDeclined(PaymentDialog dialog, Orders order, String message) {
        PosTestSupport.waitFor("decline", () -> dialog.findViewById(R.id.anFailed).getVisibility() == View.VISIBLE, 10000);
        // The message is compared in full with the text of tvPaymentState, so callers pass the
        // exact string the option shows.
        assertEquals(message, ((TextView) dialog.findViewById(R.id.tvPaymentState)).getText().toString());
        Orders open = new Select().from(Orders.class).where("id = ?", order.getId()).executeSingle();
        assertEquals(0, open.getStatus());
        assertFalse(open.isPayed());
    }

    /** Pays through an app that the dialog starts for a result; the app answers the request it was given. */
    private PaymentDialog payThroughApp(Orders order, long cloudId, UnaryOperator<Intent> app) {
        PaymentDialog dialog = pay(order, cloudId);
        // The intent the dialog started for a result; the app builds its answer from it, so the
        // answer can echo the request's fields.
        Intent request = shadowOf(dialog).getNextStartedActivityForResult().intent;
        // Always delivered with RESULT_OK: a decline reaches the dialog in the returned data, not
        // in the result code.
        shadowOf(dialog).receiveResult(request, Activity.RESULT_OK, app.apply(request));
        return dialog;
    }

    @Test
    public void mPosAppAnswersThroughTheDeepLink() throws Exception {
        syncTill(option(5));
        Orders paid = order(2);
        PaymentDialog dialog = pay(paid, 5);
        Uri purchase = shadowOf(dialog).getNextStartedActivity().getData();
        // The deep link carries the amount in hundredths: 110 Kč becomes 11000.
        assertEquals("11000", purchase.getQueryParameter("AM"));
        // An approval that is not on the request's one-time path is not taken.
        Robolectric.buildActivity(PaymentDialog.class, new Intent(Intent.ACTION_VIEW, Uri.parse(MPosApp.answer(purchase)).buildUpon().path("").build())).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of idling lets the answer be handled, and still no payment row exists for the
        // order.
        assertEquals(0, new Select().from(PaymentsInOrders.class).where("orders=?", paid.getId()).count());
        Robolectric.buildActivity(PaymentDialog.class, new Intent(Intent.ACTION_VIEW, Uri.parse(MPosApp.answer(purchase)))).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The card number stored with the payment is the masked one from the app's answer.
        assertEquals("************0005", assertClosed(dialog, paid, 5).getCard_number());
        // Takes the first dialog down before the next order opens its own.
        paymentScreen.pause().stop().destroy();

        Orders declined = order(20);
        dialog = pay(declined, 5);
        Robolectric.buildActivity(PaymentDialog.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(MPosApp.answer(shadowOf(dialog).getNextStartedActivity().getData())))).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertDeclined(dialog, declined, app.getString(R.string.DECLINED));
    }

    @Test
    public void cardReaderAnswersTheCheckoutResult() throws Exception {
        syncTill(option(6));
        Orders paid = order(2);
        // Approval returns the masked card number formatted in groups of four.
        assertEquals("**** **** **** 0005", assertClosed(payThroughApp(paid, 6, CardReader::answer), paid, 6).getCard_number());

        Orders declined = order(20);
        assertDeclined(payThroughApp(declined, 6, CardReader::answer), declined, app.getString(R.string.DECLINED));
    }

    @Test
    public void customerCreditHeldOnTheBackoffice() throws Exception {
        syncTill(option(7));
        // Customer 501 comes from the sync, and the order is tied to it before paying with credit.
        Customers customer = new Select().from(Customers.class).where("customerId = ?", 501).executeSingle();
        Orders paid = order(2);
        paid.setCustomer(customer);
        paid.save();
        assertClosed(pay(paid, 7), paid, 7);
        // The local credit read again after the 110 Kč payment is 390.
        assertEquals(390.0, ((Customers) new Select().from(Customers.class).where("customerId = ?", 501).executeSingle()).getCredit(), 0.001);

        // the backoffice still holds 500 Kč: 550 Kč is more than the credit
        Orders declined = order(10);
        declined.setCustomer(customer);
        declined.save();
        PaymentDialog dialog = pay(declined, 7);
        assertDeclined(dialog, declined, app.getString(R.string.DECLINED));
        // The additional info shows the backoffice's balance formatted by showMoneyNice.
        assertEquals(String.format(app.getString(R.string.BalanceOfCustomerCreditIs), main.getBase().showMoneyNice(500)),
                ((TextView) dialog.findViewById(R.id.tvPaymentResponseAdditionalInfo)).getText().toString());
    }

    @Test
    public void gpTomServiceBoundByTheDialog() throws Exception {
        syncTill(option(GpTomPay.PAYMENT_GPTOM));
        // Installing a package with this name lets the option see the app as present.
        PackageInfo gpTom = new PackageInfo();
        gpTom.packageName = "com.globalpayments.atom";
        shadowOf(app.getPackageManager()).installPackage(gpTom);
        ComponentName service = new ComponentName(gpTom.packageName, "com.globalpayments.atom.data.external.api.DorvovanAPIService");
        // Any bind to this component receives the binder of an in-process GpTomService, so the
        // dialog talks to it as it would to the installed app.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(service), service, new GpTomService().onBind(null));

        Orders paid = order(2);
        PaymentsInOrders payment = assertClosed(pay(paid, GpTomPay.PAYMENT_GPTOM), paid, GpTomPay.PAYMENT_GPTOM);
        // The terminal id reported by the service is stored on the payment.
        assertEquals("TID00001", payment.getTerminal_id());

        Orders declined = order(20);
        // The decline text comes from the service's answer, not from an app string resource.
        assertDeclined(pay(declined, GpTomPay.PAYMENT_GPTOM), declined, "Transakce byla zamítnuta.");
    }

    @Test
    public void gpTomMissingAppReportedAtOpening() throws Exception {
        syncTill(option(GpTomPay.PAYMENT_GPTOM));
        Orders order = order(2);
        // No package is installed here, unlike gpTomServiceBoundByTheDialog.
        PaymentDialog dialog = pay(order, GpTomPay.PAYMENT_GPTOM);
        // not installed: the store is opened, and a payment fails without a connection
        assertEquals(Uri.parse("market://details?id=com.globalpayments.atom"), shadowOf(dialog).getNextStartedActivity().getData());
        assertDeclined(dialog, order, "Není spojení s aplikací GP Tom");
    }

    @Test
    public void switchioAppAnswersTheActivityResult() throws Exception {
        syncTill(option(SwitchioPayGateway.PAYMENT_SWITCHIO_PAY));
        Orders paid = order(2);
        // The authorization code from the app's answer is kept on the stored payment.
        assertEquals("123456", assertClosed(payThroughApp(paid, SwitchioPayGateway.PAYMENT_SWITCHIO_PAY, SwitchioApp::answer), paid, SwitchioPayGateway.PAYMENT_SWITCHIO_PAY).getAuthorization_code());

        Orders declined = order(20);
        assertDeclined(payThroughApp(declined, SwitchioPayGateway.PAYMENT_SWITCHIO_PAY, SwitchioApp::answer), declined, "Transaction declined");
    }

    @Test
    public void switchioResultAfterProcessDeathFindsThePaymentInFlight() throws Exception {
        syncTill(option(SwitchioPayGateway.PAYMENT_SWITCHIO_PAY));
        Orders paid = order(2);
        // The request is taken from the first dialog, which then gets no result.
        Intent request = shadowOf(pay(paid, SwitchioPayGateway.PAYMENT_SWITCHIO_PAY)).getNextStartedActivityForResult().intent;
        // the till's process was killed while the payment app was in front: a new dialog gets the result
        PaymentDialog recreated = Robolectric.buildActivity(PaymentDialog.class,
                new Intent(app, PaymentDialog.class).putExtra("order_id", paid.getId())).setup().get();
        // The result goes to the recreated dialog, which knows the order only by the order_id
        // extra.
        shadowOf(recreated).receiveResult(request, Activity.RESULT_OK, SwitchioApp.answer(request));
        Orders after = new Select().from(Orders.class).where("id = ?", paid.getId()).executeSingle();
        assertTrue(after.isPayed());
        // Exactly one payment row must exist for the order, so the late result is recorded once.
        assertEquals(1, new Select().from(PaymentsInOrders.class).where("orders = ?", paid.getId()).count());
    }

    @Test
    public void teyaCloudPairedInHardwareThenPays() throws Exception {
        // Port 0 lets the server pick a free port; the property gives its URL to the code before
        // the till syncs.
        teyaCloud = new TeyaCloudServer(0).start();
        System.setProperty(TeyaEnvironment.URL_PROPERTY, teyaCloud.getUrl());
        syncTill(option(TeyaPay.PAYMENT_TEYA));
        // Clearing the stored token leaves the till unpaired, which the first payment depends on.
        new TeyaPreferences(app).clearToken();

        // not paired yet: the payment asks to pair the terminal in the hardware settings
        Orders unpaired = order(2);
        assertDeclined(pay(unpaired, TeyaPay.PAYMENT_TEYA), unpaired, "Klikněte na volbu vybavení v menu pokladny a připojte terminál Teya.");

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Hosted in a plain FragmentActivity; commitNow creates its view before the click below.
        HardwareFragment hardware = new HardwareFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, hardware).commitNow();
        hardware.getView().findViewById(R.id.fragment_hardware_payment_terminal_edit).performClick();
        // The verify dialog is shown asynchronously, so the test waits up to 10 s for it.
        PosTestSupport.waitFor("verify dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        android.app.Dialog verify = ShadowDialog.getLatestDialog();
        // Verify before the user approved: the cloud's message is shown
        ((com.afollestad.materialdialogs.MaterialDialog) verify).getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        TextView status = hardware.getView().findViewById(R.id.fragment_hardware_payment_terminal_no_content);
        PosTestSupport.waitFor("pending", () -> status.getText().toString().equals("Zařízení zatím nebylo schváleno"), 10000);
        // the user opens the shown link and approves, then verifies: store and terminal are picked
        String link = ((TextView) verify.findViewById(R.id.textViewUrl)).getText().toString();
        // Opening the link plays the user's approval on the cloud server, which answers with its
        // confirmation text.
        HttpURLConnection page = (HttpURLConnection) new URL(link).openConnection();
        assertEquals("Zařízení bylo spárováno", new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        ((com.afollestad.materialdialogs.MaterialDialog) verify).getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        for (String list : new String[]{"Vyberte provozovnu", "Vyberte terminál"}) {
            // Each chooser must be the latest dialog, not the verify dialog, and carry the
            // expected title; the two are handled in this order.
            PosTestSupport.waitFor(list, () -> ShadowDialog.getLatestDialog() != verify
                    && list.equals(((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()), 10000);
            com.afollestad.materialdialogs.MaterialDialog chooser = (com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog();
            // Picks the first entry of each list, which leads to terminal-1.
            chooser.onItemSelected(chooser, new View(app), 0, chooser.getItems().get(0), false);
        }
        assertEquals("terminal-1", new TeyaPreferences(app).getTerminalId());

        Orders paid = order(2);
        PaymentsInOrders payment = assertClosed(pay(paid, TeyaPay.PAYMENT_TEYA), paid, TeyaPay.PAYMENT_TEYA);
        // The stored card number keeps only the last four digits from the cloud's answer.
        assertEquals("0005", payment.getCard_number());
        Orders declined = order(20);
        assertDeclined(pay(declined, TeyaPay.PAYMENT_TEYA), declined, "DECLINED_ONLINE");
    }

    @Test
    public void teyaAioAppOnTheTerminal() throws Exception {
        syncTill(option(TeyaAioPay.PAYMENT_TEYA_AIO));
        // without the payment app the option reports it
        Orders unavailable = order(2);
        // The option reports the missing app in its own string resource.
        assertDeclined(pay(unavailable, TeyaAioPay.PAYMENT_TEYA_AIO), unavailable, app.getString(R.string.TeyaAioAppUnavailable));

        // Declares the app's receiver with the request action, so the package manager can resolve
        // requests to it.
        ComponentName receiver = new ComponentName(AioPaymentApp.PACKAGE, AioPaymentApp.PACKAGE + ".EposRequestReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(AioPaymentApp.REQUEST_ACTION));
        // register returns the app whose sales map records each sale it approves.
        AioPaymentApp aio = AioPaymentApp.register(app);
        // Must run after the receiver is registered, so the restarted SDK finds the app.
        freshProcess();

        Orders paid = order(2);
        PaymentsInOrders payment = assertClosed(pay(paid, TeyaAioPay.PAYMENT_TEYA_AIO), paid, TeyaAioPay.PAYMENT_TEYA_AIO);
        // the sale id of the app's answer
        assertTrue(aio.sales.containsKey(payment.getTransaction_id()));
        Orders declined = order(20);
        assertDeclined(pay(declined, TeyaAioPay.PAYMENT_TEYA_AIO), declined, app.getString(R.string.TeyaAioPaymentFailed));
    }

    /** TeyaAio keeps the SDK for the process: a new test's application starts it afresh, as the app does. */
    private void freshProcess() throws Exception {
        // Both are static fields of TeyaAio, so set(null, null) clears them; renaming either field
        // makes getDeclaredField throw.
        for (String name : new String[]{"sdk", "transactionsApi"}) {
            Field field = TeyaAio.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Called after the fields are cleared, so the init starts from the state a new process
        // would have.
        TeyaAio.init(null);
    }

    @Test
    public void qrPaymentConfirmedByTheBank() throws Exception {
        JsonObject bankTransfer = option(3);
        // The account number is an extra key overlaid on the bank-transfer type by syncTill.
        bankTransfer.addProperty("iban", "CZ65 0800 0000 1920 0014 5399");
        syncTill(bankTransfer);
        Orders paid = order(2);
        PaymentDialog dialog = pay(paid, 3);
        // The QR code appears once the backoffice has created the QR payment, so the test waits up
        // to 10 s.
        PosTestSupport.waitFor("QR code", () -> dialog.findViewById(R.id.imageViewQrCode).getVisibility() == View.VISIBLE, 10000);
        // The first QR payment the backoffice recorded in the channel, holding the till's request
        // and its id.
        JsonObject qr = PosTestSupport.channel().getAsJsonArray("qr_payments").get(0).getAsJsonObject();
        // The request carries 110 Kč in hundredths.
        assertEquals(11000, qr.getAsJsonObject("request").get("amount").getAsInt());
        // no transfer yet: still waiting after a check
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Runs the work that the check queued, before the database is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(new Select().from(PaymentsInOrders.class).where("orders = ? AND reversal = 0", paid.getId()).executeSingle());
        // the bank reports the transfer; the next check closes the order
        new OkHttpClient().newCall(new Request.Builder().url(backoffice.getUrl() + "qrplatba/" + qr.get("id").getAsString() + "/receive")
                .header("token", PosTestSupport.prefs().getString("pref_auth_token", "")).header("register", "pos-test-device")
                .post(RequestBody.create("{\"amount\": 110}", MediaType.get("application/json"))).build()).execute().close();
        // Thirty more seconds let the next check see the transfer, so assertClosed then finds the
        // approved payment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertClosed(dialog, paid, 3);
    }
}
