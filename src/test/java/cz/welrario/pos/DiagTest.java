/*
 * Drives the diagnostics screen of a synced main activity against the local backoffice server and
 * checks what each button does. The pings colour their cards, support and log requests land in the
 * backoffice's store, and an update check leads through a download to an install intent. The
 * clean-up removes only old, finished data, the changelog clears its flag, help opens its screen,
 * and the permission list shows each state. setUp registers and syncs before opening the drawer
 * entry, so every test starts with the screen's root in diag. Only the ping test starts its own
 * loopback server and sets the URL property, both of which tearDown undoes.
 */
package cz.welrario.pos;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Report;
import standin.backoffice.BackofficeServer;

import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The diagnostics screen (drawer → Diagnostics): pings, support, log upload, update, clean-up, changelog, permissions. */
@RunWith(RobolectricTestRunner.class)
public class DiagTest {
    /**
     * The server started in setUp; tests read its stored JSON to see what the app sent.
     */
    private BackofficeServer backoffice;
    /**
     * Set only by the ping test and null otherwise, which is why tearDown checks it before
     * stopping.
     */
    private HttpServer internet;
    private MainBackofficeActivity main;
    /**
     * The diagnostics fragment's root view; text and color look their views up in it.
     */
    private View diag;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        backoffice = startBackoffice();
        registerDevice();
        main = syncAndOpenMain();
        diag = openFromDrawer(main, R.string.menu_diagnostics).getView();
    }

    @After
    public void tearDown() {
        stopBackoffice();
        if (internet != null) internet.stop(0);
        System.clearProperty("welrario.google.url");
    }

    private String text(int id) {
        return ((TextView) diag.findViewById(id)).getText().toString();
    }

    private int color(int card) {
        // The card's background as a single colour; the ping test tells accent (answered) from red
        // (failed) by it.
        return ((CardView) diag.findViewById(card)).getCardBackgroundColor().getDefaultColor();
    }

    @Test
    public void pingsShowEachTargetUpThenDown() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress; the server
        // listens on loopback only.
        internet = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        internet.createContext("/", ex -> {
            // Every path answers 200 with length -1, meaning no body, so any request the app makes
            // counts as answered.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        internet.start();
        int port = internet.getAddress().getPort();
        System.setProperty("welrario.google.url", "http://127.0.0.1:" + port + "/");
        // One local server answers both the Google URL and the payment terminal's address, so
        // stopping it later makes both pings fail together.
        prefs().edit().putString("pref_payment_terminal_ip", "127.0.0.1").putInt("pref_payment_terminal_port", port).commit();
        int[] counts = {R.id.networkBackofficeAverage, R.id.networkGoogleAverage, R.id.networkTerminalAverage};
        int[] cards = {R.id.networkBackoffice, R.id.networkGoogle, R.id.networkTerminal};
        View button = diag.findViewById(R.id.diagNetworkBtn);

        button.performClick();
        // "1 / 1" is one answered ping out of one sent. The waits poll because the pings finish
        // asynchronously.
        waitFor("three answered pings", () -> text(counts[0]).equals("1 / 1") && text(counts[1]).equals("1 / 1") && text(counts[2]).equals("1 / 1"), 10000);
        button.performClick();
        for (int card : cards) assertEquals(main.getResources().getColor(R.color.accent), color(card));

        // Both servers go down, so a new round of pings should all fail, read "0 / 1" and turn the
        // cards red.
        stopBackoffice();
        internet.stop(0);
        button.performClick();
        waitFor("three failed pings", () -> text(counts[0]).equals("0 / 1") && text(counts[1]).equals("0 / 1") && text(counts[2]).equals("0 / 1"), 10000);
        button.performClick();
        for (int card : cards) assertEquals(main.getResources().getColor(R.color.md_red_500), color(card));
    }

    @Test
    public void supportRequestReachesTheBackoffice() {
        prefs().edit().putString("pref_pos_name", "Pokladna u baru").commit();
        diag.findViewById(R.id.diagBtnContactSupport).performClick();
        // The request is sent asynchronously, so the test waits for the toast; after it, the
        // channel holds the request with the till name set above.
        waitFor("the answer", () -> main.getString(R.string.ContactSupportSent).equals(ShadowToast.getTextOfLatestToast()), 10000);
        JsonArray requests = channel().getAsJsonArray("support_requests");
        assertEquals("Pokladna u baru", requests.get(0).getAsJsonObject().get("register_name").getAsString());

        // With the backoffice down, the same click must end in the error toast.
        stopBackoffice();
        diag.findViewById(R.id.diagBtnContactSupport).performClick();
        waitFor("the error", () -> main.getString(R.string.ContactSupportError).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void logUploadReachesTheBackoffice() {
        diag.findViewById(R.id.diagBtnSendLog).performClick();
        // The store has no logs key until the first upload arrives, so has() is checked before the
        // size.
        waitFor("the log", () -> backoffice.getStore().db.has("logs") && backoffice.getStore().db.getAsJsonArray("logs").size() == 1, 10000);
    }

    @Test
    public void updateCheckOffersTheStandInsVersionAndInstallsThroughTheProvider() {
        JsonObject update = backoffice.getStore().db.getAsJsonObject("update");
        // A version_code of 2 with a URL on the backoffice makes the check offer a download
        // instead of reporting up to date.
        update.addProperty("version_code", 2);
        update.addProperty("url", backoffice.getUrl() + "pos-2.apk");
        diag.findViewById(R.id.diagAppCheckBtn).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        waitFor("the offer", () -> dialog.findViewById(R.id.stateNeedDownload).getVisibility() == View.VISIBLE, 10000);

        // As on a device, the public Download folder lies inside the external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        dialog.findViewById(R.id.updateButton).performClick();
        DownloadManager manager = (DownloadManager) main.getSystemService(Application.DOWNLOAD_SERVICE);
        assertEquals(backoffice.getUrl() + "pos-2.apk", shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());
        // The download is marked finished, and completion is broadcast for id 0 to match the first
        // request read above. Idling the main looper delivers the broadcast before the install
        // intent is read.
        shadowOf(shadowOf(manager).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(main).getNextStartedActivity();
        // The installer gets a content URI from the app's provider rather than a file path.
        assertEquals("content://cz.welrario.pos.provider/download/update.apk", install.getData().toString());

        // Putting the version back to 1 makes the same check report that the app is up to date.
        update.addProperty("version_code", 1);
        diag.findViewById(R.id.diagAppCheckBtn).performClick();
        MaterialDialog current = (MaterialDialog) ShadowDialog.getLatestDialog();
        waitFor("up to date", () -> current.findViewById(R.id.stateIsUpToDate).getVisibility() == View.VISIBLE, 10000);
    }

    @Test
    public void clearingOldDataKeepsRecentAndPendingOrders() {
        // One day in milliseconds, 86,400,000; the long literal makes 8 * day (691,200,000) and
        // the subtraction below long arithmetic.
        long day = 24 * 3600 * 1000L;
        // Eight days old and not waiting for EET, so it should be removed; the one-day-old order
        // and the pending EET order should stay.
        Orders old = order(System.currentTimeMillis() - 8 * day, false);
        Orders recent = order(System.currentTimeMillis() - day, false);
        Orders pendingEet = order(System.currentTimeMillis() - 8 * day, true);
        Items inactive = new Items();
        inactive.setActive(false);
        inactive.save();

        diag.findViewById(R.id.diagBtnClearOldData).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The old order's removal is the sign that the clean-up has run; the other checks follow
        // only after it.
        waitFor("the clean-up", () -> new Select().from(Orders.class).where("id = ?", old.getId()).executeSingle() == null, 10000);
        assertNotNull(new Select().from(Orders.class).where("id = ?", recent.getId()).executeSingle());
        assertNotNull(new Select().from(Orders.class).where("id = ?", pendingEet.getId()).executeSingle());
        assertNull(new Select().from(Items.class).where("id = ?", inactive.getId()).executeSingle());
    }

    /**
     * Saves a paid order paid at the given epoch milliseconds, flagged as waiting for EET when
     * needEet is true.
     */
    private static Orders order(long paid, boolean needEet) {
        Orders order = new Orders();
        order.setStatus(Base.STATUS_PAID);
        order.setDate_of_paid(paid);
        order.setNeed_send_to_eet(needEet);
        order.save();
        return order;
    }

    @Test
    public void changelogMarksTheNewVersionRead() {
        // The flag starts as true, and the assertion's default is also true, so the test passes
        // only if false is actually stored.
        prefs().edit().putBoolean("is_new_version", true).commit();
        diag.findViewById(R.id.diagAppChangesBtn).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(prefs().getBoolean("is_new_version", true));
    }

    @Test
    public void helpOpensTheHelpScreen() {
        diag.findViewById(R.id.diagBtnHelp).performClick();
        // Idling lets the fragment transaction commit before the container is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof HelpFragment);
    }

    @Test
    public void permissionsShowTheirStateAndADeniedOneLeadsToTheSettings() {
        // Only CAMERA is granted. The screen is opened again so its list reads the permissions
        // after the grant.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ListView list = openFromDrawer(main, R.string.menu_diagnostics).getView().findViewById(R.id.diagPermissionsListview);
        // populateItems lays out the rows, so the item click below has a view to hit.
        shadowOf(list).populateItems();
        assertEquals("Povoleno", text(list, 0));
        assertEquals("Nepovoleno", text(list, 1));

        shadowOf(list).performItemClick(1);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static String text(ListView list, int row) {
        // Each row is a Report, and getCollected holds the state text the row shows.
        return ((Report) list.getItemAtPosition(row)).getCollected();
    }
}
