/*
 * Static helpers that read and write a per-song like table behind
 * MusicProvider.ISLIKED_CONTENT_URI, matching rows by the song's data path, or by audio_id in
 * getSongLikeStatus. Writes go through the context's ContentResolver; reads go through
 * MusicUtils.query and close their cursor in a finally block. insertLikeStatus replaces any row
 * with the same path and then, if the playback service in MusicUtils.sService is bound, calls its
 * favoriteChange. The status readers map the stored flag to 1, 0 or -1, and -1 also stands for a
 * missing row.
 */
package com.melrolia.music.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;

import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.utls.MusicLog;

public class MusicLikeListUtil {

    //add song information to the "Like" database.
    public static void insertLikeStatus(Context context, long audio_id, String title, String artistname,
            int islike, String mimetype, long duration, String data) {
        ContentResolver resolver = context.getContentResolver();
        // The 1 is only an initial capacity; seven values are put below.
        ContentValues values = new ContentValues(1);
        StringBuffer where = new StringBuffer();
        where.append("data=?");
        // If audio_id is -1 or the title is null, nothing is written and the call only logs.
        if (audio_id != -1 && title != null) {
            if (artistname == null) {
                MusicLog.i("MusicLikeListUtil", "artistname = " + artistname);
                // A null artist is stored as the localized unknown-artist string, so this method
                // never writes a null artistname.
                artistname = context.getString(R.string.unknown_artist_name);
            }
            values.put("audio_id", audio_id);
            values.put("title", title);
            values.put("artistname", artistname);
            values.put("isliked", islike);
            values.put("duration", duration);
            values.put("mime_type", mimetype);
            values.put("data", data);
            //May be there was already the same record, delete it first
            if (isSongInTable(context, data)) {
                // Deleting by path before the insert keeps one row per path; every field comes
                // from this call.
                resolver.delete(MusicProvider.ISLIKED_CONTENT_URI, where.toString(), new String[]{data});
            }
            resolver.insert(MusicProvider.ISLIKED_CONTENT_URI, values);
            // The service is told only when it is bound; a RemoteException is printed and ignored,
            // and the row is already written by then.
            if (MusicUtils.sService != null) {
                try {
                    MusicUtils.sService.favoriteChange();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            MusicLog.i("MusicLikeListUtil", "title = " + title + ",audio_id =" + audio_id);
        }
    }


    //get "like" status by jugging the audio_id.
    public static int getSongLikeStatus(Context context, long audioid) {
        // Stays -1 when there is no row or when the stored flag is anything other than 1 or 0; a
        // stored 2, for example, returns -1.
        int islike = -1;
        Cursor cursor = null;
        String[] ccols = new String[] {
                "audio_id",
                "isliked"
        };
        // The id is concatenated into the selection; as a long it can only contain digits and a
        // minus sign.
        String where = "audio_id=" + audioid;
        try {
            // Get current song like status
            cursor = MusicUtils.query(context, MusicProvider.ISLIKED_CONTENT_URI, ccols, where, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Query record exist
                int indexlike = cursor.getColumnIndex("isliked");
                // Only the first row is read when several rows share the id.
                cursor.moveToNext();
                // If current song like status is liked, return 1
                int flag = cursor.getInt(indexlike);
                if (flag == 1) {
                    islike = 1;
                } else if (flag == 0) {
                    islike = 0;
                } else if (flag == -1) {
                    islike = -1;
                }
            }
            // The cursor is closed on the normal path, and the finally block closes it again only
            // if an exception skipped this line.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }
        return islike;
    }

    // check whether the song has been in the "Like list".
    public static boolean isSongInTable(Context context, String data) {
        // Any exception is swallowed and reported as false, so a failed query reads as "not in the
        // table".
        boolean isexist = false;
        Cursor cursor = null;
        String[] ccols = {
                "data",
                "isliked"
        };
        String where = "data=?";
        try {
            // Get current song like status
            cursor = MusicUtils.query(context, MusicProvider.ISLIKED_CONTENT_URI, ccols, where, new String[] {data}, null);
            if (cursor != null && cursor.getCount() > 0) {
                isexist = true;
            }
            cursor.close();
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return isexist;
    }

    public static boolean likedTabIsExist(Context context) {
        // True only when the table holds at least one row; an empty table or a failed query gives
        // false.
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = MusicUtils.query(context, MusicProvider.ISLIKED_CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // 大于0，该表存在，状态为true
                    result = true;
                }
                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    public static void deleteLikeStatus(Context context, String data) {
        ContentResolver resolver = context.getContentResolver();
        StringBuffer where = new StringBuffer();
        where.append("data=?");
        // Removes every row with this path and sends no service notification, unlike
        // insertLikeStatus.
        resolver.delete(MusicProvider.ISLIKED_CONTENT_URI, where.toString(), new String[]{data});
    }

    public static void updateSongLikeStatus(Context context, String data, int isliked) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("isliked", isliked);
        // Changes only isliked on rows that already exist; if no row has this path, nothing is
        // inserted.
        resolver.update(MusicProvider.ISLIKED_CONTENT_URI, values,
                "data=?", new String[] {data});
    }

    /**
     * Same mapping as getSongLikeStatus, but matched by path; MusicLikeAsyncQuery uses this with
     * its keys as the path.
     */
    public static int checkSongLikeStatus(Context context, String data) {
        int islike = -1;
        Cursor cursor = null;
        String[] ccols = new String[] {
                "audio_id",
                "data",
                "isliked"
        };
        String where = "data=?";
        try {
            // Get current song like status
            cursor = MusicUtils.query(context, MusicProvider.ISLIKED_CONTENT_URI, ccols, where, new String[]{data}, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Query record exist
                int indexlike = cursor.getColumnIndex("isliked");
                cursor.moveToNext();
                // If current song like status is liked, return 1
                int flag = cursor.getInt(indexlike);
                if (flag == 1) {
                    islike = 1;
                } else if (flag == 0) {
                    islike = 0;
                } else if (flag == -1) {
                    islike = -1;
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return islike;
    }
    
    public static void saveLikeStateBeforPressLikebtn(boolean isLike, String likeSongPath) {
        // Forwards to the playback service and does nothing when it is not bound.
        if (MusicUtils.sService != null) {
            try {
                MusicUtils.sService.saveLikeStateBeforPressLikebtn(isLike, likeSongPath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
   
}
