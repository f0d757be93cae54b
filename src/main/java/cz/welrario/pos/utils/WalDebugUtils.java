package cz.welrario.pos.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

public class WalDebugUtils {

    public static void logWalStatus(Context context, SQLiteDatabase db, String dbName) {

        /* --- journal_mode === */
        try (Cursor cursor = db.rawQuery("PRAGMA journal_mode", null)) {
            if (cursor.moveToFirst()) {
                String journalMode = cursor.getString(0);
                Log.d("WAL_DEBUG", "journal_mode: " + journalMode);
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e("WAL_DEBUG", "Failed to read journal_mode", e);
        }

        /* --- WAL + SHM files === */
        try {
            // getDatabasePath only resolves the name inside the app's database directory; it does
            // not check that the file exists.
            File dbFile = context.getDatabasePath(dbName);
            // In WAL mode SQLite keeps these two files next to the database; they can be missing
            // after the database is checkpointed and closed, even when WAL is enabled.
            File wal = new File(dbFile.getAbsolutePath() + "-wal");
            File shm = new File(dbFile.getAbsolutePath() + "-shm");

            Log.d("WAL_DEBUG", "Database path: " + dbFile.getAbsolutePath());
            Log.d("WAL_DEBUG", "WAL file exists: " + wal.exists());
            Log.d("WAL_DEBUG", "SHM file exists: " + shm.exists());

        } catch (Exception e) {
            SentryLogcatAdapter.e("WAL_DEBUG", "Failed to check WAL/SHM files", e);
        }
    }

    public static void logJournalMode(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA journal_mode", null);
            if (cursor.moveToFirst()) {
                String mode = cursor.getString(0);
                Log.d("WAL_MODE", "Current journal mode: " + mode);
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e("WAL_MODE", "Failed to check journal mode", e);
        } finally {
            // The cursor is closed in finally, the same cleanup that try-with-resources does in
            // logWalStatus.
            if (cursor != null) cursor.close();
        }
    }
}
