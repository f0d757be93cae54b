package cz.welrario.pos;

import com.activeandroid.query.Select;

import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Printers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.printer.LanPrinterServer;

import static cz.welrario.pos.PosTestSupport.prefs;
import static cz.welrario.pos.PosTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    private final List<LanPrinterServer> printers = new ArrayList<>();

    @Before
    public void synced() throws Exception {
        Robolectric.setupContentProvider(cz.welrario.pos.content.DatabaseContentProvider.class, "cz.welrario.pos");
        PosTestSupport.startBackoffice();
        PosTestSupport.registerDevice();
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        waitFor("the sync", () -> shadowOf(sync).peekNextStartedActivity() != null, 30000);
    }

    @After
    public void stop() throws Exception {
        for (LanPrinterServer printer : printers) printer.stop();
        PosTestSupport.stopBackoffice();
    }

    /** A LAN printer stand-in, stored for the role clip_to as the code stores a LAN printer. */
    private LanPrinterServer lanPrinter(int clipTo) throws Exception {
        LanPrinterServer server = new LanPrinterServer(0).start();
        printers.add(server);
        Printers printer = new Printers();
        printer.setPrinter_model("lanPrinter");
        printer.setDevtype(5);
        printer.setPrinter_type(5);
        printer.setAmount_chars_on_line(48);
        printer.setMac_adress("127.0.0.1:" + server.getPort());
        printer.setPrinter_name("LAN Printer");
        printer.setClip_to(clipTo);
        printer.setActive(true);
        printer.save();
        return server;
    }

    @Test
    public void paidOrderReceiptOnLanPrinter() throws Exception {
        LanPrinterServer printer = lanPrinter(1);
        MainBackofficeActivity activity = Robolectric.buildActivity(MainBackofficeActivity.class).setup().get();
        Orders order = new Orders(activity, activity.getBase());
        order.save();
        line(order, "Espresso", 2);
        line(order, "Croissant", 1);
        order.setStatus(Base.STATUS_PAID);
        order.setDate_of_paid(System.currentTimeMillis());
        order.setNeed_print(true);
        order.save();
        activity.closeTransaction(order);
        waitFor("receipt", () -> printer.getJobs() > 0, 10000);
        String text = printer.getText("CP852");
        System.out.println(text);
        assertTrue(text.contains("Espresso"));
    }

    private ItemsInOrder line(Orders order, String name, double amount) {
        Items item = new Select().from(Items.class).where("name = ?", name).executeSingle();
        ItemsInOrder line = new ItemsInOrder();
        line.setItem(item);
        line.setOrders(order);
        line.setName(name);
        line.setPrice(item.getPrice());
        line.setAmount(amount);
        line.setTax(item.getTax());
        line.setNote("");
        line.setNameOfDiscount("");
        line.save();
        return line;
    }
}
