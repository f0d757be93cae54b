// A stand-in for the ActiveAndroid ORM, written from this project's callers: the FROM, JOIN,
// WHERE, GROUP BY, ORDER BY, LIMIT and OFFSET parts of a Select or Delete, and their execution.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class From<T extends Model> {
    private final Class<T> mType;
    private final Object mQueryBase;
    private String mAlias;
    private final List<Join<T>> mJoins = new ArrayList<>();
    private final List<String> mWhere = new ArrayList<>();
    private final List<Object> mArguments = new ArrayList<>();
    private String mGroupBy;
    private String mOrderBy;
    private String mLimit;
    private String mOffset;

    From(Class<T> table, Object queryBase) {
        mType = table;
        mQueryBase = queryBase;
    }

    public From<T> as(String alias) {
        mAlias = alias;
        return this;
    }

    public Join<T> join(Class<? extends Model> table) {
        return addJoin(table, "JOIN");
    }

    public Join<T> leftJoin(Class<? extends Model> table) {
        return addJoin(table, "LEFT JOIN");
    }

    private Join<T> addJoin(Class<? extends Model> table, String kind) {
        Join<T> join = new Join<>(this, table, kind);
        mJoins.add(join);
        return join;
    }

    /**
     * Several where calls are joined with AND; each ? takes the next argument.
     */
    public From<T> where(String where, Object... args) {
        mWhere.add(where);
        mArguments.addAll(Arrays.asList(args));
        return this;
    }

    /**
     * Keeps rows whose ascii column (the name without accents) contains every given word, in any
     * case. Empty words are skipped.
     */
    public From<T> search(String... words) {
        for (String word : words) {
            if (!word.isEmpty()) {
                where(qualifier() + ".\"ascii\" LIKE ?", "%" + word + "%");
            }
        }
        return this;
    }

    public From<T> groupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    public From<T> orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From<T> limit(int limit) {
        return limit(String.valueOf(limit));
    }

    public From<T> limit(String limit) {
        mLimit = limit;
        return this;
    }

    public From<T> offset(int offset) {
        mOffset = String.valueOf(offset);
        return this;
    }

    private String qualifier() {
        return mAlias != null ? mAlias : "\"" + Cache.getTableInfo(mType).getTableName() + "\"";
    }

    private String toSql() {
        StringBuilder sql = new StringBuilder();
        if (mQueryBase instanceof Delete) {
            sql.append("DELETE FROM \"").append(Cache.getTableInfo(mType).getTableName()).append("\"");
        } else {
            String[] columns = ((Select) mQueryBase).getColumns();
            // With no columns this reads only the from table's columns, as alias.* or "table".*,
            // while ActiveAndroid's Select writes *, which in a join also brings in the joined
            // tables' columns.
            sql.append("SELECT ").append(columns.length > 0 ? String.join(", ", columns) : qualifier() + ".*")
                    .append(" FROM \"").append(Cache.getTableInfo(mType).getTableName()).append("\"");
            if (mAlias != null) {
                sql.append(" AS ").append(mAlias);
            }
            for (Join<T> join : mJoins) {
                sql.append(join.toSql());
            }
        }
        if (!mWhere.isEmpty()) {
            sql.append(" WHERE (").append(String.join(") AND (", mWhere)).append(")");
        }
        if (mGroupBy != null) {
            sql.append(" GROUP BY ").append(mGroupBy);
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (mLimit != null || mOffset != null) {
            sql.append(" LIMIT ").append(mLimit != null ? mLimit : "-1");
        }
        if (mOffset != null) {
            sql.append(" OFFSET ").append(mOffset);
        }
        return sql.toString();
    }

    /**
     * The rows of a Select; a Delete deletes them and gives null.
     */
    public List<T> execute() {
        if (mQueryBase instanceof Delete) {
            SQLiteUtils.execSql(toSql(), mArguments.toArray());
            return null;
        }
        return SQLiteUtils.rawQuery(mType, toSql(), mArguments.toArray());
    }

    /**
     * The first row, or null when there is none.
     */
    public T executeSingle() {
        limit(1);
        List<T> entities = execute();
        return entities == null || entities.isEmpty() ? null : entities.get(0);
    }

    public int count() {
        return (int) queryLong("SELECT COUNT(*) FROM (" + toSql() + ")");
    }

    public boolean exists() {
        return queryLong("SELECT EXISTS (" + toSql() + ")") != 0;
    }

    private long queryLong(String sql) {
        Cursor cursor = SQLiteUtils.rawQuery(sql, mArguments.toArray());
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
