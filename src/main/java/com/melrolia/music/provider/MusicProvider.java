/*
 * Exposes five SQLite tables from MusicDatabaseHelper through one ContentProvider and maps each
 * table's URI to its table by index. The static matcher registers each name in TABLES under its
 * array position, so table() turns a URI back into a table name, and query, insert, update, delete
 * and getType all go through it. Each write uses the writable database and then notifies observers
 * on the same URI. query registers its cursor for those notifications, so views reading a table
 * refresh after it changes.
 */
package com.melrolia.music.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The app's own tables in MusicDatabaseHelper.DATABASE_NAME, one URI per table: play history,
 * liked songs, downloads, downloaded album covers and the My Music tiles.
 */
public class MusicProvider extends ContentProvider {

    private static final Uri BASE = Uri.parse("content://" + MusicDatabaseHelper.AUTHORITY);

    public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE,
            MusicDatabaseHelper.TABLE_NAME);
    public static final Uri ISLIKED_CONTENT_URI = Uri.withAppendedPath(BASE,
            MusicDatabaseHelper.LIKED_TABLE_NAME);
    public static final Uri DOWNLOAD_CONTENT_URI = Uri.withAppendedPath(BASE,
            MusicDatabaseHelper.DOWNLOAD_TABLE_NAME);
    public static final Uri DOWNLOAD_ALBUM_COVER_URI = Uri.withAppendedPath(BASE,
            MusicDatabaseHelper.ONLINE_ALBUM_TABLE_NAME);
    public static final Uri MY_MUSIC_DATABASE_URI = Uri.withAppendedPath(BASE,
            MusicDatabaseHelper.MY_MUISC_TABLE_NAME);

    /**
     * Each entry's index is also its UriMatcher code, registered in the static block below, so
     * table() can index straight back into this array.
     */
    private static final String[] TABLES = {
            MusicDatabaseHelper.TABLE_NAME, MusicDatabaseHelper.LIKED_TABLE_NAME,
            MusicDatabaseHelper.DOWNLOAD_TABLE_NAME, MusicDatabaseHelper.ONLINE_ALBUM_TABLE_NAME,
            MusicDatabaseHelper.MY_MUISC_TABLE_NAME
    };

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (int i = 0; i < TABLES.length; i++) {
            sMatcher.addURI(MusicDatabaseHelper.AUTHORITY, TABLES[i], i);
        }
    }

    private MusicDatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new MusicDatabaseHelper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        // Only the bare table paths are registered. A URI with an id appended, such as the one
        // insert returns, matches nothing and throws here.
        int match = sMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mHelper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        // Ties the cursor to the table URI, so notifyChange on that URI after a write tells its
        // observers to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // A cover is stored again on every finished download of its album, so a repeat replaces
        // the row.
        long id = mHelper.getWritableDatabase().insertWithOnConflict(table, null, values,
                table.equals(MusicDatabaseHelper.ONLINE_ALBUM_TABLE_NAME)
                        ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE);
        // insertWithOnConflict returns -1 when the row is not stored, for example on a constraint
        // violation under CONFLICT_NONE. The provider then returns null and tells no observer.
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        // The new row's URI is the table URI plus the rowid, for example the table path followed
        // by 12.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(table(uri), values, selection,
                selectionArgs);
        // Observers are notified even when no row matched and count is 0.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row and still counts them.
        int count = mHelper.getWritableDatabase().delete(table(uri),
                selection == null ? "1" : selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
