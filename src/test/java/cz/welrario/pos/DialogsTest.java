/*
 * Checks three dialogs on a synced main activity. Choosing a currency from the cash desk's menu
 * stores that rate's id, the payment screen's currency grid marks the till's own currency, and the
 * Teya terminal id is cleared only after the confirming button. start registers and syncs against
 * the backoffice server before each test. Dialogs are reached through Robolectric's latest-dialog
 * shadows, and the main looper is idled where a click posts work that must run before the
 * assertions.
 */
package cz.welrario.pos;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cz.welrario.pos.api.teya.preferences.TeyaPreferences;
import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.dialog.PaymentDialog;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.payment.TeyaPay;

import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Dialogs joined where the screens already had their place: the cash desk's currency menu, the payment screen's currencies, the Teya unpairing. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Opened in start and shared by all three tests, each of which gets a fresh one.
     */
    private MainBackofficeActivity main;

    @Before
    public void start() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        startBackoffice();
        registerDevice();
        main = syncAndOpenMain();
    }

    @After
    public void stop() {
        stopBackoffice();
    }

    @Test
    public void currencyMenuPicksTheCurrencyFromTheList() {
        openCashdesk(main);
        // The mode starts at 0, so the id read afterwards can only have come from the list click.
        prefs().edit().putLong("pref_currency_mode", 0).commit();
        shadowOf(main).clickMenuItem(R.id.setCurrency);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView rates = (ListView) ((MaterialDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.currency_listview);
        shadowOf(rates).populateItems();
        // Row 0 is the base-currency row, labelled in place of a rate.
        assertEquals("Základní měna", ((TextView) rates.getChildAt(0).findViewById(R.id.currency_rate)).getText().toString());
        shadowOf(rates).performItemClick(0);
        // 203 is the ISO 4217 numeric code for CZK. The click on row 0 must store this rate's
        // database id as the mode.
        ExchangeRates czk = new Select().from(ExchangeRates.class).where("currency_code = ?", 203).executeSingle();
        assertEquals((long) czk.getId(), prefs().getLong("pref_currency_mode", 0));
    }

    @Test
    public void paymentScreenShowsTheCurrenciesWithTheTillsOneMarked() {
        Orders order = new Orders(main, main.getBase());
        order.save();
        // The payment screen is built directly for a new, empty order, passing its id in the
        // order_id extra as the activity reads it.
        PaymentDialog screen = Robolectric.buildActivity(PaymentDialog.class, new Intent(main, PaymentDialog.class).putExtra("order_id", order.getId())).setup().get();
        GridView currencies = screen.findViewById(R.id.gridViewCurrencies);
        shadowOf(currencies).populateItems();
        assertEquals("CZK", ((TextView) currencies.getChildAt(0).findViewById(R.id.payment_options_text)).getText().toString());
        // The first cell, CZK, carries the marked background; the check compares the drawable's
        // exact colour.
        assertEquals(Color.parseColor("#009688"), ((ColorDrawable) currencies.getChildAt(0).findViewById(R.id.payment_linear).getBackground()).getColor());
    }

    @Test
    public void teyaTerminalIsUnpairedOnlyAfterConfirming() {
        PaymentOptions teya = new PaymentOptions();
        teya.setName("Teya");
        teya.setCloudId(TeyaPay.PAYMENT_TEYA);
        teya.setUsed(true);
        // A used payment option with Teya's cloud id, together with a stored terminal id, is what
        // this test sets up before reaching the terminal's edit button on the hardware screen.
        teya.save();
        new TeyaPreferences(main).saveTerminalId("T-1");
        android.view.View edit = openFromDrawer(main, R.string.menu_hardware).getView().findViewById(R.id.fragment_hardware_payment_terminal_edit);
        edit.performClick();
        // Declining comes first, so the id must survive the negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("T-1", new TeyaPreferences(main).getTerminalId());
        edit.performClick();
        // Confirming clears the stored id, which getTerminalId then reports as null.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(new TeyaPreferences(main).getTerminalId());
    }
}
