/*
 * Checks that the paged sync, run through the main screen's partial sync, leaves the same items,
 * customers and buttons as the full sync. rows flattens the three tables into strings in a fixed
 * order. One test compares the database after a full sync with the database after a paged sync
 * that starts from empty tables, and again after a paged sync over rows already stored. The other
 * checks that a refused token stores nothing.
 */
package cz.welrario.pos;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cz.welrario.pos.content.DatabaseContentProvider;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Items;

import static cz.welrario.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The paged sync (synchronize.*) that the main screen's partial sync runs through SyncActivity. */
@RunWith(RobolectricTestRunner.class)
public class PagedSyncTest {
    /**
     * The three tables are brought to six shared columns and ordered by the first one, the cloud
     * ids. Tax and item links are read as cloud ids, because local ids change once the rows are
     * deleted and downloaded again.
     */
    private static final String ROWS = "SELECT i.cloud_id, i.name, i.price, i.barcode, i.category_name, t.cloudId FROM Items i LEFT JOIN Taxes t ON t.id = i.tax "
            + "UNION ALL SELECT c.customerId, c.fullname, c.credit, c.barcode, c.email, NULL FROM Customers c "
            + "UNION ALL SELECT b.cloud_id, b.name, b.ordinal_number, NULL, NULL, i.cloud_id FROM Buttons b LEFT JOIN Items i ON i.id = b.item ORDER BY 1";

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, "cz.welrario.pos");
        startBackoffice();
        registerDevice();
    }

    @After
    public void tearDown() {
        stopBackoffice();
    }

    /**
     * The columns of each row are joined with '|'. A NULL column is appended by StringBuilder as
     * "null", so NULLs are compared too.
     */
    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = Cache.openDatabase().rawQuery(ROWS, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) row.append(c.getString(i)).append('|');
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void pagedSyncFillsTheDatabaseLikeTheFullSync() {
        // More customers than one page holds.
        JsonArray customers = channel().getAsJsonArray("customers");
        // 60 copies with ids 1000 to 1059, plus the original customer, make 61 customers, which
        // the comment above says is more than one page.
        for (int i = 0; i < 60; i++) {
            JsonObject c = customers.get(0).getAsJsonObject().deepCopy();
            c.addProperty("id", 1000 + i);
            c.addProperty("invoice_name", "Host " + i);
            customers.add(c);
        }
        syncAndOpenMain();
        List<String> full = rows();
        // 4 items, 61 customers and 4 buttons.
        assertEquals(4 + 61 + 4, full.size());
        // The three tables are emptied, so the partial sync has to fill them again from nothing.
        new Delete().from(Buttons.class).execute();
        new Delete().from(Items.class).execute();
        new Delete().from(Customers.class).execute();

        shadowOf(partialSync()).getNextStartedActivity();
        assertEquals(full, rows());
        // Again over the stored rows: each is updated, none added.
        partialSync();
        // The second paged sync runs over the rows already stored and must leave the list
        // unchanged.
        assertEquals(full, rows());
    }

    @Test
    public void refusedTokenStopsThePagedSyncAndFailsAWaitingCommand() {
        // An unknown token, together with a waiting command id and a register id.
        prefs().edit().putString("pref_auth_token", "unknown").putString("rdm_pending_sync_command_id", "c-9")
                .putString("pref_register_cloud_id", "1").commit();
        partialSync();
        // The refused sync stores no items, no pref_last_sync, and drops the waiting command id.
        assertEquals(0, new com.activeandroid.query.Select().from(Items.class).count());
        assertFalse(prefs().contains("pref_last_sync"));
        assertFalse(prefs().contains("rdm_pending_sync_command_id"));
    }
}
