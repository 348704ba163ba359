/*
 * Reads and prunes rows in a download library's database, opened through its DBHelper with a fixed
 * file name and version 1. queryForLog writes each row for one song id to the debug log.
 * clearBaiduDownloadRecord collects the _id of every row whose status lies outside 200–201 and
 * deletes them all in a single IN(...) statement. Only the clearing method closes the helper
 * afterwards.
 */
package com.melrolia.music.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.baidu.music.download.db.DBConfig;
import com.baidu.music.download.db.DBHelper;
import com.melrolia.music.utls.MusicLog;

import java.util.ArrayList;

public class BaiduDownloadDbUtil {
	private static String TAG = "BaiduDownloadDbUtil";
	
	/**
	 * The same file name and version 1 are passed to DBHelper.getInstance by both methods.
	 */
	public static final String BAIDU_DATABASE_NAME = "TingMp3DB.db";
	
	public static void queryForLog(Context context, long audioId) {
		Uri uri = DBConfig.DownloadItemColumns.getContentUri();
		String[] columns = new String[] {
        		"song_id",
        		"track_title",
        		"artist",
        		"status",
        		"current_bytes",
        		"total_bytes",
        		"added_time",
        		"_data"};
        final StringBuilder where = new StringBuilder();
        where.append("song_id=?");
        DBHelper dbHelper = DBHelper.getInstance(context, BAIDU_DATABASE_NAME, 1);
        // The id is bound as a string argument, so audio id 42 matches song_id=42. A null cursor
        // logs nothing.
        Cursor cursor = dbHelper.query(uri, columns, where.toString(), new String[]{audioId+""}, null);
        if(cursor != null) {
        	while(cursor.moveToNext()) {
        		StringBuilder logBuilder = new StringBuilder();
        		// Each column is read with getString whatever its stored type, giving one log line
        		// per matching row.
        		logBuilder.append("song id: ").append(cursor.getString(cursor.getColumnIndex("song_id")))
        		.append(" ,track title: ").append(cursor.getString(cursor.getColumnIndex("track_title")))
        		.append(" ,artist: ").append(cursor.getString(cursor.getColumnIndex("artist")))
        		.append(" ,status: ").append(cursor.getString(cursor.getColumnIndex("status")))
        		.append(" ,current_bytes: ").append(cursor.getString(cursor.getColumnIndex("current_bytes")))
        		.append(" ,total_bytes: ").append(cursor.getString(cursor.getColumnIndex("total_bytes")))
        		.append(" ,added_time: ").append(cursor.getString(cursor.getColumnIndex("added_time")))
        		.append(" ,_data: ").append(cursor.getString(cursor.getColumnIndex("_data")));
        		MusicLog.d(TAG, logBuilder.toString());
        	}
        	cursor.close();
        }
	}
	
	public static void clearBaiduDownloadRecord(Context context) {
		Uri uri = DBConfig.DownloadItemColumns.getContentUri();
		MusicLog.i(TAG, "clearBaiduDownloadRecord uri:" + uri);
        String[] columns = new String[] {
        		"_id",
        		"_data", 
        		"song_id"};
        
        // records that are not finished successfully
        final StringBuilder where = new StringBuilder();
        where.append("status < 200");
        where.append(" OR ( status > 201 )");

        DBHelper dbHelper = DBHelper.getInstance(context, BAIDU_DATABASE_NAME, 1);
        // Statuses such as 190 or 490 are selected, while 200 and 201 are kept. Ordering by
        // last_mod only affects the order of the id list.
        Cursor cursor = dbHelper.query(
        		uri, 
                columns, where.toString(), null, "last_mod");
        
        if(cursor != null) {
        	// This moveToFirst() moves the cursor, but the loop below calls moveToFirst() again,
        	// so no row is skipped.
        	MusicLog.i(TAG, "clearBaiduDownloadRecord cursor.moveToFirst():" + cursor.moveToFirst() + " cursor.getCount():" + cursor.getCount());
        }
        ArrayList<Integer> needDeleteId = new ArrayList<Integer>();
        // A null or empty cursor leaves the list empty, which skips the delete.
        if(cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
        	do {
	        	int columnId = cursor.getInt(cursor.getColumnIndex("_id"));
	        	needDeleteId.add(columnId);
        	} while(cursor.moveToNext());
        }
        
        final StringBuilder deleteBuilder = new StringBuilder();
        // For ids [3,7,9] this builds "_id IN(3,7,9)". The comma is left off after the last
        // element. The ids are ints read from the table, so they are written inline with no bound
        // arguments.
        if(needDeleteId.size() > 0) {
        	deleteBuilder.append("_id");
        	deleteBuilder.append(" IN(");
        	for(int i=0; i<needDeleteId.size(); i++) {
            	deleteBuilder.append(needDeleteId.get(i));
            	if(i != needDeleteId.size() - 1) {
            		deleteBuilder.append(",");
            	}
            }
        	deleteBuilder.append(")");
        	
        	MusicLog.i(TAG, "clearBaiduDownloadRecord delete id:" + deleteBuilder.toString());
            dbHelper.delete(uri, deleteBuilder.toString(), null);
        }
        if(cursor != null) {
        	cursor.close();
        }
        
        // The helper is closed whether or not anything was deleted.
        dbHelper.close();
	}
}
