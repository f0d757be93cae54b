// A stand-in for the ActiveAndroid ORM, written from this project's callers: a content provider
// that opens the database with the app's Configuration when Android creates it, before the
// application's onCreate. Its URIs name a table in their first path segment.
package com.activeandroid.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;

public class ContentProvider extends android.content.ContentProvider {

    @Override
    public boolean onCreate() {
        ActiveAndroid.initialize(getConfiguration());
        return true;
    }

    /**
     * The app's subclass lists its model classes here.
     */
    protected Configuration getConfiguration() {
        return new Configuration.Builder(getContext()).create();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return Cache.openDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // ActiveAndroid's provider returns a MIME type built from the table; this stub returns
        // null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike ActiveAndroid's provider, neither this nor update and delete notify the
        // ContentResolver of the change.
        return ContentUris.withAppendedId(uri, Cache.openDatabase().insertOrThrow(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return Cache.openDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return Cache.openDatabase().update(table(uri), values, selection, selectionArgs);
    }

    private static String table(Uri uri) {
        return "\"" + uri.getPathSegments().get(0) + "\"";
    }
}
