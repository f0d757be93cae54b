/*
 * start walks the app the way a user would: it builds each activity from the intent the previous
 * one started, drives the sign-in or the main screen by clicking real views, and stops at the main
 * screen's cash desk. The app does its work off the main thread, so idle pumps the main looper in
 * real time and next polls until a new activity starts or 10 seconds pass. picture shares the
 * pictures counter across calls, so files are numbered in the order the screens were seen.
 */
package cz.welrario.pos;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.api.ServiceGenerator;
import standin.backoffice.BackofficeServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the backoffice stand-in on a loopback port, then the app hosted in
 * Robolectric (the application and the launcher activity that the manifest names) with the server
 * setting pointing at the stand-in. It signs in as a user would with the seed account, lets the
 * sync run, logs the employee in by PIN and saves a picture of each screen under target/screens/.
 * Not a test: surefire leaves it out of the test run; start it with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class StartApp {
    /**
     * Created at the start of start(); picture writes every file into it.
     */
    private final File dir = new File("target/screens");
    /**
     * Counts the pictures taken so far; picture increments it before use, so the first file is
     * numbered 01.
     */
    private int pictures;

    @Test
    public void start() throws Exception {
        // Port 0 leaves the choice of port to the server, and getUrl then gives the address the
        // app is pointed at through the ServiceGenerator property.
        BackofficeServer server = new BackofficeServer(0, "stubs/standin/backoffice/seed.json").start();
        System.setProperty(ServiceGenerator.BACKOFFICE_URL_PROPERTY, server.getUrl());
        dir.mkdirs();
        Context app = RuntimeEnvironment.getApplication();
        // What Android gives the app and Robolectric leaves to its host: the manifest's content
        // providers (the database) and the device's id.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Creating each provider with its ProviderInfo attaches it under the authority the
            // manifest declares.
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "till-1");
        // The walk starts from the manifest's launcher activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Each pass hosts the activity the previous one started. The loop ends when none starts
        // within 10 seconds, or after the cash desk is pictured.
        while (intent != null) {
            // setup takes the activity through create, start and resume and makes it visible, so
            // its views can be clicked.
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            idle(1000);
            picture(screen);
            if (screen instanceof LoginActivity) {
                // The login button is pressed with only the email filled in; the password field
                // appears afterwards, so the code waits for it before the second press.
                type(screen, R.id.email, "pokladna@example.com");
                PosTestSupport.waitFor("password", () -> screen.findViewById(R.id.password).isShown(), 10000);
                picture(screen);
                type(screen, R.id.password, "heslo123");
                // Signing in ends with a dialog that lists sales channels, and its list must be
                // laid out before a row can be clicked.
                PosTestSupport.waitFor("sales channels", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                        && ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView() != null, 10000);
                // After this picture the second row of the dialog's list, index 1, is clicked.
                picture(screen);
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().getChildAt(1).performClick();
            } else if (screen instanceof MainBackofficeActivity) {
                // The five keypad buttons are pressed in this order to enter the employee's PIN.
                for (int key : new int[]{R.id.Button02, R.id.button2, R.id.button7, R.id.Button01, R.id.button15}) {
                    screen.findViewById(key).performClick();
                }
                idle(1000);
                picture(screen);
                // The cash desk with the first category's products.
                ListView categories = screen.findViewById(R.id.categories);
                // performItemClick needs the row's view, so the first row must already be laid out
                // by the earlier idle.
                categories.performItemClick(categories.getChildAt(0), 0, 0);
                idle(1000);
                picture(screen);
                // The cash desk is the last screen, so the walk stops here instead of waiting for
                // another activity.
                break;
            }
            intent = next(10000);
        }
        // Reached only when no step above throws.
        server.stop();
    }

    /** Types into a field and presses the form's button, as the user does. */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
        // The same login button submits both the email step and the password step.
        screen.findViewById(R.id.login).performClick();
    }

    private static void idle(long millis) {
        // Uses wall-clock time rather than looper time, because background threads need real time
        // to finish and post their results.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each round runs everything posted to the main looper and then sleeps 20 ms so other
            // threads can progress; an interrupt ends the wait early.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Intent next(long millis) {
        long end = System.currentTimeMillis() + millis;
        Intent next;
        // Polls the application's record of started activities every 50 ms; when time runs out it
        // returns null, which ends the walk in start.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            idle(50);
        }
        return next;
    }

    /** The screen's window with a dialog that shows over it, drawn into a PNG. */
    private void picture(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Centers the dialog over the screen: on a window 960 pixels wide, a dialog 400 pixels
            // wide is shifted right by 280.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // For example, a third picture taken of the login screen is written as
        // 03-LoginActivity.png.
        File file = new File(dir, String.format("%02d-%s.png", ++pictures, screen.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file);
    }
}
