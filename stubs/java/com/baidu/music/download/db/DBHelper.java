// Stands in for the online music service's client SDK: its download database (one table, named by
// the last segment of DBConfig's content URI).
package com.baidu.music.download.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class DBHelper extends SQLiteOpenHelper {
    private static final Map<String, DBHelper> sHelpers = new HashMap<String, DBHelper>();
    private final Context mContext;

    private DBHelper(Context context, String name, int version) {
        super(context, name, null, version);
        mContext = context;
    }

    /** One helper per database; close() only closes its connection, the next call reopens it. */
    public static synchronized DBHelper getInstance(Context context, String name, int version) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        DBHelper helper = sHelpers.get(name);
        if (helper == null || helper.mContext != app) {
            helper = new DBHelper(app, name, version);
            sHelpers.put(name, helper);
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + DBConfig.DownloadItemColumns.TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, song_id INTEGER, track_title TEXT, artist TEXT,"
                + " status INTEGER, current_bytes INTEGER, total_bytes INTEGER, added_time INTEGER,"
                + " _data TEXT, last_mod INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor query(Uri uri, String[] columns, String where, String[] args, String orderBy) {
        return getReadableDatabase().query(uri.getLastPathSegment(), columns, where, args, null, null, orderBy);
    }

    public int delete(Uri uri, String where, String[] args) {
        return getWritableDatabase().delete(uri.getLastPathSegment(), where, args);
    }
}
