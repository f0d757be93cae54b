// A stand-in for the ActiveAndroid ORM, written from this project's callers: holds the open
// database, the table info of each model class, and one model instance per row read, so that
// two reads of a row give the same object.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.util.SQLiteUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public final class Cache {
    private static Context sContext;
    private static DatabaseHelper sDatabaseHelper;
    private static final Map<Class<?>, TableInfo> sTableInfos = new HashMap<>();
    /**
     * Weak references, so an unused row instance can be collected and a later read builds a new
     * one, unlike ActiveAndroid, whose cache is an LruCache holding strong references up to its
     * cache size.
     */
    private static final Map<Class<?>, Map<Long, WeakReference<Model>>> sEntities = new HashMap<>();

    private Cache() {
    }

    /**
     * The database opens once per application; a new application (as in each test) opens anew.
     */
    static synchronized void initialize(Configuration configuration) {
        // Runs again for a new context and creates missing tables on every call, unlike
        // ActiveAndroid, which ignores a second initialize and creates its tables in the helper's
        // onCreate.
        if (sDatabaseHelper == null || sContext != configuration.getContext()) {
            sContext = configuration.getContext();
            sDatabaseHelper = new DatabaseHelper(configuration);
            sEntities.clear();
        }
        SQLiteDatabase db = sDatabaseHelper.getWritableDatabase();
        for (Class<? extends Model> type : configuration.getModelClasses()) {
            TableInfo info = getTableInfo(type);
            db.execSQL(SQLiteUtils.createTableDefinition(info));
            for (Field field : info.getFields()) {
                if (field.getAnnotation(Column.class).index()) {
                    String column = info.getColumnName(field);
                    db.execSQL("CREATE INDEX IF NOT EXISTS \"index_" + info.getTableName() + "_" + column
                            + "\" ON \"" + info.getTableName() + "\" (\"" + column + "\")");
                }
            }
        }
    }

    /**
     * Throws IllegalStateException before ActiveAndroid.initialize has run.
     */
    public static synchronized SQLiteDatabase openDatabase() {
        if (sDatabaseHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize has not run");
        }
        return sDatabaseHelper.getWritableDatabase();
    }

    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = sTableInfos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            sTableInfos.put(type, info);
        }
        return info;
    }

    public static synchronized <T extends Model> T getEntity(Class<T> type, long id) {
        Map<Long, WeakReference<Model>> entities = sEntities.get(type);
        WeakReference<Model> entity = entities != null ? entities.get(id) : null;
        return entity != null ? type.cast(entity.get()) : null;
    }

    public static synchronized void addEntity(Model entity) {
        Map<Long, WeakReference<Model>> entities = sEntities.get(entity.getClass());
        if (entities == null) {
            entities = new HashMap<>();
            sEntities.put(entity.getClass(), entities);
        }
        entities.put(entity.getId(), new WeakReference<>(entity));
    }

    public static synchronized void removeEntity(Model entity) {
        Map<Long, WeakReference<Model>> entities = sEntities.get(entity.getClass());
        if (entities != null) {
            entities.remove(entity.getId());
        }
    }

    /**
     * Drops the instances of one model class, after a statement changed its rows behind them.
     */
    public static synchronized void removeEntities(Class<?> type) {
        sEntities.remove(type);
    }

    public static synchronized void clear() {
        sEntities.clear();
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Configuration configuration) {
            super(configuration.getContext(), configuration.getDatabaseName(), null, configuration.getDatabaseVersion());
        }

        /**
         * Foreign keys are enforced, so the onDelete and onUpdate actions of the columns apply.
         */
        @Override
        public void onConfigure(SQLiteDatabase db) {
            db.setForeignKeyConstraintsEnabled(true);
        }

        /**
         * Tables are made in initialize, for every registered model that lacks one.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
