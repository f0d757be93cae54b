// A stand-in for the ActiveAndroid ORM, written from this project's callers: starts a DELETE,
// e.g. new Delete().from(Orders.class).where("status = ?", 2).execute().
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table, this);
    }
}
