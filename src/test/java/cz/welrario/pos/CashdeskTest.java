/*
 * Drives the tablet cash desk under Robolectric against a local backoffice server, then checks
 * both the local database and what the server received. Each test starts from the setup: it
 * registers the content providers, starts the server, registers the device, syncs and opens the
 * main screen, writes a quick-pay button and builds the desk. The teardown stops the server.
 * Helpers read the open order and its lines through ActiveAndroid selects, type on the payment
 * keypad, hand the payment screen's result back to the main screen and wait for the server's copy
 * of an order. The asserted sums follow from the synced prices: Espresso 55, Croissant 45,
 * Cappuccino 69 and Voda 35.
 */
package cz.welrario.pos;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.dialog.PaymentDialog;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Taxes;
import standin.backoffice.BackofficeServer;

import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Selling at the cash desk (tablet layout) after the employee's login: items onto the order,
 * customer and table, parking, and payment through the payment screen, ending on the backoffice
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CashdeskTest {
    /**
     * Kept for its store, which sent() locks while it reads the received orders.
     */
    private BackofficeServer server;
    /**
     * The controller lets a test drive the lifecycle (pause, resume) of the same activity that
     * main holds.
     */
    private ActivityController<MainBackofficeActivity> mainScreen;
    private MainBackofficeActivity main;
    /**
     * Rebuilt through openCashdesk whenever a test swaps another order onto the main screen.
     */
    private CashdeskFragment desk;

    @Before
    public void start() throws Exception {
        // Registered before anything else runs, so every later step finds the database and image
        // providers under these authorities.
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        Robolectric.setupContentProvider(PicassoProvider.class, "cz.welrario.pos.com.squareup.picasso");
        server = startBackoffice();
        registerDevice();
        mainScreen = syncAndStartMain();
        main = mainScreen.get();
        // A quick-pay button as the register settings bring it: all in cash, no print.
        prefs().edit().putString("pref_custom_buttons", "[{\"name_of_button\":\"Hotově\",\"color_of_button\":\"#009688\",\"action\":\"2\",\"payment_id\":1,\"activated\":1}]").commit();
        // Built after the pref is written, so the desk's first main button is this quick-pay one,
        // which later tests click as child 0.
        desk = cashDesk(main);
    }

    @After
    public void stop() {
        stopBackoffice();
    }

    private Orders order() {
        // The main screen's current order; it is null after payment or parking, so tests in those
        // states keep a reference saved beforehand.
        return main.getOrder();
    }

    private ItemsInOrder line(String name) {
        // Matches the name case-insensitively within the current order. It returns null when no
        // such line exists, which the deletion test relies on, and only one row when several
        // match.
        return new Select().from(ItemsInOrder.class).where("orders = ? AND lower(name) = lower(?)", order().getId(), name).executeSingle();
    }

    private String payButton() {
        // Tests match only a prefix of this label, e.g. "155", so the rest of its text does not
        // matter.
        return ((Button) main.findViewById(R.id.gotopay)).getText().toString();
    }

    /** Types on the payment keypad. */
    private static void keys(PaymentDialog screen, String digits) {
        // Index i holds the button for digit i, so c - '0' picks it. Any character other than a
        // digit or '.' falls outside 0–9 and throws ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour, R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine};
        for (char c : digits.toCharArray()) {
            screen.findViewById(c == '.' ? R.id.btnDecimal : ids[c - '0']).performClick();
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Finishes the paid order and hands the result back to the cash desk. */
    private void finish(PaymentDialog screen) {
        screen.findViewById(R.id.buttonPaymentFinish).performClick();
        // Finishing shows the payment screen accepted the payment and closed itself.
        assertTrue(screen.isFinishing());
        // Robolectric does not route a finished activity's result back, so RESULT_OK is delivered
        // to main by hand, with the payment screen's own intent.
        shadowOf(main).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
    }

    /** The order as the backoffice stand-in holds it, once the app has sent it. */
    private JsonObject sent(int status) {
        // This is the array object held in the server's channel, so later reads see orders that
        // arrive after this call.
        JsonArray orders = backofficeOrders();
        waitFor("the order on the backoffice", () -> {
            // Reads under the store's lock so the check does not overlap the server writing into
            // the same array.
            synchronized (server.getStore()) {
                // Only the newest order counts, so an order sent earlier in another state, such as
                // a parked one, does not end a wait for a paid one.
                return orders.size() > 0 && orders.get(orders.size() - 1).getAsJsonObject().get("status_id").getAsInt() == status;
            }
        }, 10000);
        // Read after the wait, the last entry is the one that matched, unless another order
        // arrives in between.
        return orders.get(orders.size() - 1).getAsJsonObject();
    }

    /** The cart row showing the item. */
    private View row(String name) {
        RecyclerView cart = main.findViewById(R.id.listView1);
        // Waits until the cart lays out more than one child before searching; children without an
        // iiiName label are passed over.
        waitFor("the cart", () -> cart.getChildCount() > 1, 5000);
        for (int i = 0; i < cart.getChildCount(); i++) {
            TextView label = cart.getChildAt(i).findViewById(R.id.iiiName);
            if (label != null && name.equalsIgnoreCase(label.getText().toString())) return cart.getChildAt(i);
        }
        // Failing here with an AssertionError keeps a missing row a plain test failure instead of
        // a NullPointerException later.
        throw new AssertionError("no row " + name);
    }

    /** Picks an entry of a list dialog. */
    private static java.util.List<PaymentsInOrders> payments(Orders order) {
        // All payments saved for the order; tests read entry 0 for a single payment and the size
        // for a split bill.
        return new Select().from(PaymentsInOrders.class).where("orders = ?", order.getId()).execute();
    }

    @Test
    public void tapsOnTheGridFillTheOrderAndTheTotalFollows() {
        tap(main, "Káva", "Espresso", false);
        tap(main, "Káva", "Espresso", false);
        tap(main, "Ostatní", "Croissant", false);
        assertEquals(2, line("Espresso").getAmount(), 0);
        assertEquals(1, line("Croissant").getAmount(), 0);
        // Two Espressos at 55 and a Croissant at 45 give 155. The asserted tax matches 12%
        // contained in that total: 155 × 12 / 112 ≈ 16.61.
        assertEquals(155, order().getCostTotal(), 0.001);
        assertEquals(16.61, order().getTaxTotal(), 0.001);
        assertTrue(payButton().startsWith("155"));
    }

    @Test
    public void sellingNeedsAnOpenShift() {
        // With no current shift the tap must stop at the OpenShift dialog before any line is
        // saved, so the count over all ItemsInOrder rows stays 0.
        main.setCurrentShift(null);
        tap(main, "Káva", "Espresso", false);
        assertEquals(main.getString(R.string.OpenShift), dialog().getTitleView().getText().toString());
        assertEquals(0, new Select().from(ItemsInOrder.class).count());
    }

    @Test
    public void barcodeAddsTheItemAndAnUnknownOneOffersANewItem() {
        // A known barcode adds its item directly, one Cappuccino.
        barcode(main, "8590001000028");
        assertEquals(1, line("Cappuccino").getAmount(), 0);

        // An unknown barcode first goes to the backoffice, so the dialog's message is awaited
        // rather than read at once.
        barcode(main, "8599999999994");
        MaterialDialog notFound = dialog();
        TextView message = (TextView) notFound.findViewById(R.id.barcode_not_found___msg);
        waitFor("the backoffice's answer", () -> main.getString(R.string.BarcodeNotFound).equals(message.getText().toString()), 10000);
        notFound.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog newItem = dialog();
        // The new-item form opens with the scanned code already filled in.
        assertEquals("8599999999994", ((TextView) newItem.findViewById(R.id.item_dialog___barcode)).getText().toString());
        ((TextView) newItem.findViewById(R.id.item_dialog___name)).setText("Čaj");
        ((TextView) newItem.findViewById(R.id.item_dialog___price)).setText("40");
        ((Spinner) newItem.findViewById(R.id.item_dialog___taxrate)).setSelection(2);
        newItem.getActionButton(DialogAction.POSITIVE).performClick();
        // Scanning again now finds the created item: 69 for the Cappuccino plus 40 for Čaj gives
        // 109.
        barcode(main, "8599999999994");
        assertEquals(109, order().getCostTotal(), 0.001);
    }

    @Test
    public void longPressAsksForTheQuantity() {
        // The last argument true is a long press, which opens the quantity keypad instead of
        // adding one piece.
        tap(main, "Káva", "Cappuccino", true);
        MaterialDialog amount = dialog();
        for (int key : new int[]{R.id.btnTwo, R.id.btnDecimal, R.id.btnFive}) amount.findViewById(key).performClick();
        amount.findViewById(R.id.button).performClick();
        assertEquals(2.5, line("Cappuccino").getAmount(), 0);
        // 2.5 × 69 = 172.5, so a decimal amount is kept exactly as typed.
        assertEquals(172.5, order().getCostTotal(), 0.001);
    }

    @Test
    public void cartLinesChangeAmountDiscountAndGoAway() {
        tap(main, "Káva", "Espresso", false);
        tap(main, "Ostatní", "Croissant", false);
        // Plus and minus on the row change the amount by one: 1 → 2 → 1.
        row("Espresso").findViewById(R.id.iiiPlus).performClick();
        assertEquals(2, line("Espresso").getAmount(), 0);
        row("Espresso").findViewById(R.id.iiiMinus).performClick();
        assertEquals(1, line("Espresso").getAmount(), 0);

        // Tapping the row opens the edit dialog; the discount dialog opens on top of it and must
        // be confirmed before the edit is saved.
        row("Espresso").findViewById(R.id.iiiWrapper).performClick();
        MaterialDialog edit = dialog();
        edit.findViewById(R.id.adddiscount).performClick();
        MaterialDialog discount = dialog();
        ((TextView) discount.findViewById(R.id.percentage)).setText("10");
        discount.getActionButton(DialogAction.POSITIVE).performClick();
        ((TextView) edit.findViewById(R.id.itemInCartAmount)).setText("3");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(3, line("Espresso").getAmount(), 0);
        // 10% off 55 gives 49.5 per piece; 3 × 49.5 plus 45 for the Croissant = 193.5.
        assertEquals(49.5, line("Espresso").getPrice(), 0.001);
        assertEquals(193.5, order().getCostTotal(), 0.001);

        // Deletion goes through the desk by adapter position rather than a click; 193.5 − 45
        // leaves 148.5.
        desk.deleteInvoiceItem(dataRow("Croissant"));
        assertNull(line("Croissant"));
        assertTrue(payButton().startsWith("148.5"));
    }

    @Test
    public void deletedAmountDiscountGivesTheFullPriceBack() {
        tap(main, "Káva", "Espresso", false);
        row("Espresso").findViewById(R.id.iiiWrapper).performClick();
        MaterialDialog edit = dialog();
        edit.findViewById(R.id.adddiscount).performClick();
        // btn_amount switches to the amount discount this test is named after, before 5 is typed.
        dialog().findViewById(R.id.btn_amount).performClick();
        ((TextView) dialog().findViewById(R.id.percentage)).setText("5");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        edit.findViewById(R.id.adddiscount).performClick();
        // Opening the discount again and taking the negative action removes it, so after saving
        // the line is back at its full 55.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(55, line("Espresso").getPrice(), 0.001);
    }

    private int dataRow(String name) {
        RecyclerView cart = main.findViewById(R.id.listView1);
        return cart.getChildAdapterPosition(row(name));
    }

    @Test
    public void orderDiscountLowersTheTotalAndTheTaxOfEachRate() {
        tap(main, "Káva", "Espresso", false);
        tap(main, "Ostatní", "Voda", false);
        main.findViewById(R.id.cashdesk_discount).performClick();
        MaterialDialog discount = dialog();
        ((TextView) discount.findViewById(R.id.percentage)).setText("10");
        discount.getActionButton(DialogAction.POSITIVE).performClick();
        // The order-wide 10% applies to Espresso 55 and Voda 35: 90 × 0.9 = 81.
        assertEquals(81, order().getCostTotal(), 0.001);
        Taxes twelve = new Select().from(Taxes.class).where("tax = ?", 12).executeSingle();
        Taxes twentyOne = new Select().from(Taxes.class).where("tax = ?", 21).executeSingle();
        // Each rate's tax shrinks with its own line: 49.5 × 12 / 112 ≈ 5.30 and 31.5 × 21 / 121 ≈
        // 5.47.
        assertEquals(5.30, order().getTaxTotalByTax(twelve), 0.001);
        assertEquals(5.47, order().getTaxTotalByTax(twentyOne), 0.001);
    }

    @Test
    public void customerIsPickedOrCreatedAndATableAttached() {
        // textView32 starts the customer search as a separate activity, built here from the intent
        // main started.
        main.findViewById(R.id.textView32).performClick();
        SearchCustomers search = Robolectric.buildActivity(SearchCustomers.class, shadowOf(main).getNextStartedActivity()).setup().get();
        search.findViewById(R.id.btn_add_customer).performClick();
        MaterialDialog form = dialog();
        ((TextView) form.findViewById(R.id.fullname)).setText("Nový Zákazník");
        ((TextView) form.findViewById(R.id.email)).setText("novy@example.com");
        form.findViewById(R.id.add).performClick();
        ListView list = search.findViewById(R.id.customerslist);
        // Creating the customer goes through the backoffice, so the list is awaited until it holds
        // the existing customer and the new one; the server then has two as well.
        waitFor("the created customer", () -> list.getAdapter().getCount() == 2, 10000);
        JsonArray onBackoffice = channel().getAsJsonArray("customers");
        assertEquals(2, onBackoffice.size());
        // populateItems lays out the ListView's rows so that they can be clicked.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.fullname)).getText().toString().startsWith("Nový")) {
                list.getChildAt(i).findViewById(R.id.customer_wrapper).performClick();
            }
        }
        assertTrue(search.isFinishing());
        // Cycling the main screen's lifecycle lets it pick up the customer chosen in the search
        // that just finished.
        mainScreen.pause().resume().postResume();
        assertEquals("Nový Zákazník", order().getCustomer().getFullName());

        main.findViewById(R.id.tablename).performClick();
        // pick chooses the entry of the table list dialog; the table name then shows both on the
        // order and in tablename.
        pick("Stůl 1");
        assertEquals("Stůl 1", order().getTable().getName());
        assertEquals("Stůl 1", text(main, R.id.tablename));
    }

    @Test
    public void customersCreditIsToppedUpFromTheCustomerDialog() {
        barcode(main, "8590001000011");
        // Scanning cust501 as a barcode attaches that customer to the order, and its card then
        // shows 500 of credit.
        barcode(main, "cust501");
        main.findViewById(R.id.cashdesk_show_customer_card).performClick();
        MaterialDialog card = dialog();
        assertTrue(((TextView) card.findViewById(R.id.credit_status)).getText().toString().startsWith("500"));
        card.findViewById(R.id.addCredit).performClick();
        assertFalse(card.isShowing());
        // The credit has no price: the amount comes from the keypad.
        for (int key : new int[]{R.id.cashdesk_optional_2, R.id.cashdesk_optional_0, R.id.cashdesk_optional_0, R.id.cashdesk_optional_add}) {
            main.findViewById(key).performClick();
        }
        assertEquals(2, line("Kredit").getItem().getLiability_tender());
        assertEquals(200, line("Kredit").getPrice(), 0);
        PaymentDialog screen = paymentScreen(main);
        option(screen, 1, R.id.payment_linear);
        // 255 is the 200 of credit plus the 55 of the item scanned first. Once the order is paid
        // and sent, the server's credit grows from 500 to 700.
        keys(screen, "255");
        screen.findViewById(R.id.goToProcess).performClick();
        finish(screen);
        sent(Base.STATUS_PAID);
        assertEquals(700, channel().getAsJsonArray("customers").get(0).getAsJsonObject().get("credit").getAsDouble(), 0);
    }

    @Test
    public void customerListShowsTheCustomersCardWithoutAddingCredit() {
        main.findViewById(R.id.textView32).performClick();
        SearchCustomers search = Robolectric.buildActivity(SearchCustomers.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = search.findViewById(R.id.customerslist);
        shadowOf(list).populateItems();
        // detail opens the first customer's card; from the list the card only shows the credit,
        // with addCredit hidden.
        list.getChildAt(0).findViewById(R.id.detail).performClick();
        View card = dialog().getCustomView();
        assertEquals("cust501", ((TextView) card.findViewById(R.id.barcode)).getText().toString());
        assertTrue(((TextView) card.findViewById(R.id.credit_status)).getText().toString().startsWith("500"));
        assertEquals(View.GONE, card.findViewById(R.id.addCredit).getVisibility());
    }

    @Test
    public void couponLowersTheTotalThatIsPaidAndSent() {
        tap(main, "Káva", "Espresso", false);
        tap(main, "Ostatní", "Croissant", false);
        Orders order = order();
        // The coupon is checked with the backoffice, which marks it used, and the total drops from
        // 100 to 50, so the pay button is awaited.
        barcode(main, "sleva50");
        waitFor("the coupon", () -> payButton().startsWith("50"), 10000);
        assertTrue(channel().getAsJsonArray("coupons").get(0).getAsJsonObject().has("used"));
        PaymentDialog screen = paymentScreen(main);
        option(screen, 1, R.id.payment_linear);
        keys(screen, "50");
        screen.findViewById(R.id.goToProcess).performClick();
        finish(screen);
        assertEquals(Base.STATUS_PAID, reload(order).getStatus());
        assertEquals(50, payments(order).get(0).getAmount(), 0);
        // Both the saved payment and the sent order's total_accepted carry the discounted 50.
        assertEquals(50, sent(Base.STATUS_PAID).get("total_accepted").getAsDouble(), 0);
    }

    @Test
    public void usedCouponIsRefused() {
        tap(main, "Káva", "Espresso", false);
        // Marking the server's coupon as used makes the app refuse it with a toast, and the total
        // stays at 55.
        channel().getAsJsonArray("coupons").get(0).getAsJsonObject().addProperty("used", 1);
        barcode(main, "sleva50");
        waitFor("the answer", () -> "Kupon již byl použit".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(payButton().startsWith("55"));
    }

    @Test
    public void parkedOrderGoesToItsTableAndOpensAgain() {
        tap(main, "Káva", "Espresso", false);
        Orders parked = order();
        // Parking asks for a table. Afterwards the desk holds no order, and the server receives it
        // with STATUS_ORDER and table 702 for Stůl 2.
        main.findViewById(R.id.cashdesk_order).performClick();
        pick("Stůl 2");
        assertNull(main.getOrder());
        JsonObject bo = sent(Base.STATUS_ORDER);
        assertEquals(702, bo.get("table_id").getAsInt());

        // To reopen the parked order it is reloaded from the database and the desk is rebuilt
        // around it.
        main.setOrder(reload(parked));
        desk = openCashdesk(main);
        assertEquals(1, line("Espresso").getAmount(), 0);
        assertTrue(payButton().startsWith("55"));
    }

    @Test
    public void cashPaymentShowsTheChangeClosesTheOrderAndSendsIt() {
        tap(main, "Káva", "Espresso", false);
        tap(main, "Ostatní", "Croissant", false);
        Orders order = order();
        PaymentDialog screen = paymentScreen(main);
        option(screen, 1, R.id.payment_linear);
        // 200 received on a total of 100 gives 100 change, shown before the payment is finished.
        keys(screen, "200");
        screen.findViewById(R.id.goToProcess).performClick();
        assertTrue(text(screen, R.id.tvPaymentReturnText).startsWith("100"));
        finish(screen);

        assertEquals(Base.STATUS_PAID, reload(order).getStatus());
        PaymentsInOrders payment = payments(order).get(0);
        assertEquals(100, payment.getAmount(), 0);
        assertEquals(200, payment.getReceivedAmount(), 0);
        assertNull(main.getOrder());

        JsonObject bo = sent(Base.STATUS_PAID);
        JsonArray lines = bo.getAsJsonArray("items_in_order");
        assertEquals(2, lines.size());
        // The first sent line carries tax rate 12, and the payment sends the received 200 as the
        // string "200.0".
        assertEquals(12, lines.get(0).getAsJsonObject().get("tax_rate").getAsInt());
        assertEquals("200.0", bo.getAsJsonArray("payments").get(0).getAsJsonObject().get("amount_received").getAsString());
    }

    @Test
    public void payingLessThanTheTotalIsRefused() {
        tap(main, "Káva", "Espresso", false);
        PaymentDialog screen = paymentScreen(main);
        option(screen, 1, R.id.payment_linear);
        // With 50 of 55 typed the process button stays disabled; the next 0 turns the amount into
        // 500, which is enough.
        keys(screen, "50");
        assertFalse(screen.findViewById(R.id.goToProcess).isEnabled());
        keys(screen, "0");
        assertTrue(screen.findViewById(R.id.goToProcess).isEnabled());
    }

    @Test
    public void quickPayButtonClosesTheOrderInCash() {
        tap(main, "Káva", "Espresso", false);
        Orders order = order();
        LinearLayout buttons = main.findViewById(R.id.cashdesk_main_buttons);
        // Child 0 is the quick-pay button from the setup's pref: it pays the 55 at once, without
        // the payment screen.
        buttons.getChildAt(0).performClick();
        assertEquals(Base.STATUS_PAID, reload(order).getStatus());
        assertEquals(55, payments(order).get(0).getAmount(), 0);
        assertEquals(55, sent(Base.STATUS_PAID).getAsJsonArray("payments").get(0).getAsJsonObject().get("amount").getAsDouble(), 0);
    }

    @Test
    public void paymentButtonOpensThePaymentScreenOnItsOption() {
        // Replaces the setup's button with one of another action; openCashdesk rebuilds the desk
        // so the new button is the one at child 0.
        prefs().edit().putString("pref_custom_buttons", "[{\"name_of_button\":\"Platba\",\"color_of_button\":\"#009688\",\"action\":\"22\",\"payment_id\":1,\"activated\":1}]").commit();
        openCashdesk(main);
        tap(main, "Káva", "Espresso", false);
        ((LinearLayout) main.findViewById(R.id.cashdesk_main_buttons)).getChildAt(0).performClick();
        // This button starts the payment screen for a result, already on its option, so only the
        // amount is typed: 100 − 55 = 45 change.
        PaymentDialog screen = Robolectric.buildActivity(PaymentDialog.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        keys(screen, "100");
        screen.findViewById(R.id.goToProcess).performClick();
        assertTrue(text(screen, R.id.tvPaymentReturnText).startsWith("45"));
    }

    @Test
    public void quickCashAmountOnThePaymentScreenGivesChange() {
        tap(main, "Káva", "Espresso", false);
        PaymentDialog screen = paymentScreen(main);
        // pay100 enters 100 received in a single tap, leaving 45 change.
        option(screen, 1, R.id.pay100);
        assertTrue(text(screen, R.id.tvPaymentReturnText).startsWith("45"));
        finish(screen);
        assertEquals("100.0", sent(Base.STATUS_PAID).getAsJsonArray("payments").get(0).getAsJsonObject().get("amount_received").getAsString());
    }

    @Test
    public void billSplitInTwoIsPaidInCashAndByCard() {
        tap(main, "Káva", "Espresso", false);
        tap(main, "Ostatní", "Croissant", false);
        Orders order = order();
        PaymentDialog screen = paymentScreen(main);
        // splitByTwoTimes halves the 100 into two payments. The first is taken with option 1, then
        // buttonNextPayment moves on to the second, taken with option 2.
        screen.findViewById(R.id.buttonSplit).performClick();
        screen.findViewById(R.id.splitByTwoTimes).performClick();
        option(screen, 1, R.id.payment_linear);
        screen.findViewById(R.id.goToProcess).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonNextPayment).getVisibility());
        screen.findViewById(R.id.buttonNextPayment).performClick();
        option(screen, 2, R.id.payment_linear);
        screen.findViewById(R.id.goToProcess).performClick();
        finish(screen);
        assertEquals(2, payments(order).size());
        JsonArray sentPayments = sent(Base.STATUS_PAID).getAsJsonArray("payments");
        assertEquals(2, sentPayments.size());
        // The second sent payment is the other half, 50.
        assertEquals("50.0", sentPayments.get(1).getAsJsonObject().get("amount").getAsString());
    }

    @Test
    public void parkedOrderSplitsIntoANewOne() {
        tap(main, "Káva", "Espresso", false);
        tap(main, "Ostatní", "Croissant", false);
        Orders parked = order();
        main.findViewById(R.id.cashdesk_order).performClick();
        pick("Stůl 1");
        main.setOrder(reload(parked));
        desk = openCashdesk(main);
        // The split screen moves the first row into a new order. Saving and confirming sends both
        // orders with one line each, and the parked order keeps one line locally.
        shadowOf(main).clickMenuItem(R.id.splitorder);
        SplitCheckActivity split = Robolectric.buildActivity(SplitCheckActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = split.findViewById(R.id.orderListview);
        shadowOf(rows).populateItems();
        rows.getChildAt(0).findViewById(R.id.inCart).performClick();
        shadowOf(split).clickMenuItem(R.id.action_save);
        dialog().findViewById(R.id.button).performClick();
        JsonArray orders = backofficeOrders();
        waitFor("both orders on the backoffice", () -> orders.size() == 2
                && orders.get(0).getAsJsonObject().getAsJsonArray("items_in_order").size() == 1
                && orders.get(1).getAsJsonObject().getAsJsonArray("items_in_order").size() == 1, 10000);
        assertEquals(1, new Select().from(ItemsInOrder.class).where("orders = ?", parked.getId()).count());
    }

    private JsonArray backofficeOrders() {
        return channel().getAsJsonArray("orders");
    }

    @Test
    public void overpaymentSetAsTipIsKeptWithThePayment() {
        tap(main, "Káva", "Espresso", false);
        tap(main, "Ostatní", "Croissant", false);
        PaymentDialog screen = paymentScreen(main);
        option(screen, 1, R.id.payment_linear);
        // With buttonSetTip on, what is typed above the 100 total becomes the tip: 120 typed gives
        // 100 paid and 20 of tip.
        screen.findViewById(R.id.buttonSetTip).performClick();
        keys(screen, "120");
        screen.findViewById(R.id.goToProcess).performClick();
        screen.findViewById(R.id.goToProcess).performClick();
        assertEquals(main.getString(R.string.Paid), text(screen, R.id.tvPaymentReturnText));
        finish(screen);
        JsonObject payment = sent(Base.STATUS_PAID).getAsJsonArray("payments").get(0).getAsJsonObject();
        assertEquals("100.0", payment.get("amount").getAsString());
        assertEquals("20.0", payment.get("amount_tip").getAsString());
    }

    @Test
    public void returnLinesStayBetweenTheSoldAmountAndZeroAndArePaidBack() {
        tap(main, "Káva", "Espresso", false);
        Orders sold = order();
        ((LinearLayout) main.findViewById(R.id.cashdesk_main_buttons)).getChildAt(0).performClick();
        // The paid order is cloned into a return order and opened on the desk; its line may only
        // go from 0 down to minus the sold amount.
        main.setOrder(main.getBase().createCloneOrder(reload(sold), 0, true, false));
        desk = openCashdesk(main);
        row("Espresso").findViewById(R.id.iiiMinus).performClick();
        assertEquals(-1, line("Espresso").getAmount(), 0);
        // A second minus would reach -2, beyond the one piece sold, so it is refused with a toast
        // and the line stays at -1.
        row("Espresso").findViewById(R.id.iiiMinus).performClick();
        assertEquals(main.getString(R.string.MaxReturnIsPossible) + ": -1.0", ShadowToast.getTextOfLatestToast());
        // Two pluses go from -1 to 0, and then the amount would turn positive, which a return
        // refuses. One minus afterwards brings back -1, a total of -55.
        row("Espresso").findViewById(R.id.iiiPlus).performClick();
        row("Espresso").findViewById(R.id.iiiPlus).performClick();
        assertEquals(main.getString(R.string.ForReturnItemsSetNegativeAmount), ShadowToast.getTextOfLatestToast());
        row("Espresso").findViewById(R.id.iiiMinus).performClick();
        assertEquals(-55, order().getCostTotal(), 0);

        PaymentDialog screen = paymentScreen(main);
        option(screen, 1, R.id.payment_linear);
        // A negative total makes the payment screen show Returned, and the server receives the
        // order with STATUS_RETURN.
        assertEquals(main.getString(R.string.Returned), text(screen, R.id.tvPaymentReturnText));
        finish(screen);
        JsonObject returned = sent(Base.STATUS_RETURN);
        assertEquals(-1, returned.getAsJsonArray("items_in_order").get(0).getAsJsonObject().get("amount").getAsDouble(), 0);
    }

    @Test
    public void receiptByEmailTakesACustomerCreatedOnTheSpot() {
        tap(main, "Káva", "Espresso", false);
        Orders order = order();
        PaymentDialog screen = paymentScreen(main);
        option(screen, 1, R.id.pay100);
        ((CheckBox) screen.findViewById(R.id.MailReceipt)).setChecked(true);
        // Checking the mail receipt opens the customer picker. An e-mail saved there creates the
        // customer and attaches it to the order.
        MaterialDialog picker = dialog();
        ((TextView) picker.findViewById(R.id.searchCustomer)).setText("host@example.com");
        picker.findViewById(R.id.saveAndPickButton).performClick();
        waitFor("the created customer", () -> !picker.isShowing(), 10000);
        assertEquals("host@example.com", reload(order).getCustomer().getEmail());
        finish(screen);
        // The sent order carries that customer's id.
        assertEquals(reload(order).getCustomer().getCustomerId(), sent(Base.STATUS_PAID).get("customer_id").getAsLong());
    }

    @Test
    public void paidOrderStaysQueuedWhileTheBackofficeIsDown() {
        tap(main, "Káva", "Espresso", false);
        Orders order = order();
        // With the server down the quick pay still closes the order locally; the failed send shows
        // as backoffice offline, and need_send_to_bo stays set for a later send.
        stopBackoffice();
        ((LinearLayout) main.findViewById(R.id.cashdesk_main_buttons)).getChildAt(0).performClick();
        MyApplication app = (MyApplication) main.getApplication();
        waitFor("the failed send", () -> !app.isBackoffice_online(null, ""), 10000);
        assertEquals(Base.STATUS_PAID, reload(order).getStatus());
        assertTrue(reload(order).getNeed_send_to_bo());
    }

    @Test
    public void freePriceLineFromTheKeypadCanBeNegative() {
        ListView categories = main.findViewById(R.id.categories);
        // The last category's view is built straight from the adapter and clicked to reach the
        // free-price keypad.
        categories.getAdapter().getView(categories.getAdapter().getCount() - 1, null, categories).performClick();
        // 3, 0, negative and add enter -30; a name dialog follows before the line is saved.
        for (int key : new int[]{R.id.cashdesk_optional_3, R.id.cashdesk_optional_0, R.id.cashdesk_optional_negative, R.id.cashdesk_optional_add}) {
            main.findViewById(key).performClick();
        }
        MaterialDialog name = dialog();
        ((TextView) name.findViewById(R.id.name)).setText("Vratka");
        name.findViewById(R.id.button).performClick();
        assertEquals(-30, line("Vratka").getPrice(), 0);
        row("Vratka").findViewById(R.id.iiiWrapper).performClick();
        MaterialDialog edit = dialog();
        ((TextView) edit.findViewById(R.id.itemInCartAmount)).setText("2");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        // Two pieces at -30 give -60, and the pay button shows the negative total.
        assertEquals(-60, order().getCostTotal(), 0);
        assertTrue(payButton().startsWith("-60"));
    }
}
