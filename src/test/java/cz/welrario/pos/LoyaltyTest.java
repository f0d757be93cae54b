package cz.welrario.pos;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.loyalty.model.LoyaltyProgram;
import cz.welrario.pos.loyalty.model.LoyaltyProgramCard;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.ItemsInOrder;

import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The customer's card at the cash desk: the customer search shows the card and loads the
 * customer's loyalty card and credit from the backoffice; a tap on the order's customer opens the
 * loyalty card dialog, whose scanner input takes a coupon that lowers the total.
 */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyTest {
    private ActivityController<MainBackofficeActivity> mainScreen;
    private MainBackofficeActivity main;

    @Before
    public void start() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        Robolectric.setupContentProvider(PicassoProvider.class, "cz.welrario.pos.com.squareup.picasso");
        startBackoffice();
        registerDevice();
        mainScreen = syncAndStartMain();
        main = mainScreen.get();
        cashDesk(main);
    }

    @After
    public void stop() {
        stopBackoffice();
    }

    private static Dialog latest() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the order's customer: the loyalty card dialog. */
    private Dialog customerCard() {
        main.findViewById(R.id.cashdesk_show_customer_card).performClick();
        return latest();
    }

    /** A keyboard-wedge scanner typing into the dialog, ending with Enter. */
    private static void scan(Dialog dialog, String code) {
        for (char c : (code + "\n").toCharArray()) {
            int key = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.keyCodeFromString("KEYCODE_" + Character.toUpperCase(c));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String payButton() {
        return text(main.getWindow().getDecorView(), R.id.gotopay);
    }

    private JsonObject onBackoffice(String list, int index) {
        return channel().getAsJsonArray(list).get(index).getAsJsonObject();
    }

    private static void activeProgram() {
        // Nothing in the app syncs loyalty programs: the one the backoffice's card belongs to.
        LoyaltyProgram program = new LoyaltyProgram();
        program.setCloudId(1L);
        program.setName("Káva zdarma");
        program.setUniq("kava");
        program.setActive(true);
        program.save();
    }

    @Test
    public void customersLoyaltyCardIsLoadedAndItsCouponLowersTheTotal() {
        activeProgram();
        onBackoffice("customers", 0).addProperty("credit", 620);
        barcode(main, "8590001000011");
        main.findViewById(R.id.textView32).performClick();
        SearchCustomers search = Robolectric.buildActivity(SearchCustomers.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = search.findViewById(R.id.customerslist);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.detail).performClick();
        View card = ((MaterialDialog) latest()).getCustomView();
        waitFor("the loyalty card", () -> "3".equals(text(card, R.id.loyalty_stamps)), 10000);
        LoyaltyProgramCard loaded = new Select().from(LoyaltyProgramCard.class).where("uniq = ?", "LC501").executeSingle();
        assertEquals("Firma Alfa s.r.o.", loaded.getCustomer().getFullName());
        assertEquals(3, loaded.getVisits());
        waitFor("the fresh credit", () -> new Select().from(Customers.class).where("customerId = ?", 501).executeSingle().getCredit() == 620, 10000);

        list.getChildAt(0).findViewById(R.id.customer_wrapper).performClick();
        mainScreen.pause().resume().postResume();
        assertTrue(payButton().startsWith("55"));
        Dialog loyalty = customerCard();
        assertEquals("Firma Alfa s.r.o.", text(loyalty.getWindow().getDecorView(), R.id.customer_name));
        assertTrue(text(loyalty.getWindow().getDecorView(), R.id.loyalty_credit_status).startsWith("620"));
        // No card is linked to the order: the program's sign-up code is shown.
        assertNotNull(((ImageView) loyalty.findViewById(R.id.loyalty_card_qr_code)).getDrawable());

        scan(loyalty, "sleva50");
        assertFalse(loyalty.isShowing());
        waitFor("the coupon", () -> payButton().startsWith("5.00"), 10000);
        assertEquals("Sleva 50 Kč", new Select().from(Coupons.class).executeSingle().getName());
        assertTrue(onBackoffice("coupons", 0).has("used"));
    }

    @Test
    public void usedCouponIsRefusedAndCreditIsToppedUp() {
        barcode(main, "8590001000011");
        barcode(main, "cust501");
        Dialog loyalty = customerCard();
        // Without an active program the loyalty part stays hidden.
        assertEquals(View.GONE, loyalty.findViewById(R.id.loyalty_card_wrapper).getVisibility());
        onBackoffice("coupons", 0).addProperty("used", 1);
        scan(loyalty, "sleva50");
        waitFor("the answer", () -> "Kupon již byl použit".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(payButton().startsWith("55"));

        customerCard().findViewById(R.id.addCredit).performClick();
        // The credit has no price: the amount comes from the keypad.
        for (int key : new int[]{R.id.cashdesk_optional_2, R.id.cashdesk_optional_0, R.id.cashdesk_optional_0, R.id.cashdesk_optional_add}) {
            main.findViewById(key).performClick();
        }
        ItemsInOrder credit = new Select().from(ItemsInOrder.class).where("orders = ? AND name = ?", main.getOrder().getId(), "Kredit").executeSingle();
        assertEquals(2, credit.getItem().getLiability_tender());
        assertEquals(200, credit.getPrice(), 0);
    }

    @Test
    public void customerCardShowsTheProgramsCodeWhenTheBackofficeIsDown() {
        activeProgram();
        main.findViewById(R.id.textView32).performClick();
        SearchCustomers search = Robolectric.buildActivity(SearchCustomers.class, shadowOf(main).getNextStartedActivity()).setup().get();
        stopBackoffice();
        ListView list = search.findViewById(R.id.customerslist);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.detail).performClick();
        View card = ((MaterialDialog) latest()).getCustomView();
        waitFor("the program's code", () -> ((ImageView) card.findViewById(R.id.loyalty_qr_code)).getDrawable() != null, 10000);
        assertEquals(View.VISIBLE, card.findViewById(R.id.loyalty_qr_wrapper).getVisibility());
    }
}
