/*
 * Checks that tapping a master item or an item with a modifier group opens a choice dialog before
 * anything reaches the order. start edits the test backoffice's channel in place: it adds master
 * tea 105 with variants 106 and 107, a button for 105, and a required milk group on item 102,
 * which the tests tap as Cappuccino. Only after those edits does it register and sync, so the sync
 * carries them. Each test taps a button, answers the dialogs through choose and reads the order
 * lines through line.
 */
package cz.welrario.pos;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.ModifierItemOrder;

import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * An item with variants (the backoffice's parent_id) and one with a modifier group, both brought
 * by the main screen's partial sync, put on an order at the cash desk: the variant dialog and the
 * modifier dialogs open and the choice reaches the order.
 */
@RunWith(RobolectricTestRunner.class)
public class VariantsTest {
    private MainBackofficeActivity main;

    @Before
    public void start() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        Robolectric.setupContentProvider(PicassoProvider.class, "cz.welrario.pos.com.squareup.picasso");
        startBackoffice();
        JsonObject channel = channel();
        JsonArray items = channel.getAsJsonArray("items");
        String[][] teas = {{"105", "Čaj", "50", null}, {"106", "Čaj zelený", "55", "105"}, {"107", "Čaj černý", "50", "105"}};
        for (String[] tea : teas) {
            // deepCopy gives each tea the first item's other fields; editing items.get(0) itself
            // would turn the first item into the last tea and add that one object three times.
            JsonObject item = items.get(0).getAsJsonObject().deepCopy();
            item.addProperty("id", Long.parseLong(tea[0]));
            item.addProperty("name", tea[1]);
            item.addProperty("price", Double.parseDouble(tea[2]));
            // The EAN is built from the id's last two digits: 106 gives 85900010001 + 06 =
            // 8590001000106, thirteen digits.
            item.addProperty("ean_code", "85900010001" + tea[0].substring(1));
            // 105 gets JSON null, so it has no parent, while 106 and 107 point at 105 as their
            // master.
            item.addProperty("parent_id", tea[3] == null ? null : Long.parseLong(tea[3]));
            items.add(item);
        }
        // This is a copy of buttons[3] with id 305 for item 105; the first test looks it up as Čaj
        // under Ostatní.
        JsonObject button = channel.getAsJsonArray("buttons").get(3).getAsJsonObject().deepCopy();
        button.addProperty("id", 305);
        button.addProperty("item_id", 105);
        button.addProperty("final_name", "Čaj");
        channel.getAsJsonArray("buttons").add(button);
        // min_selection 1 makes a choice in this group required, and the last test relies on that
        // to keep the dialog open.
        channel.add("modifier_groups", JsonParser.parseString("[{\"id\":1201,\"name\":\"Mléko\",\"ordinal_number\":1,\"type\":\"single\","
                + "\"item_id\":102,\"min_selection\":1,\"max_selection\":1}]"));
        channel.add("modifiers", JsonParser.parseString("[{\"id\":1301,\"name\":\"Kravské\",\"ordinal_number\":1,\"base\":1,\"extra_price\":0,\"group_id\":1201},"
                + "{\"id\":1302,\"name\":\"Ovesné\",\"ordinal_number\":2,\"base\":0,\"extra_price\":10,\"group_id\":1201}]"));
        registerDevice();
        syncAndOpenMain();
        SyncActivity partial = partialSync();
        // main is built from the intent that the partial sync's activity started, not from the
        // result of syncAndOpenMain.
        main = Robolectric.buildActivity(MainBackofficeActivity.class, shadowOf(partial).getNextStartedActivity()).setup().get();
        cashDesk(main);
    }

    @After
    public void stop() {
        stopBackoffice();
    }

    /** Taps the row of a dialog's list whose name starts with the text. */
    private static void choose(MaterialDialog dialog, String name) {
        // Each row is built with getView(i, null, list), so it is found even if the list has not
        // laid it out; the click goes to the row's wrapper view.
        ListView list = (ListView) dialog.findViewById(R.id.dialog_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // This is a prefix match: Čaj would also match Čaj zelený, so callers pass the full
            // name.
            if (((TextView) row.findViewById(R.id.name)).getText().toString().startsWith(name)) {
                row.findViewById(R.id.wrapper).performClick();
                return;
            }
        }
        fail("no row " + name);
    }

    private ItemsInOrder line(String name) {
        // executeSingle gives null when the current order has no line with this name, and the last
        // test asserts exactly that.
        return new Select().from(ItemsInOrder.class).where("orders = ? AND name = ?", main.getOrder().getId(), name).executeSingle();
    }

    @Test
    public void masterItemAsksForTheVariantAndTheVariantIsSold() {
        tap(main, "Ostatní", "Čaj", false);
        // Nothing is written to the order until a variant is chosen.
        assertEquals(0, new Select().from(ItemsInOrder.class).count());
        choose(dialog(), "Čaj zelený");
        assertEquals(1, line("Čaj zelený").getAmount(), 0);
        // 55 is the price of Čaj zelený, not the master's 50, so the variant's price is the one
        // charged.
        assertEquals(55, main.getOrder().getCostTotal(), 0.001);
    }

    @Test
    public void modifierChosenInItsGroupIsKeptWithTheOrderLine() {
        tap(main, "Káva", "Cappuccino", false);
        MaterialDialog groups = dialog();
        // Choosing the group opens its modifier dialog; Ovesné is picked there, and then the group
        // dialog is confirmed.
        choose(groups, "Mléko");
        choose(dialog(), "Ovesné");
        groups.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(groups.isShowing());
        ModifierItemOrder chosen = new Select().from(ModifierItemOrder.class).where("item_order = ?", line("Cappuccino").getId()).executeSingle();
        assertEquals("Ovesné", chosen.getModifier().getName());
    }

    @Test
    public void requiredGroupKeepsTheDialogOpenAndBackDropsTheLine() {
        tap(main, "Káva", "Cappuccino", false);
        MaterialDialog groups = dialog();
        // With no modifier chosen, min_selection 1 is not met, so the positive button leaves the
        // dialog open; the neutral button then drops the line.
        groups.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(groups.isShowing());
        groups.getActionButton(DialogAction.NEUTRAL).performClick();
        assertNull(line("Cappuccino"));
    }
}
