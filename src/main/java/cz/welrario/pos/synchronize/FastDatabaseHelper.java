/*
 * Opens the app's SQLite database with write-ahead logging requested twice: once while the
 * connection is configured, and again each time it is opened. It then logs the journal mode that
 * SQLite reports. onCreate and onUpgrade are empty, so this helper never creates or migrates any
 * schema.
 */
package cz.welrario.pos.synchronize;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * Vlastní DB Helper s podporou WAL.
 */
public class FastDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "smablesystemspos.db";
    private static final int DB_VERSION = 1;

    public FastDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    
        // Runs before onCreate, onUpgrade and onOpen, so WAL is requested before any other
        // statement touches the connection.
        db.enableWriteAheadLogging();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        try {
            // 1. Zapnutí WAL přes API
            db.enableWriteAheadLogging();
            Log.d("WAL", "WAL mode enabled via enableWriteAheadLogging()");
        } catch (Exception e) {
            // 2. Pokud by API selhalo, 
            // zkusíme ho vynutit pragmatem
            SentryLogcatAdapter.w("WAL", "Fallback to PRAGMA journal_mode=WAL");
            db.execSQL("PRAGMA journal_mode=WAL;");
        }
    
        // --- DEBUG VERIFIKACE ---
        Cursor cursor = db.rawQuery("PRAGMA journal_mode", null);
        if (cursor.moveToFirst()) {
            String mode = cursor.getString(0);
            Log.d("WAL_MODE", "Current journal mode: " + mode);
        }
        // The cursor is closed after the check, whether or not a row came back.
        cursor.close();
    }
}
