/*
 * Stores "my music" entries (name, type, url, delete mark, picture, second url) in the table
 * behind MusicProvider.MY_MUSIC_DATABASE_URI. It also keeps copies in a static in-memory map keyed
 * by the row's _id as a string. initHasMap loads all rows into the map. The insert and rename
 * methods change only the table, while removeOneItemFromDatebase deletes both the row and its map
 * entry. The map is a plain HashMap shared by every caller through static state, with no locking.
 */
package com.melrolia.music.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.utls.MusicLog;

public class MyMusicDatebaseUtil {
    private static final String TAG="Music@MyMusicDatebaseUtil";
    /**
     * Keys are _id values as decimal strings, so int and String ids reach the same entry: id 7 and
     * "7" both use "7".
     */
    private static HashMap<String,MyMusicItemData> mMyMusicDataMap = new HashMap<String, MyMusicItemData>();
    
    
    public static String addAllToMyMuiscDatebase(Context ctx,String name, String Type, String URL,int delete_mark,String picture_url,String URL2) {
        ContentResolver resolver = ctx.getContentResolver();
        ContentValues values = new ContentValues(1);
        MusicLog.e("TAG", "addAllToMyMuiscDatebase  ");
        values.put("mymusic_name", name);
    	values.put("mymusic_type", Type);
    	values.put("mymusic_url", URL);
    	values.put("mymusic_delete_mark", delete_mark);
    	values.put("mymusic_picture", picture_url);
    	values.put("mymusic_url_2", URL2);
        Uri insertUri = resolver.insert(MusicProvider.MY_MUSIC_DATABASE_URI, values);
        // The new id is the last segment of the inserted row's URI, e.g. a URI ending in /5 yields
        // "5"; a null URI from the provider makes this line throw.
        String id=insertUri.getLastPathSegment();
        return id;
    }
    
    /**
     * Only the stored name changes; the map entry keeps its old name unless setNewName is also
     * called on it.
     */
    public static void updateItemFromDatebase(Context ctx, String newName, String id) {
        ContentValues values = new ContentValues(1);
        values.put("mymusic_name", newName);
        ctx.getContentResolver().update(MusicProvider.MY_MUSIC_DATABASE_URI, values, "_id=?", new String[]{id});
    }
    
    /**
     * remove one item from My Music Datebase .
     * 
     * @param ctx
     * @param id
     *            will remove the specific record.
     */
    public static void removeOneItemFromDatebase(Context ctx,String id) {
        String where = "_id = ?";
        ctx.getContentResolver().delete(MusicProvider.MY_MUSIC_DATABASE_URI, where.toString(),
                new String[]{String.valueOf((Object) id)});
        // The map uses the same string form of the id, so the cached entry goes together with the
        // row.
        mMyMusicDataMap.remove(id);
    }
    
    /**
     * With a null selection every row is read; entries are added or overwritten by id, but the map
     * is not cleared first, so ids missing from the table stay until cleanHashMap.
     */
    public static void initHasMap(Context ctx){
    	Cursor cursor = null;
        String[] ccols = new String[] {
        		"_id",
        		"mymusic_name",
        		"mymusic_type",
        		"mymusic_url",
        		"mymusic_delete_mark",
        		"mymusic_picture",
        		"mymusic_url_2"
        };
        String where =null;
        // Any failure is swallowed, leaving the map with whatever rows were read before it.
        try {
            cursor = MusicUtils.query(ctx, MusicProvider.MY_MUSIC_DATABASE_URI, ccols, where, null, null);
            if (cursor != null) {
                MusicLog.e(TAG, "getOnlineAlbumUrl cursor != null ");
                if (cursor.getCount() > 0) {
                    MusicLog.e(TAG, "getOnlineAlbumUrl cursor.getCount() > 0 ");
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						String name = cursor.getString(cursor.getColumnIndex("mymusic_name"));
						String type = cursor.getString(cursor.getColumnIndex("mymusic_type"));
						String URL = cursor.getString(cursor.getColumnIndex("mymusic_url"));
						int mDeleteMark = cursor.getInt(cursor.getColumnIndex("mymusic_delete_mark"));
						String picture_url = cursor.getString(cursor.getColumnIndex("mymusic_picture"));
						String URL2 = cursor.getString(cursor.getColumnIndex("mymusic_url_2"));
						mMyMusicDataMap.put(Integer.toString(id), new MyMusicItemData(name, type, URL, mDeleteMark, picture_url, URL2));
					}
                }
                cursor.close();
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
    
    /**
     * Returns the _id of the first row whose mymusic_url matches, or -1 when none matches or the
     * query fails.
     */
    public static int getIdByMusicURL(Context ctx,String MUSIC_URL) {

        Cursor cursor = null;
        int id=-1;
        String[] ccols = new String[] {
        		"_id",
        };
        String where = "mymusic_url=?";
        try {
            cursor = MusicUtils.query(ctx, MusicProvider.MY_MUSIC_DATABASE_URI, ccols, where,
            								new String[]{MUSIC_URL}, null);
            if (cursor != null) {
                MusicLog.e(TAG, "getOnlineAlbumUrl cursor != null ");
                if (cursor.getCount() > 0) {
                    MusicLog.e(TAG, "getOnlineAlbumUrl cursor.getCount() > 0 ");
                    cursor.moveToFirst();
                    id = cursor.getInt(cursor.getColumnIndex("_id"));
                }
                cursor.close();
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return id;
    }
    /**
     * add one item to hash map
     * @param musicId
     * @param itemData
     */
    public static void addItemToMap(int musicId, MyMusicItemData itemData){
    	mMyMusicDataMap.put(Integer.toString(musicId),itemData);
    }
    
    /**
     * Works on the same static map, but as an instance method it needs an object to be called.
     */
    public void removeItemToMap(int musicId){
    	mMyMusicDataMap.remove(Integer.toString(musicId));
    }
    /**
     * Returns null for an id that is not cached, for example before initHasMap has run.
     */
    public static MyMusicItemData getItemFromMap(int musicId){
    	return mMyMusicDataMap.get(Integer.toString(musicId));
    }
    
    public static void cleanHashMap(){
    	mMyMusicDataMap.clear();
    }
}
