// A stand-in for the ActiveAndroid ORM, written from this project's callers: the base class of
// every persisted model. Each instance is one row of its model's table, keyed by getId().
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.List;

public abstract class Model {
    private Long mId = null;

    /**
     * Null until the row is saved.
     */
    public Long getId() {
        return mId;
    }

    /**
     * Code that handles any model by this type reads a name. Models with a name column return it.
     */
    public String getName() {
        return null;
    }

    /**
     * Code that handles any model by this type asks whether it is sold by weight. Models that can
     * be weighed say so.
     */
    public boolean isWeigh() {
        return false;
    }

    /**
     * Inserts the row, or updates it once it has an id. A referenced model is stored as its id,
     * or NULL while it has none. Constraint failures throw SQLiteException.
     */
    public Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : info.getFields()) {
                Object value = field.get(this);
                String column = info.getColumnName(field);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Model) {
                    values.put(column, ((Model) value).getId());
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof String) {
                    values.put(column, (String) value);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(column, ((Number) value).doubleValue());
                } else {
                    // Any other value, such as an enum or a byte array, must be a Number here or
                    // save throws ClassCastException, unlike ActiveAndroid, which stores enums by
                    // name and byte arrays as blobs.
                    values.put(column, ((Number) value).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        SQLiteDatabase db = Cache.openDatabase();
        String table = "\"" + info.getTableName() + "\"";
        // A row that is gone, for example after its table was made anew, is inserted again
        // under the same id.
        if (mId == null || db.update(table, values, "\"" + info.getIdName() + "\"=?", new String[]{mId.toString()}) == 0) {
            if (mId != null) {
                values.put(info.getIdName(), mId);
            }
            // Unlike ActiveAndroid, whose plain insert gives -1 as the id when the insert fails.
            mId = db.insertOrThrow(table, null, values);
        }
        Cache.addEntity(this);
        return mId;
    }

    /**
     * Deletes the row; the database applies the onDelete actions of the rows that refer to it.
     */
    public void delete() {
        if (mId == null) {
            return;
        }
        TableInfo info = Cache.getTableInfo(getClass());
        Cache.openDatabase().delete("\"" + info.getTableName() + "\"", "\"" + info.getIdName() + "\"=?",
                new String[]{mId.toString()});
        Cache.removeEntity(this);
    }

    /**
     * Null when no row has that id.
     */
    public static <T extends Model> T load(Class<T> type, long id) {
        T entity = Cache.getEntity(type, id);
        if (entity != null) {
            return entity;
        }
        return new Select().from(type).where("\"" + Cache.getTableInfo(type).getIdName() + "\"=?", id).executeSingle();
    }

    /**
     * Fills this instance from the current row. Columns the row lacks keep the field's value, and
     * so does a NULL for a primitive field. A referenced model is loaded by its id, or is null
     * when its row is gone.
     */
    public final void loadFromCursor(Cursor cursor) {
        TableInfo info = Cache.getTableInfo(getClass());
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(info.getIdName()));
        // Registered before the columns are read, so a row that refers back to this one finds it.
        Cache.addEntity(this);
        try {
            for (Field field : info.getFields()) {
                int index = cursor.getColumnIndex(info.getColumnName(field));
                Class<?> type = field.getType();
                if (index < 0 || (cursor.isNull(index) && type.isPrimitive())) {
                    continue;
                }
                Object value = null;
                if (cursor.isNull(index)) {
                    value = null;
                } else if (type == String.class) {
                    value = cursor.getString(index);
                } else if (type == int.class || type == Integer.class) {
                    value = cursor.getInt(index);
                } else if (type == long.class || type == Long.class) {
                    value = cursor.getLong(index);
                } else if (type == double.class || type == Double.class) {
                    value = cursor.getDouble(index);
                } else if (type == float.class || type == Float.class) {
                    value = cursor.getFloat(index);
                } else if (type == boolean.class || type == Boolean.class) {
                    value = cursor.getInt(index) != 0;
                } else if (Model.class.isAssignableFrom(type)) {
                    value = load(type.asSubclass(Model.class), cursor.getLong(index));
                }
                field.set(this, value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
