/*
 * Checks both barcode paths behind the same menu item. By default the item starts the camera
 * capture screen for a result, and on a device whose model is V2_PRO it starts an intent aimed at
 * the terminal's scanner package instead. Each test supplies the returned result and reads the
 * single order line the app then stores.
 */
package cz.welrario.pos;

import android.app.Activity;
import android.content.Intent;

import com.activeandroid.query.Select;
import com.journeyapps.barcodescanner.CaptureActivity;

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.models.ItemsInOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.HashMap;

import static cz.welrario.pos.DeviceTestSupport.*;
import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Scanned barcodes at the cash desk: the camera and the terminal's own scanner. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private MainBackofficeActivity main;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        // The main screen is not opened here, so a test can change the device model before the
        // screen starts.
        startBackoffice();
    }

    @After
    public void tearDown() {
        stopBackoffice();
    }

    private void openCashDesk() throws Exception {
        main = mainScreen();
        cashDesk(main);
    }

    private static String lineOnTheOrder() {
        // Takes the first order line, or null when nothing was added.
        ItemsInOrder line = new Select().from(ItemsInOrder.class).executeSingle();
        return line == null ? null : line.getName();
    }

    @Test
    public void theCameraScanPutsTheItemOnTheOrder() throws Exception {
        openCashDesk();
        shadowOf(main).clickMenuItem(R.id.setBarcodeFromCamera);
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The camera result carries the code in SCAN_RESULT, and the order line is then named
        // after the matching item.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "8590001000028"));
        assertEquals("Cappuccino", lineOnTheOrder());
    }

    @Test
    public void theTerminalsOwnScannerPutsTheItemOnTheOrder() throws Exception {
        // Set before the screen opens so that the menu item picks the terminal's scanner.
        ShadowBuild.setModel("V2_PRO");
        openCashDesk();
        shadowOf(main).clickMenuItem(R.id.setBarcodeFromCamera);
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.sunmi.sunmiqrcodescanner", scan.getPackage());
        // The terminal's result is a list of maps under data, each map holding one code under
        // VALUE; one code is enough here.
        HashMap<String, String> code = new HashMap<>();
        code.put("VALUE", "8590001000035");
        ArrayList<HashMap<String, String>> codes = new ArrayList<>();
        codes.add(code);
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("data", codes));
        assertEquals("Croissant", lineOnTheOrder());
    }
}
