/*
 * Tests the app's push handling against the in-process backoffice server. Each test delivers FCM
 * data messages by calling MyFirebaseMessagingService.onMessageReceived directly, then polls the
 * server's channel data or the local database until the expected effect appears. setUp installs
 * the database content provider, starts the server and calls registerDevice before each test, and
 * tearDown stops the server. Pushes with an object key make the app pull an item or offer a
 * partial sync. Pushes with command_id and command_type are answered with acknowledgements that
 * the server keeps in the channel's rdm_acks, which the helpers register, ack and syncNow read or
 * act on.
 */
package cz.welrario.pos;

import android.content.Intent;
import android.os.Looper;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cz.welrario.pos.fcm.MyFirebaseMessagingService;
import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Items;
import me.pushy.sdk.Pushy;
import standin.backoffice.BackofficeServer;

import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push messages (FCM, Pushy) and the remote management commands they carry. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Kept so that ack can lock the same Store object that the server holds while it handles a
     * request.
     */
    private BackofficeServer backoffice;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        backoffice = startBackoffice();
        registerDevice();
    }

    @After
    public void tearDown() {
        stopBackoffice();
    }

    /**
     * Returns the channel's register whose device_id is pos-test-device, or null when none
     * matches. Callers use the result directly, so a missing registration fails as a
     * NullPointerException rather than as an assertion.
     */
    private JsonObject register() {
        for (JsonElement r : channel().getAsJsonArray("registers")) {
            if ("pos-test-device".equals(r.getAsJsonObject().get("device_id").getAsString())) return r.getAsJsonObject();
        }
        return null;
    }

    /** Delivers an FCM data message as the host does. */
    private static void push(String... data) {
        // Data comes as alternating key and value arguments; an odd count makes data[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        RemoteMessage.Builder message = new RemoteMessage.Builder("pos@fcm.example");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
        // Runs whatever the service posted to the main thread, such as the dialog that syncNow
        // looks for, before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The command's acknowledgement with this status, or null. */
    private JsonObject ack(String commandId, String status) {
        // The server's serve method changes rdm_acks only while holding this same lock, so this
        // scan never sees the array in the middle of an add.
        synchronized (backoffice.getStore()) {
            JsonArray acks = channel().getAsJsonArray("rdm_acks");
            // acks is null until the first acknowledgement creates the array; the loop then runs
            // no times and the method returns null.
            for (int i = 0; acks != null && i < acks.size(); i++) {
                JsonObject a = acks.get(i).getAsJsonObject();
                if (a.get("command_id").getAsString().equals(commandId) && a.get("status").getAsString().equals(status)) return a;
            }
            return null;
        }
    }

    /** Answers the main screen's "new data" question with Sync now, then runs the sync it starts. */
    private void syncNow(MainBackofficeActivity main) {
        // Takes the most recently shown dialog, which must be the main screen's question raised by
        // the push; a ClassCastException here means some other dialog came last.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The Sync now choice must start SyncActivity in partial mode, not a full sync.
        assertTrue(next.getBooleanExtra("partial", false));
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, next).setup().get();
        // SyncActivity counts as done once it starts its next activity; the wait allows up to 30
        // seconds.
        waitFor("the partial sync", () -> shadowOf(sync).peekNextStartedActivity() != null, 30000);
    }

    @Test
    public void itemChangedOnTheBackofficeIsPulledOnItsPush() {
        syncAndOpenMain();
        // Relies on the first seeded item being the one with id 101. The price changes only on the
        // server, so 59 can reach the local Items row only through the pull that the ITEMUPDATE
        // push starts.
        channel().getAsJsonArray("items").get(0).getAsJsonObject().addProperty("price", 59);
        // A push without an object is let go.
        push("id", "101");
        push("object", "ITEMUPDATE", "id", "101");
        waitFor("the pulled item", () -> ((Items) new Select().from(Items.class).where("cloud_id=?", 101).executeSingle()).getPrice() == 59, 10000);
    }

    @Test
    public void syncPushRunsThePartialSync() {
        MainBackofficeActivity main = syncAndOpenMain();
        // deepCopy leaves the seeded customer unchanged. The copy gets id 502, so the sync has to
        // bring in a customer that the app has not seen yet.
        JsonObject customer = channel().getAsJsonArray("customers").get(0).getAsJsonObject().deepCopy();
        customer.addProperty("id", 502);
        customer.addProperty("invoice_name", "Beta a.s.");
        channel().getAsJsonArray("customers").add(customer);
        push("object", "syncpos");
        syncNow(main);
        assertNotNull(new Select().from(Customers.class).where("customerId=?", 502).executeSingle());
        // The local last-sync time and the register's last_sync, which /v2/sync/finish stamps on
        // the server, together show that the partial sync ran to its end.
        assertTrue(prefs().getLong("pref_last_sync", 0) > 0);
        assertTrue(register().has("last_sync"));
    }

    @Test
    public void remoteForceSyncRunsAndIsAcknowledged() {
        MainBackofficeActivity main = syncAndOpenMain();
        push("command_id", "c-7", "command_type", "FORCE_SYNC");
        // The EXECUTING acknowledgement has to arrive before the dialog is answered; COMPLETED
        // comes only after the sync finishes.
        waitFor("the trigger's acknowledgement", () -> ack("c-7", "EXECUTING") != null, 10000);
        syncNow(main);
        waitFor("the final acknowledgement", () -> ack("c-7", "COMPLETED") != null, 10000);
        assertTrue(ack("c-7", "COMPLETED").getAsJsonObject("result_data").get("sync_completed").getAsBoolean());
        // The server stores each acknowledgement with the register header it came with, so equal
        // values mean both came from the same device.
        assertEquals(ack("c-7", "COMPLETED").get("register"), ack("c-7", "EXECUTING").get("register"));
        assertTrue(register().has("last_sync"));
    }

    @Test
    public void commandsAreRunOrRefusedAndAlwaysAcknowledged() {
        // Only the register cloud id is set and no sync runs, so these commands arrive before the
        // main screen has been opened.
        prefs().edit().putString("pref_register_cloud_id", "1").commit();
        push("command_id", "p1", "command_type", "PING");
        push("command_id", "u1", "command_type", "UPDATE_CONFIG", "command_data", "{\"rdm_status_interval_minutes\":3,\"rdm_log_lines\":200}");
        push("command_id", "s1", "command_type", "GET_SCREENSHOT");
        push("command_id", "x1", "command_type", "REBOOT");
        // A count of exactly four means each command, including the refused and the unknown ones,
        // is acknowledged once.
        waitFor("four acknowledgements", () -> channel().has("rdm_acks") && channel().getAsJsonArray("rdm_acks").size() == 4, 10000);
        JsonObject status = ack("p1", "COMPLETED").getAsJsonObject("result_data");
        assertEquals(35, status.get("android_sdk_version").getAsInt());
        assertTrue(status.has("ping_received_at"));
        // The interval below 5 minutes is refused, the log lines are taken.
        assertEquals(1, ack("u1", "COMPLETED").getAsJsonObject("result_data").get("updated_count").getAsInt());
        assertEquals(200, prefs().getInt("rdm_log_lines", 0));
        assertFalse(prefs().contains("rdm_status_interval_minutes"));
        assertEquals("Screenshot not implemented", ack("s1", "FAILED").get("error_message").getAsString());
        assertEquals("Unknown command type", ack("x1", "FAILED").get("error_message").getAsString());
    }

    @Test
    public void deviceRegistersItsPushTokens() throws Exception {
        // Set before the sync so that the register data the app syncs carries pushy_enabled = 1.
        register().addProperty("pushy_enabled", 1);
        syncAndOpenMain();
        // The token that Pushy returns here is the one that the app must upload through
        // /register/pushy.
        String pushyToken = Pushy.register(context());
        waitFor("the Pushy token", () -> register().has("pushy_token") && pushyToken.equals(register().get("pushy_token").getAsString()), 10000);
        // A new FCM token reaches the app through onNewToken, and the app must forward it to
        // /register/google, where the server stores it as google_token.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-1");
        waitFor("the FCM token", () -> register().has("google_token") && register().get("google_token").getAsString().equals("fcm-token-1"), 10000);
    }
}
