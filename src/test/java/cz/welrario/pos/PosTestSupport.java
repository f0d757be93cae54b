package cz.welrario.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import cz.welrario.pos.api.ServiceGenerator;
import standin.backoffice.BackofficeServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: a fresh backoffice stand-in per test, the app pointed at it, and a wait
 * that runs the main looper while Retrofit, AsyncTasks and threads finish their work.
 */
public final class PosTestSupport {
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

    public static synchronized void stopBackoffice() {
        if (server != null) {
            server.stop();
            server = null;
        }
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
