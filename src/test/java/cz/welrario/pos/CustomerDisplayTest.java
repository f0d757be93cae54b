package cz.welrario.pos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDeviceConnection;
import android.view.Display;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.dialog.PaymentDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;

import static cz.welrario.pos.DeviceTestSupport.*;
import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The customer display: what the cash desk's order and its payment show on it, and which display is driven. */
@RunWith(RobolectricTestRunner.class)
public class CustomerDisplayTest {

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        Robolectric.setupContentProvider(PicassoProvider.class, "cz.welrario.pos.com.squareup.picasso");
        startBackoffice();
    }

    @After
    public void tearDown() {
        stopBackoffice();
    }

    /** Pays the cash desk's order with a 100 note on the payment screen, and hands its result back. */
    static void payInCash(MainBackofficeActivity main) {
        PaymentDialog screen = paymentScreen(main);
        option(screen, 1, R.id.pay100);
        screen.findViewById(R.id.buttonPaymentFinish).performClick();
        shadowOf(main).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
    }

    /**
     * A start after the first (the display's settings are stored): the sync screen drives the display
     * too, and it is closed only once the main screen has taken the display over.
     */
    @Test
    public void theOrdersLineAndTotalThenTheThanksGoToTheVfdDisplay() throws Exception {
        attachSerial(4292, 60000, 64);
        syncedTill();
        ActivityController<SyncActivity> start = Robolectric.buildActivity(SyncActivity.class).setup();
        waitFor("the main screen", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null, 20000);
        MainBackofficeActivity main = Robolectric.buildActivity(MainBackofficeActivity.class).setup().get();
        start.pause().stop().destroy();
        UsbDeviceConnection display = field(main.getCustomerDisplayBus(), "connectDevice", "serialPort", "connection");
        CashdeskFragment desk = cashDesk(main);

        desk.getProductByScanner("8590001000011");
        String sent = readSent(display, "Celkem:         55,0", 5000);
        assertTrue(sent, sent.endsWith("\u000B1,0 Espresso    55,0Celkem:         55,0"));

        payInCash(main);
        sent = readSent(display, "Dekujeme                                ", 5000);
        assertTrue(sent, sent.endsWith("\u000C\u000B\u0018Dekujeme                                "));
    }

    @Test
    public void theUsbVendorPicksThePdTftDisplayWhichGreetsInItsColours() throws Exception {
        attachHid(1155, 22352);
        MainBackofficeActivity main = mainScreen();
        UsbDeviceConnection display = field(main.getCustomerDisplayBus(), "connectDevice", "usbDeviceConnection");
        String sent = readSent(display, "Vitejte", 5000);
        // ESC R 2 after FS ., then the welcome text at 0,0 in the font colour on the background colour
        assertTrue(sent, sent.startsWith("\u001C.\u001BR2"));
        assertTrue(sent, sent.contains("\u001FC\0\0\0\0#FFFFFF#000000\0Vitejte"));
    }

    @Test
    public void aSecondScreenShowsTheOrderThenTheThanksOfTheRegisterSettings() throws Exception {
        int id = ShadowDisplayManager.addDisplay("w1024dp-h600dp", Display.TYPE_EXTERNAL);
        DisplayManager displays = (DisplayManager) context().getSystemService(Context.DISPLAY_SERVICE);
        shadowOf(displays.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        MainBackofficeActivity main = mainScreen();
        CashdeskFragment desk = cashDesk(main);
        desk.getProductByScanner("8590001000011");
        Dialog sale = field(main.getCustomerDisplayBus(), "connectDevice", "imageSaleDisplay");
        assertTrue(sale.isShowing());
        assertEquals("Espresso", ((ListView) sale.findViewById(R.id.lv)).getAdapter().getView(0, null, null).<TextView>findViewById(R.id.iiiName).getText().toString());
        assertEquals("55.00 Kč", ((TextView) sale.findViewById(R.id.tv_menus_right2)).getText().toString());

        payInCash(main);
        Dialog thanks = field(main.getCustomerDisplayBus(), "connectDevice", "textDisplay");
        assertEquals("Děkujeme", ((TextView) thanks.findViewById(R.id.tv_title)).getText().toString());
    }
}
