/*
 * Stores album cover URLs in the album cover table through the content resolver at
 * MusicProvider.DOWNLOAD_ALBUM_COVER_URI and looks them up again by album name and artist name.
 * addToAlbumCoverDB writes a row without checking for an existing one, and getOnlineAlbumUrl reads
 * back the first exact match.
 */
package com.melrolia.music.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.music.MusicUtils;
import com.melrolia.music.utls.MusicLog;

/**
 * This class contains all of the utilities for download AlbumCover DB.
 */
public class DownloadAlbumCoverUtil {
    private static final String TAG = "Music@DownloadAlbumCoverUtil";

    /**
     * Inserts only when albumname is non-empty; the url and artist are stored as given. Because
     * the url column is the table's primary key, inserting a url that is already present conflicts
     * with the existing row.
     */
    public static void addToAlbumCoverDB(Context context, String albumurl,
            String albumname, String artistname) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues dvalues = new ContentValues(1);
        MusicLog.e(TAG,"addToAlbumCoverDB  addToAlbumCoverDB");
        if (!TextUtils.isEmpty(albumname)) {
            dvalues.put(MusicDatabaseHelper.ONLINE_ALBUM_URL, albumurl);
            dvalues.put(MusicDatabaseHelper.ONLINE_ALBUM_NAME, albumname);
            dvalues.put(MusicDatabaseHelper.ONLINE_ARTIST_NAME, artistname);
            MusicLog.e(TAG,"addToAlbumCoverDB  insert");
            resolver.insert(MusicProvider.DOWNLOAD_ALBUM_COVER_URI, dvalues);
        }
    }

    /**
     * Returns the url of the first row whose album and artist names both equal the arguments, or
     * null when nothing matches or the query throws.
     */
    public static String getOnlineAlbumUrl(Context context, String albumname, String artistname) {
        String url = null;
        Cursor cursor = null;
        String[] cols = new String[] {
                MusicDatabaseHelper.ONLINE_ALBUM_URL,
                MusicDatabaseHelper.ONLINE_ALBUM_NAME,
                MusicDatabaseHelper.ONLINE_ARTIST_NAME
        };
        // The names are bound through ? placeholders in selectionArgs rather than concatenated, so
        // quotes in a name need no escaping.
        String where = MusicDatabaseHelper.ONLINE_ALBUM_NAME + "=? AND "
                + MusicDatabaseHelper.ONLINE_ARTIST_NAME + "=?";
        MusicLog.e(TAG, "getOnlineAlbumUrl albumname = " + albumname + " ,artistname = " + artistname);
        try {
            cursor = MusicUtils.query(context, MusicProvider.DOWNLOAD_ALBUM_COVER_URI, cols, where.toString(), new String[] {
                    albumname, artistname
            }, null);
            if (cursor != null) {
                MusicLog.e(TAG, "getOnlineAlbumUrl cursor != null ");
                int count = cursor.getCount();
                if (count > 0) {
                    Log.e(TAG, "getOnlineAlbumUrl cursor.getCount() > 0 ");
                    cursor.moveToNext();
                    url = cursor.getString(cursor.getColumnIndex(MusicDatabaseHelper.ONLINE_ALBUM_URL));
                }
                cursor.close();
            }
        } catch (Exception e) {
            // query failure: return the url found so far
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return url;
    }
}
