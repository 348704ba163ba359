/*
 * Static helpers read and write the download table through the content resolver at
 * MusicProvider.DOWNLOAD_CONTENT_URI, with one row per song id holding a title, an optional artist
 * and an integer status. Status 200 marks a finished download: successDownloadStatus sets it,
 * downloadSongCount and checkInDownloadList skip it, and clearDownloadRecord deletes rows that
 * hold it. The writers call isDownloadSongInTable first and then update or insert, so the check
 * and the write are two separate provider calls. The read helpers catch query exceptions and fall
 * back to false, 0 or null. clearInvalidDownloadRecord purges four specific statuses and then
 * hands off to BaiduDownloadDbUtil.
 */
package com.melrolia.music.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrolia.music.MusicUtils;
import com.melrolia.music.model.BaiduDownloadDbUtil;
import com.melrolia.music.utls.MusicLog;

import java.util.Arrays;

/**
 * This class contains all of the utilities for download song DB.
 */
public class DownLoadUtil {
    private static final String TAG = "Music@DownLoadUtil";
    
    /**
     * Writes the id, title and status for a song: an existing row is updated in place, otherwise a
     * new row is inserted. A song id of -1 makes the call do nothing.
     */
    public static void addDownloadDB(Context context, long songid, String title,
            int status) {
        ContentResolver resolver = context.getContentResolver();
        // The capacity of 1 is only an initial size hint; ContentValues grows to hold the three
        // values put below.
        ContentValues dvalues = new ContentValues(1);
        // The id is concatenated into the selection, so song 42 gives onlinesongid=42, and the
        // update then matches every row carrying that id.
        String where1 = MusicDatabaseHelper.DOWNLOAD_SONGID + "=" + songid;
        if(songid != -1){
            dvalues.put(MusicDatabaseHelper.DOWNLOAD_SONGID, songid);
            dvalues.put(MusicDatabaseHelper.DOWNLOAD_TITLE, title);
            dvalues.put(MusicDatabaseHelper.DOWNLOAD_STATUS, status);
            MusicLog.d(TAG,"@addDownloadDB songid: "+ songid+",status=200");
            if (true == isDownloadSongInTable(context, songid)) {
                resolver.update(MusicProvider.DOWNLOAD_CONTENT_URI, dvalues,where1, null);
            }else{
                resolver.insert(MusicProvider.DOWNLOAD_CONTENT_URI, dvalues);
            }
        }
    }
    
    /**
     * Marks a song finished by setting its status to 200, but only when a row for it already
     * exists; an id of -1 or an absent row changes nothing.
     */
    public static void successDownloadStatus(Context context, long songid){
        if(songid != -1){
            MusicLog.d(TAG,"@successDownloadStatus songid: "+ songid+",status=200");
            if (true == isDownloadSongInTable(context, songid)) {
            	updateDownloadStatus(context, 200, songid);
                MusicLog.d(TAG, "@deleteDownloadDB songid = " + songid);
            }
        }
    }

    /**
     * Deletes rows by song id: ids 3, 7 and 9 produce onlinesongid IN (3,7,9), built from the
     * first id followed by a comma before each further one.
     */
    public static void deteleDownloadDB(Context context,long... indexlist) {
        ContentResolver resolver = context.getContentResolver();
        if (indexlist.length > 0) {
            StringBuilder where = new StringBuilder();
            where.append(MusicDatabaseHelper.DOWNLOAD_SONGID).append(" IN (").append(indexlist[0]);
            for (int i = 1; i < indexlist.length; i++) {
                where.append(',').append(indexlist[i]);
            }
            where.append(')');
            resolver.delete(MusicProvider.DOWNLOAD_CONTENT_URI, where.toString(), null);
            MusicLog.d(TAG, "deteleDownloadDB songid = " + Arrays.toString(indexlist));
        } else {
            // Called with no ids, the null selection deletes every row of the table.
            resolver.delete(MusicProvider.DOWNLOAD_CONTENT_URI, null, null);
        }
    }

    /**
     * Despite its name, this only inserts a row (id, title, artist, status) when the song is
     * absent; a row that already exists is left untouched.
     */
    public static void updateDownloadDB(Context context, long songid,
            String title, String artist, int status) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues dvalues = new ContentValues(1);
        String where = MusicDatabaseHelper.DOWNLOAD_SONGID + "=" + songid;
        if(songid != -1){
            dvalues.put(MusicDatabaseHelper.DOWNLOAD_SONGID, songid);
            dvalues.put(MusicDatabaseHelper.DOWNLOAD_TITLE, title);
            dvalues.put(MusicDatabaseHelper.DOWNLOAD_ARTIST, artist);
            dvalues.put(MusicDatabaseHelper.DOWNLOAD_STATUS, status);
            MusicLog.d(TAG,"~~~~~~~~~~updateDownloadDB songid: "+ songid+",title = "+ title
                    +",status="+status);
            if(true == isDownloadSongInTable(context,songid)){
                MusicLog.d(TAG,"IsDownloadSongInTable = true");
            }else{
                resolver.insert(MusicProvider.DOWNLOAD_CONTENT_URI, dvalues);
            }
        }
    }
    
    /**
     * Sets one status on the listed songs, building the same IN clause as deteleDownloadDB; with
     * no ids, the null selection updates every row.
     */
    public static void updateDownloadStatus(Context context, int status,long... indexlist){
    	MusicLog.d(TAG,"+updateDownloadStatus songids = "+Arrays.toString(indexlist));    	
    	ContentResolver resolver = context.getContentResolver();
        ContentValues dvalues = new ContentValues(1);
        dvalues.put(MusicDatabaseHelper.DOWNLOAD_STATUS, status);    
        if (indexlist.length > 0) {
	        StringBuilder where = new StringBuilder();
        	where.append(MusicDatabaseHelper.DOWNLOAD_SONGID).append(" IN (").append(indexlist[0]);
            for (int i = 1; i < indexlist.length; i++) {
                where.append(',').append(indexlist[i]);
            }
            where.append(')');
            resolver.update(MusicProvider.DOWNLOAD_CONTENT_URI, dvalues, where.toString(), null);
        }else{
        	resolver.update(MusicProvider.DOWNLOAD_CONTENT_URI, dvalues, null, null);
        }
    }

    /**
     * Returns true when at least one row has this song id; a null cursor or any exception during
     * the query yields false.
     */
    public static boolean isDownloadSongInTable(Context context, long songid) {
        boolean download = false;
        Cursor cursor = null;
        String[] cols = new String[] {
                MusicDatabaseHelper.DOWNLOAD_SONGID, MusicDatabaseHelper.DOWNLOAD_TITLE
        };
        String where = MusicDatabaseHelper.DOWNLOAD_SONGID + "=" + songid;
        MusicLog.d(TAG,"@isDownloadSongInTable where: "+where);
        try {
            cursor = MusicUtils.query(context, MusicProvider.DOWNLOAD_CONTENT_URI,
                    cols, where, null, null);
            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                    download = true;
                }
                // Closing here means the finally block closes the cursor only when an exception
                // skipped this line, and the isClosed check prevents a second close.
                cursor.close();
            }
        } catch (Exception e) {
            MusicLog.d(TAG, "@isDownloadSongInTable " + e.getMessage());
        }finally{
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return download;
    }
    
    /**
     * Returns the status of the first row for this song, or 0 when there is no row, the cursor is
     * null or the query throws; callers get the raw status, not a boolean.
     */
    public static int isDownloadSongPause(Context context, long songid) {
        int status=0;
        Cursor cursor = null;
        String[] cols = new String[] {
                MusicDatabaseHelper.DOWNLOAD_SONGID, MusicDatabaseHelper.DOWNLOAD_STATUS
        };
        String where = MusicDatabaseHelper.DOWNLOAD_SONGID + "=" + songid;
        try {
            cursor = MusicUtils.query(context, MusicProvider.DOWNLOAD_CONTENT_URI,
                    cols, where, null, null);
            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                   // A fresh cursor sits before the first row, so one moveToNext lands on it, and
                   // the count check above guarantees that row exists.
                   cursor.moveToNext();
                   status = cursor.getInt(cursor.getColumnIndex(MusicDatabaseHelper.DOWNLOAD_STATUS));
                }
                cursor.close();
            }
        } catch (Exception e) {
            MusicLog.d(TAG, "@isDownloadSongPause " + e.getMessage());
        }finally{
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * Counts rows whose status is anything other than 200, meaning downloads not marked finished;
     * returns 0 on a null cursor or a failure.
     */
    public static int downloadSongCount(Context context) {
        int count = 0;
        Cursor cursor = null;
        String[] cols = new String[] {
                MusicDatabaseHelper.DOWNLOAD_SONGID, MusicDatabaseHelper.DOWNLOAD_TITLE
        };
        String where = MusicDatabaseHelper.DOWNLOAD_STATUS + "!=" + "200";
        try {
            cursor = MusicUtils.query(context, MusicProvider.DOWNLOAD_CONTENT_URI,
                    cols, where, null, null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            MusicLog.d(TAG, "@downloadSongCount " + e.getMessage());
        }finally{
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }
    
    /**
     * Returns the stored title of the first row for this song, or null when no row matches, the
     * title is null or the query fails.
     */
    public static String getDownloadSongName(Context context, long songid) {
        String name = null;
        Cursor cursor = null;
        String[] cols = new String[] {
                MusicDatabaseHelper.DOWNLOAD_SONGID, MusicDatabaseHelper.DOWNLOAD_STATUS,MusicDatabaseHelper.DOWNLOAD_TITLE
        };
        String where = MusicDatabaseHelper.DOWNLOAD_SONGID + "=" + songid;
        try {
            cursor = MusicUtils.query(context, MusicProvider.DOWNLOAD_CONTENT_URI,
                    cols, where, null, null);
            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                   cursor.moveToNext();
                   name = cursor.getString(cursor.getColumnIndex(MusicDatabaseHelper.DOWNLOAD_TITLE));
                }
                cursor.close();
            }
        } catch (Exception e) {
            // query failure: return the name found so far
        }finally{
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return name;
    }
    
    /**
     * Deletes every row with status 200 and logs how many rows the resolver reports as removed.
     */
    public static void clearDownloadRecord(Context context){
       ContentResolver resolver = context.getContentResolver();       
       String where = MusicDatabaseHelper.DOWNLOAD_STATUS +"=200";
       int songs =  resolver.delete(MusicProvider.DOWNLOAD_CONTENT_URI, where, null);
       MusicLog.i(TAG,"Delete songs : "+songs);
    }
    
    /**
     * True only when a row for this id exists with a status other than 200. The literal column
     * names equal the DOWNLOAD_SONGID and DOWNLOAD_STATUS values, so renaming those constants
     * would not update this query.
     */
    public static boolean checkInDownloadList(Context context, int songId) {
        String where = "onlinesongid=" + songId + " AND onlinestatus!=200";
        String[] cols = new String[] {
                MusicDatabaseHelper.DOWNLOAD_SONGID, MusicDatabaseHelper.DOWNLOAD_STATUS,
                MusicDatabaseHelper.DOWNLOAD_TITLE
        };
        Cursor cursor = null;
        try {
            cursor = MusicUtils.query(context, MusicProvider.DOWNLOAD_CONTENT_URI, cols, where,
                    null, null);
            // Both returns run the finally block, which closes the cursor.
            if (null == cursor || cursor.getCount() <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null && (!cursor.isClosed())) {
                cursor.close();
            }
        }
    }
    
    /**
     * True when any row for this id exists, whatever its status; false on a null cursor, no rows
     * or an exception.
     */
    public static boolean isInRecord(Context context, long songId) {
        String where = "onlinesongid=" + songId;
        String[] cols = new String[] {
                MusicDatabaseHelper.DOWNLOAD_SONGID, MusicDatabaseHelper.DOWNLOAD_STATUS,
                MusicDatabaseHelper.DOWNLOAD_TITLE
        };
        Cursor cursor = null;
        try {
            cursor = MusicUtils.query(context, MusicProvider.DOWNLOAD_CONTENT_URI, cols, where, null, null);
            if (null == cursor) {
                return false;
            } else if(cursor.getCount() > 0){
                    // The open cursor is closed by the finally block after this return.
                    return true;
            }else{
                cursor.close();
                return false;
            }
        } catch (Exception e) {
            MusicLog.d(TAG, "@isInRecord " + e.getMessage());
            return false;
        } finally {
            if (cursor != null && (!cursor.isClosed())) {
                cursor.close();
            }
        }
    }
    
    /**
     * Clear some invalid download record, includes FIH download and Baidu
     * download.
     * 
     * @param context
     */
    public static void clearInvalidDownloadRecord(Context context) {
        // The statuses from this class are purged first, then the Baidu records; no result passes
        // from one step to the other.
        clearFIHInvalidDownloadRecord(context);
        BaiduDownloadDbUtil.clearBaiduDownloadRecord(context);
    }

    /**
     * Clear download records with invalid statuses: parse failure, file
     * exists, duplicated and duplicated while downloading. The LIKE query also
     * matches statuses that merely contain the number, so each row's status is
     * compared exactly before deleting.
     * 
     * @param context
     */
    private static final int PHRASE_FAIL_STATUS = 0x000000C0;
    private static final int FILE_EXIST_STATUS = 0x000000C1;
    private static final int DUPLICATED_STATUS = 0x000001EF;
    private static final int DUPLICATED_DOWNING_STATUS = 0x000000BE;

    /**
     * Runs one query-and-delete pass per status, in the order listed; a status not in this list is
     * never purged here.
     */
    public static void clearFIHInvalidDownloadRecord(Context context) {
        removeSpecialDownloadRecord(context, PHRASE_FAIL_STATUS);
        removeSpecialDownloadRecord(context, FILE_EXIST_STATUS);
        removeSpecialDownloadRecord(context, DUPLICATED_STATUS);
        removeSpecialDownloadRecord(context, DUPLICATED_DOWNING_STATUS);
    }

    /**
     * Does nothing beyond logging when context is null. Unlike the other queries in this class,
     * this one is not wrapped in try/catch, so an exception from the query or the cursor reaches
     * the caller.
     */
    private static void removeSpecialDownloadRecord(Context context, int specStatus) {
        if (null == context) {
            MusicLog.e(TAG, "removeSpecialDownloadRecord context is null");
        } else {
            MusicLog.i(TAG, "removeSpecialDownloadRecord specStatus:" + specStatus);
            String[] cols = new String[] {
                    MusicDatabaseHelper.DOWNLOAD_SONGID, MusicDatabaseHelper.DOWNLOAD_STATUS
            };
            // specStatus is concatenated in decimal: PHRASE_FAIL_STATUS, 0xC0, gives onlinestatus
            // LIKE '%192%', which also matches a status such as 1920.
            String where = MusicDatabaseHelper.DOWNLOAD_STATUS + " LIKE '%" + specStatus + "%'";
            Cursor cursor = MusicUtils.query(context, MusicProvider.DOWNLOAD_CONTENT_URI, cols, where,
                    null, null);
            if (null == cursor) {
                MusicLog.i(TAG, "removeSpecialDownloadRecord get cursor fail");
            } else if (!cursor.moveToFirst()) {
                cursor.close();
                MusicLog.i(TAG, "removeSpecialDownloadRecord get cursor invalid");
            } else {
                int status;
                int songId;
                do {
                    status = cursor.getInt(cursor.getColumnIndex(MusicDatabaseHelper.DOWNLOAD_STATUS));
                    // The song id is read as an int and widened into the long varargs of
                    // deteleDownloadDB, which deletes by id alone, so every row with that id is
                    // removed, whatever its status.
                    songId = cursor.getInt(cursor.getColumnIndex(MusicDatabaseHelper.DOWNLOAD_SONGID));
                    if (specStatus == status) {
                        deteleDownloadDB(context, songId);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
    }
}
