/*
 * Drives the app's start-up under Robolectric against the local backoffice server that
 * startBackoffice runs. Each test launches the package's launcher activity and checks which
 * activity it starts next. syncedDevice first registers a token for this device on the server and
 * stores it, so the launcher syncs and opens the main screen; the later tests work on that screen.
 * On it, pin types on the employee pad, and shown and settle finish main-looper and AsyncTask work
 * before reading the fragment in the frame. tearDown settles once more before stopping the server,
 * so no task queued by a test is still running when the server goes away.
 */
package cz.welrario.pos;

import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import cz.welrario.pos.models.Employees;
import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.Taxes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The program's start: launcher, full sync, the main screen with its drawer, employee PIN and clock in/out. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        // The server is up before the provider is registered. The fixed ANDROID_ID is what
        // syncedDevice reads back as the device id in its token request.
        startBackoffice();
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "till-1");
    }

    @After
    public void tearDown() {
        // Queued background tasks run to their end first, so none of them is left talking to a
        // server that this step then stops.
        settle();
        stopBackoffice();
    }

    /**
     * Takes intents off the application's queue of started activities until one names the wanted
     * class, dropping any others on the way. The match is kept in a one-element array because the
     * lambda can only capture effectively final locals.
     */
    static Intent waitStarted(Class<?> activity) {
        Intent[] started = new Intent[1];
        waitFor(activity.getSimpleName(), () -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(activity.getName())) started[0] = i;
            return started[0] != null;
        }, 10000);
        return started[0];
    }

    /**
     * Resolves the package's launcher intent, loads its component class by name and builds it
     * through setup(). asSubclass throws if that class is not SyncActivity or a subclass of it.
     */
    private static SyncActivity launch() throws Exception {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return (SyncActivity) Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(SyncActivity.class), launcher).setup().get();
    }

    /** This device registered with the seed channel (as LoginActivity does), then the launcher's sync. */
    static void syncedDevice() throws Exception {
        String device = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        JsonObject body = new JsonObject();
        body.addProperty("sales_channel_id", 10);
        body.addProperty("device_id", device);
        // An err of 0 is a precondition: the server must know the token before it is stored as the
        // device's auth token.
        assertEquals(0, new Base(context(), "").getInterfaceService().getToken(CHANNEL_TOKEN, device, body).execute().body().get("err").getAsInt());
        // commit writes synchronously, so the launcher started next already reads the token and
        // channel 10.
        prefs().edit().putString("pref_auth_token", CHANNEL_TOKEN).putInt("pref_sales_channel", 10).commit();
        launch();
        waitStarted(MainBackofficeActivity.class);
    }

    @Test
    public void launcherWithoutTokenOpensLogin() throws Exception {
        // No pref_auth_token is stored in this test, so the launcher must end at the login screen.
        launch();
        waitStarted(LoginActivity.class);
    }

    @Test
    public void launcherSyncsTheBackofficeIntoTheDatabaseThenOpensTheMainScreen() throws Exception {
        syncedDevice();
        // The counts, Espresso's price 55.0 and its tax 12 are the server's data as stored locally
        // after the launcher's sync.
        assertEquals(4, new Select().from(Items.class).count());
        Items espresso = new Select().from(Items.class).where("name=?", "Espresso").executeSingle();
        assertEquals(55.0, espresso.getPrice(), 0);
        assertEquals(12, espresso.getTax().getTax());
        assertEquals(3, new Select().from(Taxes.class).count());
        assertEquals(2, new Select().from(Employees.class).count());
        assertEquals(3, new Select().from(Tables.class).count());
        assertEquals("Kavárna U Mostu", prefs().getString("pref_ticket_name", null));
    }

    @Test
    public void unknownTokenGoesBackToLogin() throws Exception {
        // The server knows no such token, so the launcher must fall back to login just as it does
        // with no token at all.
        prefs().edit().putString("pref_auth_token", "neplatny").commit();
        launch();
        waitStarted(LoginActivity.class);
    }

    /** The screen in the main frame once the work it started in the background has ended. */
    private static Fragment shown(MainBackofficeActivity main) {
        settle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Drains the main looper, then queues an empty AsyncTask and waits until it has run. execute
     * uses AsyncTask's serial executor, so this marker runs only after every task queued before
     * it.
     */
    private static void settle() {
        AtomicBoolean done = new AtomicBoolean();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                done.set(true);
                return null;
            }
        }.execute();
        waitFor("background work", done::get, 30000);
    }

    private static void pin(MainBackofficeActivity main, String pin, int action) {
        // Indexed by digit: c - '0' turns '0'..'9' into 0..9, so "1234" presses keys[1], keys[2],
        // keys[3] and keys[4]. A non-digit character would index outside the array and throw.
        int[] keys = {R.id.button16, R.id.Button02, R.id.button2, R.id.button7, R.id.Button01, R.id.button9, R.id.button10, R.id.button4, R.id.button11, R.id.button12};
        for (char c : pin.toCharArray()) main.findViewById(keys[c - '0']).performClick();
        main.findViewById(action).performClick();
    }

    @Test
    public void employeePinOpensTheCashDeskOrOrdersAndAWrongPinIsRefused() throws Exception {
        MainBackofficeActivity main = DeviceTestSupport.mainScreen();
        assertTrue(shown(main) instanceof LoginEmployeeFragment);
        // 9999 belongs to no employee, so the toast must refuse it and nobody is logged in.
        pin(main, "9999", R.id.button15);
        assertEquals(main.getString(R.string.ThePinIsIncorrect), ShadowToast.getTextOfLatestToast());
        assertNull(main.getLoggedEmployee());
        // 5678 is a known PIN, yet the login is refused with ShiftIsClosed at this point.
        pin(main, "5678", R.id.button15);
        assertEquals(main.getString(R.string.ShiftIsClosed), ShadowToast.getTextOfLatestToast());
        // textView19 is pressed before the next login, and that login with 1234 is expected to
        // succeed.
        main.findViewById(R.id.textView19).performClick();
        pin(main, "1234", R.id.button15);
        assertEquals(401, main.getLoggedEmployee().getCloudId());
        assertTrue(shown(main) instanceof CashdeskFragment);

        // With both check preferences set, the same login must lead to the table map instead of
        // the cash desk.
        prefs().edit().putBoolean("pref_use_checks", true).putBoolean("pref_use_checks_default", true).commit();
        main.displayView(main.getMENU_ITEM_LOGOUT_EMPLOYEE());
        // Called only to let the logout finish before the PIN is typed.
        shown(main);
        pin(main, "1234", R.id.button15);
        assertTrue(shown(main) instanceof TableMapFragment);
    }

    private static Employees petr() {
        return new Select().from(Employees.class).where("pin=?", 5678).executeSingle();
    }

    @Test
    public void clockInThenOutOfTheEmployee() throws Exception {
        MainBackofficeActivity main = DeviceTestSupport.mainScreen();
        shown(main);
        pin(main, "5678", R.id.button13);
        // isNeedTimeClock turning false marks the clock-in as stored; it flips back to true after
        // the clock-out below.
        waitFor("clock in", () -> !petr().isNeedTimeClock(), 5000);
        pin(main, "5678", R.id.button14);
        waitFor("clock out", () -> petr().isNeedTimeClock(), 5000);
    }

    @Test
    public void drawerOpensEachScreen() throws Exception {
        MainBackofficeActivity main = DeviceTestSupport.mainScreen();
        pin(main, "1234", R.id.button15);
        // Each pair is a drawer position and the exact fragment class it must show. The loop ends
        // on logout, so the screen finishes on the employee login.
        Object[][] screens = {{main.getMENU_ITEM_ORDERS(), TableMapFragment.class}, {main.getMENU_TRANSACTION(), TransactionFragment.class},
                {main.getMENU_REPORT(), salesFragment.class}, {5, ShiftsFragment.class}, {main.getMENU_PAYINPAYOUT(), PayinPayoutFragment.class},
                {7, ItemsFragment.class}, {8, HardwareFragment.class}, {9, DiagFragment.class},
                {main.getMENU_ITEM_CASHDESK(), CashdeskFragment.class}, {main.getMENU_ITEM_LOGOUT_EMPLOYEE(), LoginEmployeeFragment.class}};
        for (Object[] screen : screens) {
            MainBackofficeActivity.getResult().setSelection((int) screen[0], true);
            // shown settles before the lookup, and getClass is compared exactly, so a subclass of
            // the expected fragment would fail.
            assertEquals(screen[1], shown(main).getClass());
        }
    }
}
