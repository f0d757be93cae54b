// A stand-in for the ActiveAndroid ORM, written from this project's callers: starts a query that
// reads rows as models, e.g. new Select().from(Items.class).where("barcode = ?", code).executeSingle().
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    private final String[] mColumns;

    /**
     * No columns selects every column of the from table; new Select("b.*") names them.
     */
    public Select(String... columns) {
        mColumns = columns;
    }

    public <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table, this);
    }

    String[] getColumns() {
        return mColumns;
    }
}
