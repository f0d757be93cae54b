package cz.welrario.pos;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.qerko.QerkoService;
import cz.welrario.pos.workers.DeviceStatusWorker;
import cz.welrario.pos.workers.HardwareMonitorWorker;
import standin.qerko.QerkoServer;

import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Work that runs beside the screens: the scheduled workers, the local TCP server and Qerko's pay-at-table polling. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private QerkoServer qerko;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        startBackoffice();
        registerDevice();
    }

    @After
    public void tearDown() {
        stopBackoffice();
        if (qerko != null) qerko.stop();
        System.clearProperty("welrario.qerko.url");
    }

    private static WorkerParameters parameters() {
        return new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(), new WorkerParameters.RuntimeExtras(),
                0, 0, null, null, null, null, null);
    }

    private static WorkInfo.State scheduled(String name) throws Exception {
        return WorkManager.getInstance(context()).getWorkInfosForUniqueWork(name).get(10, TimeUnit.SECONDS).get(0).getState();
    }

    @Test
    public void workersScheduledAtStartReportStatusAndOldReceipts() throws Exception {
        assertEquals(WorkInfo.State.ENQUEUED, scheduled("device_status"));
        assertEquals(WorkInfo.State.ENQUEUED, scheduled("hardware_monitor"));
        prefs().edit().putInt("pref_register_cloud_id", 1).commit();
        Orders old = new Orders();
        old.setStatus(Base.STATUS_PAID);
        old.setDate_of_paid(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40));
        old.setNeed_send_to_eet(false);
        old.setNeed_send_to_bo(false);
        old.save();

        // Each run as WorkManager makes it.
        assertEquals(ListenableWorker.Result.success(), new DeviceStatusWorker(context(), parameters()).doWork());
        assertEquals(ListenableWorker.Result.success(), new HardwareMonitorWorker(context(), parameters()).doWork());
        waitFor("the status report", () -> channel().has("device_status"), 10000);
        assertEquals(35, channel().getAsJsonArray("device_status").get(0).getAsJsonObject().get("android_sdk_version").getAsInt());
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(context().getString(R.string.old_receipts_alert_title),
                shadowOf(notifications).getNotification(103).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void messageToTheTcpServerReachesTheMainScreen() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        prefs().edit().putInt("pref_tcp_server_port", port).commit();
        MainBackofficeActivity main = syncAndOpenMain();
        Socket client = null;
        for (long end = System.currentTimeMillis() + 10000; client == null; Thread.sleep(50)) {
            try {
                client = new Socket("127.0.0.1", port);
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
        try (OutputStream out = client.getOutputStream()) {
            out.write("TERMINAL OK\u0003".getBytes("ISO-8859-2"));
            out.flush();
            waitFor("the message on screen", () -> {
                TextView text = main.findViewById(com.google.android.material.R.id.snackbar_text);
                return text != null && text.getText().toString().equals("TERMINAL OK");
            }, 10000);
        }
    }

    @Test
    public void guestPaymentOnQerkoPaysTheOpenOrder() throws Exception {
        qerko = new QerkoServer(0, "qerko-key").start();
        System.setProperty("welrario.qerko.url", qerko.getUrl());
        prefs().edit().putString("pref_qerko_api_key", "qerko-key").commit();
        JsonObject option = new JsonObject();
        option.addProperty("payment_id", 17);
        option.addProperty("payment_name", "Qerko");
        for (String k : new String[]{"cash_tenders", "tips", "internal", "refundable"}) option.addProperty(k, 0);
        channel().getAsJsonArray("payments").add(option);
        MainBackofficeActivity main = syncAndOpenMain();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(QerkoService.class.getName(), started.getComponent().getClassName());

        Orders order = new Orders(main, main.getBase());
        order.setStatus(Base.STATUS_ORDER);
        order.save();
        line(order, "Espresso", 2, 0);
        // 10 of it paid in cash before the guest pays the rest on Qerko.
        PaymentsInOrders cash = new PaymentsInOrders();
        cash.setPayment(new Select().from(PaymentOptions.class).where("cloudId = ?", Constant.PAYMENT_CASH).executeSingle());
        cash.setAmount(10.0);
        cash.setOrder(order);
        cash.save();
        qerko.pay(order.getUuid(), "20");

        QerkoService service = Robolectric.buildService(QerkoService.class, started).create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 20000;
        while (((Orders) new Select().from(Orders.class).where("id=?", order.getId()).executeSingle()).getStatus() != Base.STATUS_PAID) {
            assertTrue("timed out waiting for the Qerko payment", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        service.onDestroy();
        assertNotNull(reload(cash));
        PaymentsInOrders payment = new Select().from(PaymentsInOrders.class).where("orders=? AND id<>?", order.getId(), cash.getId()).executeSingle();
        assertEquals(17, payment.getPayment().getCloudId());
        assertEquals(20, payment.getTipAmount(), 0.001);
        assertEquals(110, payment.getAmount(), 0.001);
        assertEquals("paymentProcessed", qerko.getResults().get(2).get("calledMethod").getAsString());
    }
}
