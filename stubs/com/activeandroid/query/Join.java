// A stand-in for the ActiveAndroid ORM, written from this project's callers: one JOIN of a query,
// e.g. .join(Items.class).as("i").on("b.item = i.id").
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

public final class Join<T extends Model> {
    private final From<T> mFrom;
    private final Class<? extends Model> mType;
    private final String mKind;
    private String mAlias;
    private String mOn;

    Join(From<T> from, Class<? extends Model> table, String kind) {
        mFrom = from;
        mType = table;
        mKind = kind;
    }

    public Join<T> as(String alias) {
        mAlias = alias;
        return this;
    }

    public From<T> on(String on) {
        mOn = on;
        return mFrom;
    }

    String toSql() {
        return " " + mKind + " \"" + Cache.getTableInfo(mType).getTableName() + "\""
                + (mAlias != null ? " AS " + mAlias : "") + (mOn != null ? " ON " + mOn : "");
    }
}
