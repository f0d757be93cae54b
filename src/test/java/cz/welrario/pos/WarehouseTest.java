/*
 * Tests stock documents end to end. Each test syncs a registered device, logs in with an open
 * shift, picks a drawer entry, taps items onto the document and confirms it. confirm waits until
 * the test backoffice's channel holds one more deposits entry and returns that entry. The checks
 * then compare the document's type and kind, and the stock stored here, with the quantity in the
 * channel.
 */
package cz.welrario.pos;


import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.Items;

import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stock documents from the drawer's warehouse entries: for items (WarehouseFragment) and, when the
 * backoffice keeps raw materials, for elements (WarehouseOverviewFragment). Each ends on the
 * backoffice stand-in as a POST /warehouse/work.
 */
@RunWith(RobolectricTestRunner.class)
public class WarehouseTest {
    private MainBackofficeActivity main;

    @Before
    public void start() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        Robolectric.setupContentProvider(PicassoProvider.class, "cz.welrario.pos.com.squareup.picasso");
        startBackoffice();
    }

    @After
    public void stop() {
        stopBackoffice();
    }

    /** Syncs, logs Jana in with an open shift and picks the drawer entry. */
    private void open(int entry) throws Exception {
        registerDevice();
        main = syncAndOpenMain();
        logInWithShift(main);
        MainBackofficeActivity.getResult().setSelection(entry, true);
        // Idling the main looper runs the work that the selection posted, so the entry's screen is
        // in place before the first tap.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Confirms the document and gives the stand-in's copy of it. */
    private JsonObject confirm() {
        // This counts the documents before the click, 0 when deposits doesn't exist yet. Waiting
        // for the array to grow past that count, rather than for the key to appear, makes a second
        // document in the same test wait for its own entry.
        JsonArray documents = channel().has("deposits") ? channel().getAsJsonArray("deposits") : null;
        int before = documents == null ? 0 : documents.size();
        main.findViewById(R.id.gotopay).performClick();
        waitFor("the document on the backoffice", () -> channel().has("deposits") && channel().getAsJsonArray("deposits").size() > before, 10000);
        JsonArray all = channel().getAsJsonArray("deposits");
        // The newest document is taken as the last element of deposits.
        return all.get(all.size() - 1).getAsJsonObject();
    }

    private static double stock(String item) {
        // The item is matched on its exact stored name, which can differ from the button text: the
        // tests tap Voda but read Minerální voda 0,5 l.
        return new Select().from(Items.class).where("name = ?", item).<Items>executeSingle().getQuantity();
    }

    private double boStock(String list, long id) {
        // Looks the row up by id in the channel's items or elements list and reads its quantity;
        // an id that isn't there fails the test.
        for (com.google.gson.JsonElement e : channel().getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject().get("quantity").getAsDouble();
        }
        throw new AssertionError("no " + id);
    }

    @Test
    public void itemStockingRaisesTheStockHereAndOnTheBackoffice() throws Exception {
        open(32);
        tap(main, "Ostatní", "Croissant", false);
        // Two taps put two Croissants on the document, and both the stock here and item 103 in the
        // channel must reach 42.
        tap(main, "Ostatní", "Croissant", false);
        JsonObject document = confirm();
        assertEquals(11, document.get("type").getAsInt());
        assertEquals("items", document.get("kind").getAsString());
        assertEquals(42, stock("Croissant"), 0);
        assertEquals(42, boStock("items", 103), 0);
    }

    @Test
    public void itemInventoryIsReportedAndWriteOffLowersTheStock() throws Exception {
        open(33);
        tap(main, "Ostatní", "Voda", false);
        JsonObject inventory = confirm();
        assertEquals(12, inventory.get("type").getAsInt());
        // An inventory of one Voda leaves the stock at 100; the write-off that follows, with one
        // tap, takes it to 99 here and for item 104 in the channel.
        assertEquals(100, stock("Minerální voda 0,5 l"), 0);

        MainBackofficeActivity.getResult().setSelection(15, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(main, "Ostatní", "Voda", false);
        JsonObject writeOff = confirm();
        assertEquals(15, writeOff.get("type").getAsInt());
        assertEquals(99, stock("Minerální voda 0,5 l"), 0);
        assertEquals(99, boStock("items", 104), 0);
    }

    @Test
    public void rawMaterialStockingRaisesAndWriteOffLowersTheQuantityHereAndOnTheBackoffice() throws Exception {
        JsonArray elements = new JsonArray();
        elements.add(JsonParser.parseString("{\"id\":1101,\"name\":\"Kávová zrna\",\"quantity\":10,\"cost\":400,\"size\":1,"
                + "\"sell_in_empty_warehouse\":1,\"unit_name\":\"kilogram\",\"unit_id\":1,\"unit_shortcut\":\"kg\",\"element_category_id\":null}"));
        // The element is added to the channel before open, so the sync brings it in with a
        // starting quantity of 10.
        channel().add("elements", elements);
        open(13);
        tap(main, null, "Kávová zrna", false);
        // The dialog's btnThree and then its button stock this element, taking the quantity from
        // 10 to 13.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnThree).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        JsonObject stocking = confirm();
        assertEquals(13, stocking.get("type").getAsInt());
        assertEquals("elements", stocking.get("kind").getAsString());
        // The channel's elements array holds only this element, so a plain executeSingle reads it.
        assertEquals(13, new Select().from(Element.class).<Element>executeSingle().getQuantity(), 0);
        assertEquals(13, boStock("elements", 1101), 0);

        MainBackofficeActivity.getResult().setSelection(31, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(main, null, "Kávová zrna", false);
        // On this second document, btnTwo and then button take the quantity from 13 to 11.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnTwo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        assertEquals(Base.STATUS_WAREHOUSE_DEPRECATION, confirm().get("type").getAsInt());
        assertEquals(11, new Select().from(Element.class).<Element>executeSingle().getQuantity(), 0);
        assertEquals(11, boStock("elements", 1101), 0);
    }
}
