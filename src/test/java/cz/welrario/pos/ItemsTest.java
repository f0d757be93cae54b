/*
 * The catalogue tests share one start: the device is registered and synced, the employee with PIN
 * 1234 is made current, and drawer entry 7 is selected until ItemsFragment fills the frame. Tests
 * set what the backoffice will answer by editing its JSON arrays through bo before acting. They
 * then check both sides: the till's Items table through item, and the backoffice through boItem.
 * The helpers drive the screen's parts: refresh, list, detail pane and the barcode scan.
 */
package cz.welrario.pos;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ItemDependent;
import cz.welrario.pos.models.Items;

import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The item catalogue (tablet layout: list and detail side by side): pull to refresh from the
 * backoffice stand-in, search, the detail with create, edit and delete, and the barcode look-up.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemsTest {
    /**
     * Set in start and used by every helper, so the helpers may only be called after start has
     * run.
     */
    private MainBackofficeActivity main;

    @Before
    public void start() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        Robolectric.setupContentProvider(PicassoProvider.class, "cz.welrario.pos.com.squareup.picasso");
        startBackoffice();
        registerDevice();
        main = syncAndOpenMain();
        employee(1234);
        // The second argument fires the selection as if it had been clicked, which is what swaps
        // the fragment in frame_container.
        MainBackofficeActivity.getResult().setSelection(7, true);
        waitFor("the catalogue", () -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ItemsFragment, 5000);
    }

    @After
    public void stop() {
        stopBackoffice();
    }

    private void employee(int pin) {
        main.updateEmployee(new Select().from(Employees.class).where("pin = ?", pin).executeSingle());
    }

    /**
     * Tests edit the returned array and then expect the till to see the change at its next refresh
     * or look-up.
     */
    private JsonArray bo(String list) {
        return channel().getAsJsonArray(list);
    }

    private JsonObject boItem(String name) {
        for (int i = 0; i < bo("items").size(); i++) {
            if (name.equals(bo("items").get(i).getAsJsonObject().get("name").getAsString())) return bo("items").get(i).getAsJsonObject();
        }
        return null;
    }

    private static Items item(String name) {
        return new Select().from(Items.class).where("name = ?", name).executeSingle();
    }

    /**
     * SwipeRefreshLayout has no public getter for its listener, so the mListener field is read by
     * reflection and called. The refresh first asks for confirmation, which is accepted, and the
     * wait ends when the spinner stops.
     */
    private void pullToRefresh() {
        SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the download", () -> !swipe.isRefreshing(), 10000);
    }

    /**
     * Every name is followed by ';'. For example, "Espresso;Cappuccino;" splits into 2 parts,
     * because String.split drops the trailing empty part.
     */
    private String listed() {
        ListView list = main.findViewById(R.id.itemsListview);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((Items) list.getAdapter().getItem(i)).getName()).append(';');
        }
        return names.toString();
    }

    private ItemDetailFragment detail() {
        // The detail opens in second_pane beside the list, the tablet layout.
        waitFor("the detail", () -> main.getSupportFragmentManager().findFragmentById(R.id.second_pane) instanceof ItemDetailFragment, 5000);
        return (ItemDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.second_pane);
    }

    /**
     * A row view is built through the adapter, and its inner layout is clicked, because that
     * layout holds the click handler. Every row with a matching name is clicked.
     */
    private void open(String name) {
        ListView list = main.findViewById(R.id.itemsListview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Items) list.getAdapter().getItem(i)).getName())) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.items_list___layout).performClick();
            }
        }
    }

    private static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    private void scan(String code) {
        // The barcode menu item starts the scanner for a result, and the code is handed back as
        // the SCAN_RESULT extra.
        shadowOf(main).clickMenuItem(R.id.barcode);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    @Test
    public void pullToRefreshUpdatesItemsAndReplacesTheirDependents() {
        bo("items").get(0).getAsJsonObject().addProperty("price", 59);
        // An item sent without element_id is taken with its stock keeping off.
        bo("items").get(0).getAsJsonObject().remove("element_id");
        JsonObject dependent = new JsonObject();
        dependent.addProperty("dependent_item_id", 101);
        dependent.addProperty("item_id", 103);
        dependent.addProperty("quantity", 2);
        bo("items_dependents").add(dependent);
        new ItemDependent().save();
        pullToRefresh();
        assertEquals(59, item("Espresso").getPrice(), 0);
        // The catalogue still holds 4 items, so the changed item was updated in place.
        assertEquals(4, new Select().from(Items.class).count());
        ItemDependent only = new Select().from(ItemDependent.class).executeSingle();
        assertEquals(1, new Select().from(ItemDependent.class).count());
        assertEquals("Croissant", only.getItem().getName());
        assertEquals(2, only.getQuantity(), 0);
        assertTrue(ShadowToast.getTextOfLatestToast().equals(main.getString(R.string.DownloadComplete)));
    }

    @Test
    public void refreshWithTheBackofficeDownSaysSoAndKeepsTheCatalogue() {
        // With the backoffice down, the refresh ends in the CashdeskIsOffline toast, and the 4
        // stored items stay.
        stopBackoffice();
        pullToRefresh();
        assertEquals(main.getString(R.string.CashdeskIsOffline), ShadowToast.getTextOfLatestToast());
        assertEquals(4, new Select().from(Items.class).count());
    }

    @Test
    public void searchIgnoresAccentsAndAShortQueryShowsAllAgain() {
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("Káva", false);
        // The query "Káva" matches exactly two items, Espresso and Cappuccino, and the assertion
        // message prints the whole list if it fails.
        assertTrue(listed(), listed().contains("Espresso;") && listed().contains("Cappuccino;"));
        assertEquals(2, listed().split(";").length);
        search.setQuery("k", false);
        // A one-letter query counts as too short to filter, so all 4 items show again.
        assertEquals(4, listed().split(";").length);
    }

    @Test
    public void newItemIsCreatedAndItsPriceEditedOnTheBackoffice() {
        shadowOf(main).clickMenuItem(R.id.add);
        ItemDetailFragment screen = detail();
        ((TextView) main.findViewById(R.id.item_dialog___name)).setText("Čaj");
        ((TextView) main.findViewById(R.id.item_dialog___price)).setText("40");
        ((Spinner) main.findViewById(R.id.item_dialog___taxrate)).setSelection(2);
        main.findViewById(R.id.item_detail_save).performClick();
        // Waits for both the backoffice copy and the cloud id stored on the till. The next two
        // lines check that the price and the id agree.
        waitFor("the new item on the backoffice", () -> boItem("Čaj") != null && item("Čaj").getCloud_id() != 0, 10000);
        assertEquals(40, boItem("Čaj").get("price").getAsDouble(), 0);
        assertEquals(item("Čaj").getCloud_id(), boItem("Čaj").get("id").getAsLong());

        main.findViewById(R.id.item_detail_edit).performClick();
        // The decimal comma of the Czech keyboard.
        ((TextView) screen.getView().findViewById(R.id.item_dialog___price)).setText("45,5");
        main.findViewById(R.id.item_detail_save).performClick();
        waitFor("the new price on the backoffice", () -> boItem("Čaj").get("price").getAsDouble() == 45.5, 10000);
        // Still 1 row named Čaj, so editing updates the saved item instead of creating a second
        // one.
        assertEquals(1, new Select().from(Items.class).where("name = ?", "Čaj").count());
        assertEquals(45.5, item("Čaj").getPrice(), 0);
    }

    @Test
    public void detailIsSavedOnlyWithANameAndATaxAndOnlyByABackofficeWorker() {
        shadowOf(main).clickMenuItem(R.id.add);
        detail();
        ((Spinner) main.findViewById(R.id.item_dialog___taxrate)).setSelection(2);
        main.findViewById(R.id.item_detail_save).performClick();
        // Without a name, saving puts an error on the name field and stores nothing.
        assertNotNull(((TextView) main.findViewById(R.id.item_dialog___name)).getError());
        ((TextView) main.findViewById(R.id.item_dialog___name)).setText("Čaj");
        ((Spinner) main.findViewById(R.id.item_dialog___taxrate)).setSelection(0);
        main.findViewById(R.id.item_detail_save).performClick();
        // With tax position 0 the item is still not stored, even though it now has a name.
        assertNull(item("Čaj"));

        employee(5678);
        ((Spinner) main.findViewById(R.id.item_dialog___taxrate)).setSelection(2);
        main.findViewById(R.id.item_detail_save).performClick();
        // The employee with PIN 5678 is refused with a toast, even with a valid name and tax.
        assertNull(item("Čaj"));
        assertEquals(main.getString(R.string.OnlyBackofficeWorkerMayThisAction), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletedItemLeavesTheBackofficeAndTheTill() {
        open("Croissant");
        ItemDetailFragment screen = detail();
        // The price is shown in its stored double form, 45 as "45.0".
        assertEquals("45.0", text(screen, R.id.item_dialog___price));
        assertEquals("8590001000035", text(screen, R.id.item_dialog___barcode));
        // Refused by the backoffice (HTTP 401, no body): the item stays.
        String token = prefs().getString("pref_auth_token", null);
        prefs().edit().putString("pref_auth_token", "revoked").commit();
        main.findViewById(R.id.item_detail_delete).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the refusal", () -> main.getString(R.string.CashdeskIsOffline).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertNotNull(item("Croissant"));
        prefs().edit().putString("pref_auth_token", token).commit();
        main.findViewById(R.id.item_detail_delete).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the deletion", () -> item("Croissant") == null, 10000);
        assertNull(boItem("Croissant"));
    }

    @Test
    public void scannedBarcodeOpensTheItemOrFetchesItFromTheBackoffice() {
        // A barcode that the till already knows opens the detail directly, with no dialog.
        scan("8590001000042");
        assertEquals("Minerální voda 0,5 l", text(detail(), R.id.item_dialog___name));

        // The copy of Espresso gets its own id 150, name and ean_code, so it exists only on the
        // backoffice until it is scanned.
        JsonObject ginger = boItem("Espresso").deepCopy();
        ginger.addProperty("id", 150);
        ginger.addProperty("name", "Zázvorová limonáda");
        ginger.addProperty("ean_code", "8590001000059");
        bo("items").add(ginger);
        scan("8590001000059");
        MaterialDialog found = dialog();
        TextView message = (TextView) found.findViewById(R.id.barcode_not_found___msg);
        waitFor("the backoffice's answer", () -> main.getString(R.string.BarcodeIsLoaded).equals(message.getText().toString()), 10000);
        // The fetched item is stored locally under the backoffice's id 150 before the dialog is
        // even accepted.
        assertEquals(150, item("Zázvorová limonáda").getCloud_id());
        found.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("its detail", () -> "Zázvorová limonáda".equals(text(detail(), R.id.item_dialog___name)), 5000);
    }

    @Test
    public void unknownBarcodeOffersANewItemWithThatCode() {
        // Scanning an unknown barcode ends in the BarcodeNotFound message. Accepting it opens an
        // empty detail with only the scanned code filled in.
        scan("8599999999994");
        MaterialDialog notFound = dialog();
        TextView message = (TextView) notFound.findViewById(R.id.barcode_not_found___msg);
        waitFor("the backoffice's answer", () -> main.getString(R.string.BarcodeNotFound).equals(message.getText().toString()), 10000);
        notFound.getActionButton(DialogAction.POSITIVE).performClick();
        ItemDetailFragment screen = detail();
        assertEquals("8599999999994", text(screen, R.id.item_dialog___barcode));
        assertEquals("", text(screen, R.id.item_dialog___name));
    }
}
