package cz.welrario.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;
import standin.backoffice.BackofficeServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: a fresh backoffice stand-in per test, the app pointed at it, and a wait
 * that runs the main looper while Retrofit, AsyncTasks and threads finish their work.
 */
public final class PosTestSupport {
    public static final String CHANNEL_TOKEN = "a3f1c9e27b5d4f6e8a0b1c2d3e4f5a6b";
    private static BackofficeServer server;

    private PosTestSupport() {
    }

    /** Starts a backoffice stand-in with the seed data and points the app at it. */
    public static synchronized BackofficeServer startBackoffice() throws Exception {
        stopBackoffice();
        server = new BackofficeServer(0, "stubs/standin/backoffice/seed.json").start();
        System.setProperty(ServiceGenerator.BACKOFFICE_URL_PROPERTY, server.getUrl());
        return server;
    }

    /** Lets the AsyncTasks that the app queued finish against this test's server, not the next one's. */
    public static synchronized void stopBackoffice() {
        if (server != null) {
            CountDownLatch queued = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
            try {
                queued.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server.stop();
            server = null;
        }
    }

    /** Registers this device (its ANDROID_ID) under the seed's channel and gives the app the channel's token. */
    public static void registerDevice() throws Exception {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "pos-test-device");
        JsonObject body = new JsonObject();
        body.addProperty("sales_channel_id", 10);
        body.addProperty("device_id", "pos-test-device");
        body.addProperty("model", "test");
        ServiceGenerator.createService(WelrarioAPI.class).getToken(CHANNEL_TOKEN, "pos-test-device", body).execute();
        prefs().edit().putString("pref_auth_token", CHANNEL_TOKEN).commit();
    }

    /** After registerDevice: runs the app's full sync (SyncActivity) and opens the main screen it starts. */
    public static MainBackofficeActivity syncAndOpenMain() {
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        waitFor("the sync", () -> shadowOf(sync).peekNextStartedActivity() != null, 30000);
        return Robolectric.buildActivity(MainBackofficeActivity.class, shadowOf(sync).getNextStartedActivity()).setup().get();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Runs the main looper until the condition holds; fails after the given time. */
    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
