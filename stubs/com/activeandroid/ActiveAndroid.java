// A stand-in for the ActiveAndroid ORM, written from this project's callers: opens the database
// and runs transactions on it.
package com.activeandroid;

import android.content.Context;
import android.util.Log;

public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    /**
     * Opens the database named by the manifest meta-data. Tables come from the models that a
     * Configuration registers, for this app the one built by its content provider, which Android
     * starts before the application's onCreate.
     */
    public static void initialize(Context context) {
        // Registers no model classes, so this call creates no tables, unlike ActiveAndroid, which
        // finds the models from the AA_MODELS meta-data or by scanning the app's classes.
        initialize(new Configuration.Builder(context).create());
    }

    /**
     * May run more than once: the first call opens the database, every call creates the missing
     * tables of the models it registers.
     */
    public static void initialize(Configuration configuration) {
        Cache.initialize(configuration);
    }

    /**
     * Forgets the model instances kept for the rows read so far; later reads build new ones.
     */
    public static void clearCache() {
        Cache.clear();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }

    /**
     * Commits what the task wrote, or rolls it all back when it throws; the exception goes on to
     * the caller. The name labels the transaction in the log.
     */
    public static void runInTransaction(String name, Runnable task) {
        beginTransaction();
        try {
            task.run();
            setTransactionSuccessful();
        } catch (RuntimeException e) {
            Log.e("ActiveAndroid", name + " rolled back", e);
            throw e;
        } finally {
            endTransaction();
        }
    }
}
