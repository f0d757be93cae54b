package cz.welrario.pos;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.view.View;
import android.widget.ListView;

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.dialog.PaymentDialog;
import cz.welrario.pos.models.PaymentOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static cz.welrario.pos.DeviceTestSupport.*;
import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The customer display: what the cash desk's order and payment put on it, and which display is driven. */
@RunWith(RobolectricTestRunner.class)
public class CustomerDisplayTest {

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        startBackoffice();
    }

    @After
    public void tearDown() {
        stopBackoffice();
    }

    /** Pays the cash desk's order in cash as the payment screen does, and hands its result back. */
    static void payInCash(MainBackofficeActivity main, CashdeskFragment desk) {
        desk.getView().findViewById(R.id.gotopay).performClick();
        Intent payment = shadowOf(main).getNextStartedActivityForResult().intent;
        PaymentDialog dialog = Robolectric.buildActivity(PaymentDialog.class, payment).setup().get();
        ListView options = dialog.findViewById(R.id.listviewPaymentSelect);
        shadowOf(options).populateItems();
        for (int i = 0; i < options.getCount(); i++) {
            if (((PaymentOptions) options.getItemAtPosition(i)).getCloudId() == 1) {
                options.getChildAt(i).findViewById(R.id.payment_linear).performClick();
            }
        }
        View finish = dialog.findViewById(R.id.buttonPaymentFinish);
        waitFor("the payment", () -> finish.getVisibility() == View.VISIBLE, 10000);
        finish.performClick();
        shadowOf(main).receiveResult(payment, shadowOf(dialog).getResultCode(), null);
    }

    @Test
    public void theOrdersLinesAndTotalThenTheThanksGoToTheVfdDisplay() throws Exception {
        attachSerial(4292, 60000, 64);
        MainBackofficeActivity main = mainScreen();
        UsbDeviceConnection display = field(main.getCustomerDisplayBus(), "connectDevice", "serialPort", "connection");
        CashdeskFragment desk = cashDesk(main);

        desk.getProductByScanner("8590001000011");
        String sent = readSent(display, "Celkem:", 5000);
        assertTrue(sent, sent.endsWith("\u000B1,0 Espresso    55,0Celkem:         55,0"));

        payInCash(main, desk);
        sent = readSent(display, "Dekujeme", 5000);
        assertTrue(sent, sent.endsWith("\u000C\u000B\u0018Dekujeme            " + "                    "));
    }
}
