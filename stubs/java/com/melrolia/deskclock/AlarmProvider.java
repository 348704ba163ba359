/*
 * Stand-in for the desk clock app's alarm provider (authority "com.android.deskclock"), which the
 * music alarm list reads and whose alarm sound it sets. It keeps the alarms in SQLite with the
 * columns the app uses: hour, minutes, daysofweek (bit 0 Monday .. bit 6 Sunday), message (the
 * label) and alert (the sound's URI). Alarms are added with insert, as the desk clock does.
 */
package com.melrolia.deskclock;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class AlarmProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.deskclock";

    private static final int ALARMS = 1, ALARM_ID = 2;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(AUTHORITY, "alarm", ALARMS);
        sMatcher.addURI(AUTHORITY, "alarm/#", ALARM_ID);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "alarms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, hour INTEGER,"
                        + " minutes INTEGER, daysofweek INTEGER, message TEXT, alert TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The caller's condition, narrowed to the alarm a URI's id names. */
    private static String where(Uri uri, String selection) {
        int match = sMatcher.match(uri);
        if (match == ALARM_ID) {
            return DatabaseUtils.concatenateWhere("_id=" + ContentUris.parseId(uri), selection);
        }
        if (match != ALARMS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mHelper.getReadableDatabase().query("alarms", projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        where(uri, null);
        long id = mHelper.getWritableDatabase().insert("alarms", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = mHelper.getWritableDatabase().update("alarms", values, where(uri, selection),
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    /** The music app deletes no alarms. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Can't delete " + uri);
    }
}
