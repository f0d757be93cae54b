/*
 * Drives the login, registration, sales-point wizard and logout screens under Robolectric against
 * the backoffice started in setUp and stopped in tearDown. Each test builds its activity, types
 * into fields, clicks, then waits for a toast, a dialog or the next started activity, and finally
 * checks the stored preferences. emailChecked is the first step shared by the email tests: the
 * email goes in, and only after that does the password field show, so every later click reuses the
 * same login button. Whether the forgotten-password link shows afterwards tells a known email from
 * an unknown one.
 */
package cz.welrario.pos;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonNull;

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.models.Items;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.activeandroid.query.Select;

import static cz.welrario.pos.PosTestSupport.*;
import static cz.welrario.pos.StartTest.waitStarted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: log in or register, choose the sales channel, a new sales point, change of channel. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() throws Exception {
        // The backoffice is started before the content provider is registered, and each test's
        // setUp repeats both, so no state carries over from one test to the next.
        startBackoffice();
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        // Fixes Settings.Secure.ANDROID_ID to "till-1" so every test sees the same value for it.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "till-1");
    }

    @After
    public void tearDown() {
        stopBackoffice();
    }

    /**
     * setup() takes the activity through create, start and resume. The login button is clicked
     * once here with only the email, and the caller clicks it again after typing the password.
     */
    private LoginActivity emailChecked(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        login.findViewById(R.id.login).performClick();
        // The password form becomes visible only after the email has been checked, so tests must
        // not type the password before this wait returns.
        waitFor("password form", () -> login.findViewById(R.id.password).getVisibility() == View.VISIBLE, 5000);
        return login;
    }

    @Test
    public void knownEmailLogsInChoosesChannelThenSyncs() {
        LoginActivity login = emailChecked("pokladna@example.com");
        assertEquals(View.VISIBLE, login.findViewById(R.id.forgetpassword).getVisibility());
        ((EditText) login.findViewById(R.id.password)).setText("heslo123");
        login.findViewById(R.id.login).performClick();
        // The latest dialog must be a MaterialDialog that carries items, because another kind of
        // dialog may be on top while the list is loading.
        waitFor("channel list", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems() != null, 5000);
        MaterialDialog channels = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Kavárna U Mostu", channels.getItems().get(1).toString());
        channels.getRecyclerView().getChildAt(1).performClick();
        waitStarted(SyncActivity.class);
        assertEquals(CHANNEL_TOKEN, prefs().getString("pref_auth_token", null));
        assertEquals(10, prefs().getInt("pref_sales_channel", 0));
    }

    @Test
    public void wrongPasswordIsRefusedAndForgottenPasswordIsSent() {
        LoginActivity login = emailChecked("pokladna@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("spatne1");
        login.findViewById(R.id.login).performClick();
        // The expected text is read through the activity so it comes from the same resources the
        // screen uses.
        String refused = login.getString(R.string.UsernameOrPasswordNotCorrect);
        waitFor("refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()), 5000);
        // A refused login must leave no token behind.
        assertNull(prefs().getString("pref_auth_token", null));

        login.findViewById(R.id.forgetpassword).performClick();
        String sent = login.getString(R.string.PasswordWasSentToEmail);
        waitFor("password sent", () -> sent.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void unknownEmailRegistersThenOpensTheWizard() {
        LoginActivity login = emailChecked("nova@example.com");
        assertEquals(View.GONE, login.findViewById(R.id.forgetpassword).getVisibility());
        ((EditText) login.findViewById(R.id.password)).setText("heslo456");
        login.findViewById(R.id.login).performClick();
        // An unknown email leads to the Intro wizard rather than to SyncActivity, and the
        // registration leaves a user id above 0.
        waitStarted(Intro.class);
        assertTrue(prefs().getInt("pref_user_id", 0) > 0);
    }

    @Test
    public void qrCodeRegistersTheDeviceAndGoogleFailureIsShown() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.useaqrcode).performClick();
        Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
        // The scan result carries the token and the channel number separated by ';', here
        // CHANNEL_TOKEN;10.
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", CHANNEL_TOKEN + ";10"));
        waitStarted(SyncActivity.class);
        assertEquals(CHANNEL_TOKEN, prefs().getString("pref_auth_token", null));

        login.findViewById(R.id.google_login_button).performClick();
        Intent google = shadowOf(login).getNextStartedActivityForResult().intent;
        // A cancelled Google sign-in returns no data intent, and the screen answers with a dialog
        // titled LoginFailed.
        shadowOf(login).receiveResult(google, Activity.RESULT_CANCELED, null);
        MaterialDialog failed = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.LoginFailed), failed.getTitleView().getText().toString());
    }

    @Test
    public void wizardCreatesSalesPointThenSyncs() {
        // The wizard is opened directly, so the user id that registration would have stored is put
        // in by hand.
        prefs().edit().putInt("pref_user_id", 1).commit();
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        View next = intro.findViewById(com.github.paolorotolo.appintro.R.id.next);
        next.performClick();
        assertEquals(0, intro.getPager().getCurrentItem());
        ((EditText) intro.findViewById(R.id.sales_channel_name)).setText("Bistro");
        next.performClick();
        ((RadioButton) intro.findViewById(R.id.yes)).setChecked(true);
        ((CheckBox) intro.findViewById(R.id.sales_channel_tax_21)).setChecked(true);
        next.performClick();
        next.performClick();
        // The IČ of a company without DIČ fills in the rest from the register.
        channel().getAsJsonObject("receipt").add("dic", JsonNull.INSTANCE);
        EditText ic = intro.findViewById(R.id.ic);
        ic.setText("12345679");
        // Calling the focus listener with hasFocus false acts as leaving the IČ field, and that
        // starts the look-up whose result the next line waits for.
        ic.getOnFocusChangeListener().onFocusChange(ic, false);
        waitFor("the company", () -> "Most s.r.o.".equals(((EditText) intro.findViewById(R.id.operator)).getText().toString()), 5000);
        // These fields, IČ included, all get the same text so the page can be left with the next
        // click.
        for (int id : new int[]{R.id.store_name, R.id.address, R.id.city, R.id.postcode, R.id.ic}) {
            ((EditText) intro.findViewById(id)).setText("Bistro 123");
        }
        next.performClick();
        assertEquals(4, intro.getPager().getCurrentItem());
        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        waitStarted(SyncActivity.class);
        // The default is CHANNEL_TOKEN, so a missing token fails the assertion just as an
        // unchanged token does.
        assertNotEquals(CHANNEL_TOKEN, prefs().getString("pref_auth_token", CHANNEL_TOKEN));
        assertTrue(prefs().getInt("pref_sales_channel", 0) > 10);
    }

    @Test
    public void changeOfSalesChannelEmptiesTheTablesThenLogsInAgain() {
        prefs().edit().putInt("pref_sales_channel", 10).putString("pref_auth_token", CHANNEL_TOKEN).commit();
        Items item = new Items();
        item.setName("Espresso");
        item.save();
        Robolectric.buildActivity(LogoutActivity.class).setup();
        // waitStarted hands back the intent that started LoginActivity, and its extra marks the
        // change of channel.
        Intent login = waitStarted(LoginActivity.class);
        assertEquals("yes", login.getStringExtra("changeSalesChannel"));
        assertEquals(0, new Select().from(Items.class).count());

        // Built with that intent, LoginActivity goes straight to the channel list without an email
        // or password being typed.
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        waitFor("channel list", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems() != null, 5000);
    }
}
