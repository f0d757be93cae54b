// A stand-in for the ActiveAndroid ORM, written from this project's callers: the SET and WHERE
// parts of an UPDATE and its execution.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Set {
    private final Class<? extends Model> mType;
    private final String mSet;
    private final List<Object> mArguments = new ArrayList<>();
    private final List<String> mWhere = new ArrayList<>();

    Set(Class<? extends Model> type, String set, Object[] args) {
        mType = type;
        mSet = set;
        mArguments.addAll(Arrays.asList(args));
    }

    /**
     * Several where calls are joined with AND.
     */
    public Set where(String where, Object... args) {
        mWhere.add(where);
        mArguments.addAll(Arrays.asList(args));
        return this;
    }

    private String toSql() {
        String sql = "UPDATE \"" + Cache.getTableInfo(mType).getTableName() + "\" SET " + mSet;
        return mWhere.isEmpty() ? sql : sql + " WHERE (" + String.join(") AND (", mWhere) + ")";
    }

    /**
     * Instances read before of this model are dropped, so the next read shows the new values.
     */
    public void execute() {
        SQLiteUtils.execSql(toSql(), mArguments.toArray());
        Cache.removeEntities(mType);
    }
}
