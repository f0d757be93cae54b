/*
 * Runs the cash desk with a serial scale attached from application start. TillWithScale plugs the
 * device in before the app's onCreate, setUp marks Croissant as a weighed item and feeds the scale
 * a 1.250 kg reading, and the tests scan that item and check the amount its dialog offers and the
 * amount the order receives. The scale's connection is reached through private fields of the
 * weight service. Each step polls with waitFor because the reading is taken in on other threads.
 */
package cz.welrario.pos;

import android.hardware.usb.UsbDeviceConnection;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import static cz.welrario.pos.DeviceTestSupport.*;
import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The scale found at the app's start, and the weight a weighed item takes at the cash desk. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ScaleTest.TillWithScale.class)
public class ScaleTest {

    /** The till with its scale, a CAS PR-II on USB serial sending one character at a time, plugged in before the app starts. */
    public static class TillWithScale extends MyApplication {
        @Override
        public void onCreate() {
            // The device is attached before super.onCreate so the app finds it when it looks for a
            // scale at start.
            attachSerial(1241, 46388, 1);
            super.onCreate();
        }
    }

    private MainBackofficeActivity main;
    private CashdeskFragment desk;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        startBackoffice();
        main = mainScreen();
        desk = cashDesk(main);
        // The tests rely on Croissant being a weighed item, and the flag is saved so the cash desk
        // reads it from the database.
        Items croissant = new Select().from(Items.class).where("name=?", "Croissant").executeSingle();
        croissant.setWeigh(true);
        croissant.save();
        // The leading spaces, the kg unit and the carriage return are part of the reading; 1.250
        // kg is expected back as 1.25.
        weigh("  1.250kg\r");
    }

    @After
    public void tearDown() {
        stopBackoffice();
    }

    /** The scale sends a reading; the app has it once the main screen reads the same weight. */
    private void weigh(String reading) {
        // Follows connectDevice, usbSerialPort and connection through private fields to the USB
        // connection that the app reads from.
        UsbDeviceConnection scale = field(MyApplication.getWeightService(), "connectDevice", "usbSerialPort", "connection");
        // The write is retried for up to five seconds while the shadow connection throws
        // IllegalStateException.
        waitFor("the scale's reader", () -> {
            try {
                shadowOf(scale).writeIncomingData(reading.getBytes(StandardCharsets.US_ASCII));
                return true;
            } catch (IllegalStateException notReadingYet) {
                return false;
            }
        }, 5000);
        // Every call waits for exactly 1.25, so a reading of any other weight would time out here.
        waitFor("the weight", () -> main.getDataFromWeightViaFTDI() == 1.25, 5000);
    }

    /** Scans the weighed item; its amount dialog opens. */
    private MaterialDialog weighedItem() {
        // This barcode must resolve to Croissant, the item that setUp flagged.
        desk.getProductByScanner("8590001000035");
        waitFor("the amount dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog, 5000);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static double amountOnTheOrder() {
        // Returns the Croissant line on the order; with no such line executeSingle gives null and
        // getAmount fails.
        return new Select().from(ItemsInOrder.class).where("name=?", "Croissant").<ItemsInOrder>executeSingle().getAmount();
    }

    @Test
    public void aWeighedItemGetsTheScalesWeight() {
        MaterialDialog amount = weighedItem();
        // The dialog opens with the scale's weight already filled in.
        assertEquals("1.25", ((TextView) amount.findViewById(R.id.amount)).getText().toString());
        amount.findViewById(R.id.button).performClick();
        // Confirming takes the prefilled weight unchanged, so the delta is 0.
        assertEquals(1.25, amountOnTheOrder(), 0);
    }

    @Test
    public void onceTheScaleDropsOutTheAmountIsTyped() throws Exception {
        ((UsbSerialPort) field(MyApplication.getWeightService(), "connectDevice", "usbSerialPort")).close();
        // The main screen has to notice the closed port before the scan, or the dialog could still
        // offer a weight.
        waitFor("the scale gone", () -> !main.isWeighOpen(), 5000);
        MaterialDialog amount = weighedItem();
        // Without a scale the field starts empty; pressing the two key and then confirming stores
        // an amount of 2.
        assertEquals("", ((TextView) amount.findViewById(R.id.amount)).getText().toString());
        amount.findViewById(R.id.btnTwo).performClick();
        amount.findViewById(R.id.button).performClick();
        assertEquals(2, amountOnTheOrder(), 0);
    }
}
