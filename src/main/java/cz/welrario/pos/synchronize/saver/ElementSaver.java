/*
 * Writes Element rows into the local SQLite Element table through one INSERT OR REPLACE statement
 * that is compiled once and reused for every call. A caller wraps a batch of saveElement calls
 * between beginTransaction, setTransactionSuccessful and endTransaction, which all act on the same
 * database handle the statement was compiled against, so the whole batch commits together or is
 * rolled back.
 */
package cz.welrario.pos.synchronize.saver;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.Cache;

import cz.welrario.pos.elements.models.Element;

public class ElementSaver {

    private final SQLiteDatabase db;
    private final SQLiteStatement stmt;

    public ElementSaver() {
        this.db = Cache.openDatabase();
        // INSERT OR REPLACE means a row that clashes on a unique key is deleted and replaced, so
        // saving the same element again overwrites it instead of failing.
        this.stmt = db.compileStatement(
                "INSERT OR REPLACE INTO Element (" +
                        "cloud_id, name, ascii, barcode, quantity, cost, unit, unit_shortcut, unit_id, " +
                        "size, alert_under, supplier, element_category, sell_in_empty_warehouse, warehouse, item_code" +
                        ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        );
    }

    public void saveElement(Element el) {
        // Resets all sixteen parameters so no value from the previous element can carry over into
        // this row.
        stmt.clearBindings();

        // Parameter indexes 1 to 16 must follow the column order in the constructor's SQL; adding
        // a column means shifting every later index.
        stmt.bindLong(1, el.getCloudId());
        stmt.bindString(2, safe(el.getName()));
        stmt.bindString(3, safe(el.getAscii()));
        stmt.bindString(4, safe(el.getBarcode()));
        // A missing quantity is stored as 0 rather than NULL.
        stmt.bindDouble(5, el.getQuantity() != null ? el.getQuantity() : 0d);
        stmt.bindDouble(6, el.getCost());
        stmt.bindString(7, safe(el.getUnit()));
        stmt.bindString(8, safe(el.getUnitShortcut()));
        stmt.bindLong(9, el.getUnitId());
        stmt.bindDouble(10, el.getSize());
        stmt.bindDouble(11, el.getAlertUnder());
        stmt.bindString(12, safe(el.getSupplier()));

        // The category is stored only as its id, and as SQL NULL when either the category or its
        // id is missing.
        if (el.getElementCategory() != null && el.getElementCategory().getId() != null) {
            stmt.bindLong(13, el.getElementCategory().getId());
        } else {
            stmt.bindNull(13);
        }

        // The boolean is stored as the integer 1 or 0.
        stmt.bindLong(14, el.isSellInEmptyWarehouse() ? 1 : 0);
        stmt.bindString(15, safe(el.getWarehouse()));
        stmt.bindString(16, safe(el.getItemCode()));

        stmt.execute();
    }

    /**
     * Maps null to an empty string, because bindString rejects null; text columns therefore never
     * receive SQL NULL from this class.
     */
    private String safe(String val) {
        return val != null ? val : "";
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful () {
        db.setTransactionSuccessful();
    }

    /**
     * Commits if setTransactionSuccessful was called since beginTransaction, otherwise rolls back
     * every row saved in between.
     */
    public void endTransaction () {
        db.endTransaction();
    }
}
