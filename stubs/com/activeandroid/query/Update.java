// A stand-in for the ActiveAndroid ORM, written from this project's callers: starts an UPDATE,
// e.g. new Update(Items.class).set("active = ?", 0).where("synced = ?", 0).execute().
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {
    private final Class<? extends Model> mType;

    public Update(Class<? extends Model> table) {
        mType = table;
    }

    public Set set(String set, Object... args) {
        return new Set(mType, set, args);
    }
}
