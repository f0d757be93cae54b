package cz.welrario.pos;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.welrario.pos.api.ServicePaymentGenerator;
import cz.welrario.pos.dialog.PaymentDialog;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import standin.terminal.ComgateTerminal;
import standin.terminal.GpeTerminal;
import standin.terminal.NexoTerminal;

import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Card payments on the network terminals (nexo 10, GPE 12, Comgate 15) through the payment
 * screen, against the terminal stand-ins, which decline amounts above 100.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTerminalTest {
    private GpeTerminal gpe;
    private ComgateTerminal comgate;
    private NexoTerminal nexo;
    private MainBackofficeActivity main;

    @Before
    public void start() throws Exception {
        startBackoffice();
        registerDevice();
        main = syncAndOpenMain();
        gpe = new GpeTerminal(0).start();
        comgate = new ComgateTerminal(0).start();
        nexo = new NexoTerminal(0).start();
        System.setProperty(ServicePaymentGenerator.API_BASE_URL_PROPERTY, nexo.getUrl());
    }

    @After
    public void stop() throws Exception {
        gpe.stop();
        comgate.stop();
        nexo.stop();
        System.clearProperty(ServicePaymentGenerator.API_BASE_URL_PROPERTY);
        stopBackoffice();
    }

    private static void terminalAt(int port) {
        prefs().edit().putString("pref_payment_terminal_ip", "127.0.0.1").putInt("pref_payment_terminal_port", port).commit();
    }

    /** An open order of the named items, one of each. */
    private Orders order(String... names) {
        Orders order = new Orders(main, main.getBase());
        order.save();
        for (String name : names) {
            Items item = new Select().from(Items.class).where("name = ?", name).executeSingle();
            ItemsInOrder line = new ItemsInOrder();
            line.setItem(item);
            line.setOrders(order);
            line.setName(name);
            line.setPrice(item.getPrice());
            line.setAmount(1);
            line.setTax(item.getTax());
            line.setNote("");
            line.setNameOfDiscount("");
            line.save();
        }
        return order;
    }

    /** Opens the payment screen for the order as the cash desk does, and picks the option. */
    private PaymentDialog pay(Orders order, long cloudId) {
        Intent intent = new Intent(main, PaymentDialog.class).putExtra("order_id", order.getId()).putExtra("payment_id", 0);
        PaymentDialog dialog = Robolectric.buildActivity(PaymentDialog.class, intent).setup().get();
        ListView options = dialog.findViewById(R.id.listviewPaymentSelect);
        shadowOf(options).populateItems();
        for (int i = 0; i < options.getCount(); i++) {
            if (((PaymentOptions) options.getItemAtPosition(i)).getCloudId() == cloudId) {
                options.getChildAt(i).findViewById(R.id.payment_linear).performClick();
            }
        }
        return dialog;
    }

    private static void finish(PaymentDialog dialog) {
        View finish = dialog.findViewById(R.id.buttonPaymentFinish);
        waitFor("the approval", () -> finish.getVisibility() == View.VISIBLE, 10000);
        finish.performClick();
    }

    private static Orders reload(Orders order) {
        return new Select().from(Orders.class).where("id = ?", order.getId()).executeSingle();
    }

    private static PaymentsInOrders approved(Orders order) {
        return new Select().from(PaymentsInOrders.class).where("orders = ? AND reversal = 0", order.getId()).executeSingle();
    }

    @Test
    public void gpePaymentClosesTheOrderWithTheTerminalsTransaction() {
        terminalAt(gpe.getPort());
        Orders order = order("Espresso");
        finish(pay(order, 12));
        assertEquals(Base.STATUS_PAID, reload(order).getStatus());
        PaymentsInOrders payment = approved(order);
        assertEquals("1", payment.getTransaction_id());
        assertEquals("000", payment.getStatusCode());
        assertEquals(55.0, payment.getReceivedAmount(), 0.001);
        assertTrue(payment.getPrintText().contains("PRODEJ"));
    }

    @Test
    public void comgatePaymentClosesTheOrder() {
        terminalAt(comgate.getPort());
        Orders order = order("Espresso");
        finish(pay(order, 15));
        assertEquals(Base.STATUS_PAID, reload(order).getStatus());
        assertEquals("000007", approved(order).getAuthorization_code());
    }
}
