// A stand-in for the ActiveAndroid ORM, written from this project's callers: runs SQL on the
// database, builds a model's CREATE TABLE statement and turns query rows into model instances.
package com.activeandroid.util;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class SQLiteUtils {
    private SQLiteUtils() {
    }

    /**
     * Runs a statement such as DROP or CREATE TABLE. Model instances read before it are dropped,
     * as their rows may be gone.
     */
    public static void execSql(String sql) {
        Cache.openDatabase().execSQL(sql);
        Cache.clear();
    }

    public static void execSql(String sql, Object[] args) {
        Cache.openDatabase().execSQL(sql, toSqlArguments(args));
    }

    /**
     * CREATE TABLE IF NOT EXISTS, so a table that is there already is kept. Example:
     * CREATE TABLE IF NOT EXISTS "Buttons" ("Id" INTEGER PRIMARY KEY AUTOINCREMENT, "name" TEXT,
     * ..., "item" INTEGER REFERENCES "Items"("Id") ON DELETE CASCADE ON UPDATE CASCADE, ...)
     */
    public static String createTableDefinition(TableInfo info) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(info.getTableName())
                .append("\" (\"").append(info.getIdName()).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : info.getFields()) {
            Column column = field.getAnnotation(Column.class);
            Class<?> type = field.getType();
            sql.append(", \"").append(column.name()).append("\" ").append(sqlType(type));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
            if (Model.class.isAssignableFrom(type)) {
                TableInfo foreign = Cache.getTableInfo(type.asSubclass(Model.class));
                sql.append(" REFERENCES \"").append(foreign.getTableName()).append("\"(\"")
                        .append(foreign.getIdName()).append("\") ON DELETE ")
                        .append(column.onDelete().name().replace('_', ' '))
                        .append(" ON UPDATE ").append(column.onUpdate().name().replace('_', ' '));
            }
        }
        return sql.append(")").toString();
    }

    private static String sqlType(Class<?> type) {
        // ActiveAndroid also maps byte, short, char, their boxed types and byte[]; here any type
        // not listed below throws.
        if (type == String.class) {
            return "TEXT";
        } else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        } else if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("No column type for " + type);
    }

    /**
     * The rows of a query on the table of the given model, one instance per row. A row read
     * before gives back the instance made then.
     */
    public static <T extends Model> List<T> rawQuery(Class<T> type, String sql, Object[] args) {
        List<T> entities = new ArrayList<>();
        Cursor cursor = rawQuery(sql, args);
        try {
            int idIndex = cursor.getColumnIndexOrThrow(Cache.getTableInfo(type).getIdName());
            while (cursor.moveToNext()) {
                T entity = Cache.getEntity(type, cursor.getLong(idIndex));
                // ActiveAndroid reloads a cached instance from the row as well; here an instance
                // found in Cache keeps the values it had, which is why Set.execute calls
                // Cache.removeEntities.
                if (entity == null) {
                    entity = type.getDeclaredConstructor().newInstance();
                    entity.loadFromCursor(cursor);
                }
                entities.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + type.getName(), e);
        } finally {
            cursor.close();
        }
        return entities;
    }

    /**
     * Arguments keep their types: numbers bind as numbers, true and false as 1 and 0, a model as
     * its id, null as NULL.
     */
    public static Cursor rawQuery(String sql, Object[] args) {
        // ActiveAndroid's rawQuery takes a String[] and binds every argument as text; this stub
        // binds the converted objects with their own types.
        final Object[] arguments = toSqlArguments(args);
        return Cache.openDatabase().rawQueryWithFactory((db, driver, editTable, query) -> {
            for (int i = 0; i < arguments.length; i++) {
                DatabaseUtils.bindObjectToProgram(query, i + 1, arguments[i]);
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    private static Object[] toSqlArguments(Object[] args) {
        Object[] arguments = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Boolean) {
                arg = (Boolean) arg ? 1L : 0L;
            } else if (arg instanceof Model) {
                arg = ((Model) arg).getId();
            }
            arguments[i] = arg;
        }
        return arguments;
    }
}
