package cz.welrario.pos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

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
    private final File dir = new File("target/screens");
    private int pictures;

    @Test
    public void start() throws Exception {
        BackofficeServer server = new BackofficeServer(0, "stubs/standin/backoffice/seed.json").start();
        System.setProperty(ServiceGenerator.BACKOFFICE_URL_PROPERTY, server.getUrl());
        dir.mkdirs();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            idle(1000);
            picture(screen);
            if (screen instanceof LoginActivity) {
                type(screen, R.id.email, "pokladna@example.com");
                type(screen, R.id.password, "heslo123");
                MaterialDialog channels = (MaterialDialog) ShadowDialog.getLatestDialog();
                picture(screen);
                channels.getRecyclerView().getChildAt(1).performClick();
            } else if (screen instanceof MainBackofficeActivity) {
                for (int key : new int[]{R.id.Button02, R.id.button2, R.id.button7, R.id.Button01, R.id.button15}) {
                    screen.findViewById(key).performClick();
                }
                idle(1000);
                picture(screen);
                break;
            }
            intent = next(10000);
        }
        server.stop();
    }

    /** Types into a field and presses the form's button, as the user does. */
    private void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(R.id.login).performClick();
        idle(1000);
    }

    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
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
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            idle(50);
        }
        return next;
    }

    /** The screen's window with a dialog that shows over it, drawn into a PNG. */
    private void picture(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == screen) {
            View top = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File file = new File(dir, String.format("%02d-%s.png", ++pictures, screen.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file);
    }
}
