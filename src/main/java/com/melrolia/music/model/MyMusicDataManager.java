/*
 * Keeps one process-wide in-memory model of the "my music" entries stored behind MusicProvider. A
 * CursorLoader fills it asynchronously into three views: a map from row id to item, a display list
 * ordered by ids kept in shared preferences, and groups by type. Edits either go straight through
 * addMusicItem and updateMusicItem, or are staged by addData and removeData and then applied
 * together by finishChange, which writes the database, saves preferences and notifies observers.
 * Observers get onDataLoadFinish after each load delivery and onDataChanged after committed
 * changes, reordering or exitEditMode. getInstance creates the manager, and destroyInstance closes
 * the cursor, cancels the loader and empties every collection.
 */
package com.melrolia.music.model;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import com.melrolia.music.MediaPlaybackService;
import com.melrolia.music.provider.MusicProvider;
import com.melrolia.music.provider.MyMusicDatebaseUtil;
import com.melrolia.music.provider.MyMusicItemData;
import com.melrolia.music.provider.MyMusicSharePreference;
import com.melrolia.music.utls.MusicLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyMusicDataManager {
	

	/**
	 * Display names of the category rows; MY_DOWNLOADED and MY_MUISC_USER_PLAYLIST name the two
	 * seed items that firstinitDatebase writes.
	 */
	public final String MY_DOWNLOADED = "my downloaded";
	public final String MY_MUSIC_ADD_ITEM = "my added";
	public final String MY_MUISC_USER_PLAYLIST = "my playlist";
	

	/**
	 * Observers are called in registration order by notifyLoadComplete, notifyDataChange and
	 * exitEditMode.
	 */
	private ArrayList<DataChangeObv> mDataChangeObv;
	/**
	 * Created lazily by getInstance and dropped by destroyInstance.
	 */
	private static MyMusicDataManager sDataManager;
	/**Context*/
	private Context mContext;
	/**my music shared preference*/
	private MyMusicSharePreference mMyMusicSharePre;
	/**本地数据库加载器*/
	private MyMusicLoader mCursorLoader;
	/**
	 * Latest cursor delivered by the loader; deliverResult closes the previous one before
	 * replacing it, and destroy closes the last one.
	 */
	private Cursor mCustomCursor;
	/**自定义显示的item的数量*/
	private int mCustomCount;
	/**自定义显示的Item的Id*/
	private ArrayList<String> mOrderedId;
	/**数据库数据列表*/
	private HashMap<String, MyMusicItemData> mMyMusicDataMap;
	/**
	 * Position i holds the map entry for mOrderedId.get(i); removeItem and changeOrder rely on
	 * both lists staying aligned index by index.
	 */
	private ArrayList<MyMusicItemData> mOrderedMusicList;
	/**临时插入的数据*/
	private ArrayList<MyMusicItemData> mAddItem;
	/**临时删除的数据*/
	private ArrayList<MyMusicItemData> mDeleteItem;

	/**我的音乐分类：我的下载*/
	private MyMusicItemData mDownedItemData = new MyMusicItemData(MY_DOWNLOADED,"download_type","",1,"","");
	/**我的音乐分类：用户播放列表*/
	private MyMusicItemData mUserPlaylistItemData = new MyMusicItemData(MY_MUISC_USER_PLAYLIST,"addplaylist","",1,"","");
	
	
	/**
	 * onDataLoadFinish is called from the loader's deliverResult, and onDataChanged is called
	 * after finishChange, changeOrder or exitEditMode.
	 */
	public static interface DataChangeObv{
		/**
		 * 数据加载完成时，回调的接口
		 */
		public void onDataLoadFinish();
		/**
		 * 数据发生变化时，回调的接口，方便更新UI
		 */
		public void onDataChanged();
	}

	/**按类型分组的数据*/
	private HashMap<String, List<MyMusicItemData>> mMusicType;


	/**
	 * 我的音乐数据库数据Loader
	 */
	private class MyMusicLoader extends CursorLoader {

		/**
		 * The manager passes the seven mymusic columns with no selection, arguments or sort order.
		 */
		public MyMusicLoader(Context context, Uri uri, String[] projection, String selection,
				String[] selectionArgs, String sortOrder) {
			super(context, uri, projection, selection, selectionArgs, sortOrder);
		}

		/**
		 * Runs on each delivery: merges new rows into the map and type groups, rebuilds the
		 * ordered list, clears the first-launch flag and then notifies observers.
		 */
		@Override
		public void deliverResult(Cursor cursor) {
			super.deliverResult(cursor);
			// Only one delivered cursor is kept open at a time.
			if (mCustomCursor != null && !mCustomCursor.isClosed()) {
				mCustomCursor.close();
				mCustomCursor = null;
			}
			mCustomCursor = cursor;
			synchronized (mCustomCursor) {
				if (mCustomCursor != null) {
					// Touching the count makes the query fill its window before iteration starts.
					mCustomCursor.getCount();
					mCustomCursor.moveToFirst();
					while (mCustomCursor.isAfterLast() == false) {
						int id = cursor.getInt(cursor
								.getColumnIndex("_id"));
						String name = cursor.getString(cursor
								.getColumnIndex("mymusic_name"));
						String type = cursor.getString(cursor
								.getColumnIndex("mymusic_type"));
						String URL = cursor.getString(cursor
								.getColumnIndex("mymusic_url"));
						int mDeleteMark = cursor.getInt(cursor.getColumnIndex("mymusic_delete_mark"));
						String picture_url = cursor.getString(cursor.getColumnIndex("mymusic_picture"));
						String URL2 = cursor.getString(cursor.getColumnIndex("mymusic_url_2"));

						// Rows whose id is already in the map are skipped, so repeated deliveries
						// add only new ids and never duplicate group entries; e.g. a delivery of
						// ids 1, 2, 3 when 1 and 2 are known adds only 3.
						if (mMyMusicDataMap.containsKey(Integer.toString(id)) == true) {
							mCustomCursor.moveToNext();
							continue;
						}

						MyMusicItemData musicItem = new MyMusicItemData(name,type,URL,mDeleteMark,picture_url,URL2);
						mMyMusicDataMap.put(Integer.toString(id), musicItem);

						// Only on first launch does the query order become the display order;
						// later launches use the id list read from preferences in the constructor.
						if(mMyMusicSharePre != null && mMyMusicSharePre.isFirstLaunch()){
							mOrderedId.add(Integer.toString(id));
						}

						// Groups rows by mymusic_type so getSelectedIem can return every row of
						// one type.
						if(mMusicType.containsKey(type)){
							mMusicType.get(type).add(musicItem);
						}else{
							List<MyMusicItemData> musicList = new ArrayList<MyMusicItemData>();
							musicList.clear();		
							musicList.add(musicItem);
							mMusicType.put(type, musicList);
						}
						mCustomCursor.moveToNext();
					}
				}

				// Runs after all rows are in the map, because doOrderMusic looks up each ordered
				// id there.
				doOrderMusic();

				// The flag is cleared only after the ids were appended above, so later deliveries
				// stop appending; savedata then persists it.
				if(mMyMusicSharePre != null && mMyMusicSharePre.isFirstLaunch()){
					mMyMusicSharePre.diableFirstLaunch();
					mMyMusicSharePre.savedata();
				}

				MusicLog.e("Music@MyMusicFragment", "deliverResult call notifyLoadComplete");
				notifyLoadComplete();
			}
		}
	}

	/**
	 * constructor function
	 * @param context
	 */
	private MyMusicDataManager(Context context) {
		// The application context is kept because the singleton can outlive any single Activity.
		mContext = context.getApplicationContext();
		mMyMusicSharePre = new MyMusicSharePreference(mContext);
		// Preferences must be loaded before the count, order list and first-launch flag are read.
		mMyMusicSharePre.loadData();
		mCustomCount = mMyMusicSharePre.getCustomCount();
		mOrderedId = mMyMusicSharePre.getAllOrderedList();

		// Seed rows are inserted before the loader starts, so the first query already returns
		// them.
		if (mMyMusicSharePre != null && mMyMusicSharePre.isFirstLaunch()) {
			// 首次启动的时候，需要将我的音乐名称，图片信息等存放在数据库中
			firstinitDatebase();
		}

		mMyMusicDataMap = new HashMap<String, MyMusicItemData>();
		mMyMusicDataMap.clear();
		mOrderedMusicList = new ArrayList<MyMusicItemData>();
		mOrderedMusicList.clear();
		mDataChangeObv = new ArrayList<DataChangeObv>();
		mDataChangeObv.clear();
		mAddItem = new ArrayList<MyMusicItemData>();
		mAddItem.clear();
		mDeleteItem = new ArrayList<MyMusicItemData>();
		mDeleteItem.clear();
		mMusicType = new HashMap<String, List<MyMusicItemData>>();
		mMusicType.clear();
		String[] ccols = { "_id","mymusic_name",
				"mymusic_type","mymusic_url",
				"mymusic_delete_mark", "mymusic_picture",
				"mymusic_url_2"};

		// Results arrive later in deliverResult, so every collection above must exist before this
		// call.
		mCursorLoader = new MyMusicLoader(mContext,MusicProvider.MY_MUSIC_DATABASE_URI,ccols,null,null,null);
		mCursorLoader.startLoading();

	}

	/**
	 * Synchronized so concurrent first calls build only one instance; the context of later calls
	 * is ignored.
	 */
	public static synchronized MyMusicDataManager getInstance(Context context) {
		if (sDataManager == null) {
			sDataManager = new MyMusicDataManager(context);
		}
		return sDataManager;
	}

	/**
	 * Recomputed from the order list, so it reflects additions and removals made since preferences
	 * were read.
	 */
	public int getCustomCount() {
		mCustomCount = mOrderedId.size();
		return mCustomCount;
	}

	/**
	 * Returns the field itself, so callers see later reorders and additions.
	 */
	public ArrayList<MyMusicItemData> getOrderedList() {
		return mOrderedMusicList;
	}

	/**
	 * should be called at onDestroy of activity or other situation which can
	 * destroy the application
	 */
	public static void destroyInstance() {
		// After the reference is dropped, the next getInstance builds a new manager and reloads
		// from the database.
		if (sDataManager != null) {
			sDataManager.destroy();
		}
		sDataManager = null;
	}

	public void registDataChangeObv(DataChangeObv obv) {
		if (mDataChangeObv == null) {
			MusicLog.e("Error with empty list of obv!");
		}
		// Already-registered observers are not added again, so each still gets one callback per
		// event.
		if (mDataChangeObv == null || mDataChangeObv.contains(obv) == false) {
			mDataChangeObv.add(obv);
		}
	}

	public void unregistDataChanngeObv(DataChangeObv obv) {
		if (mDataChangeObv == null) {
			MusicLog.e("Error with empty list of obv!");
		}
		// Unregistering an observer that is not registered does nothing.
		if (mDataChangeObv != null && mDataChangeObv.contains(obv) == true) {
			mDataChangeObv.remove(obv);

		}
	}

	/**
	 * @param name 添加的item的名称
	 * @param type	
	 * @param Url 添加的item的url信息
	 * @param delete_mark
	 * @param picture_url 添加的item的图片url信息
	 * @param Url2
	 */
	public void addMusicItem(Context context, String name, String type, String Url, int delete_mark, String picture_url, String Url2) {
		//添加至数据库
		String musicId = MyMusicDatebaseUtil.addAllToMyMuiscDatebase(context, name, type, Url, delete_mark, picture_url, Url2);
		//添加到内存显示序列中
		mOrderedId.add(musicId);
		//对应的HashMap中新增一条信息
		MyMusicItemData musicItemData = new MyMusicItemData(name, type, Url, delete_mark,picture_url,Url2);
		// Unlike finishChange, this direct path does not add the item to its type group or notify
		// observers.
		mMyMusicDataMap.put(musicId,  musicItemData);
		mOrderedMusicList.add(musicItemData);
	}

	/**
	 * 更新playlist名称，其他信息暂不考虑更改
	 * @param newName 新名称
	 * @param playListid 待更新的playlist的URL信息，用于在数据库中查找对应playlist 的id
	 */
	public void updateMusicItem(Context context, String newName, String playListid){
		// Finds the row id by the item URL; -1 means no match and nothing is changed.
		int item_id = MyMusicDatebaseUtil.getIdByMusicURL(context, playListid);

		if(item_id != -1){
			// Map keys are the id's decimal string, the same form that deliverResult and addItem
			// use.
			MyMusicItemData musicItemData = mMyMusicDataMap.get(String.valueOf(item_id));
			MyMusicDatebaseUtil.updateItemFromDatebase(context, newName ,String.valueOf(item_id));
			musicItemData.setNewName(newName);
		}
	}


	public List<MyMusicItemData> getSelectedIem(String type){
		// Returns null when type is null, when nothing has loaded, or when the type has no group;
		// otherwise it returns the live group list.
		if(mMusicType != null && mMusicType.isEmpty() != true && type != null){
			if(type != "" && mMusicType.containsKey(type))
				return mMusicType.get(type);
		}
		return null; 

	}

	/**
	 * 
	 * @param type
	 * @param data
	 * 暂存待添加的数据，在finishChange()中保存至数据库
	 */
	public void addData(String type, MyMusicItemData data){
		if(type != null && data != null){

			// Nothing reaches the database until finishChange. For a type that already has a
			// group, re-adding an item of the same name that is staged for deletion just cancels
			// that deletion; e.g. removeData("A") then addData("A") leaves both staging lists
			// empty.
			if(mMusicType.containsKey(type) != true){
				mAddItem.add(data);
			}else{
				if(mAddItem != null && mDeleteItem != null){
					Iterator<MyMusicItemData> it = mDeleteItem.iterator();
					MyMusicItemData tempdata= null;
					while(it.hasNext()){
						tempdata = it.next();
						if(tempdata.getName().equals(data.getName())){
							// Returning right after the removal means the iterator never advances
							// over the changed list.
							mDeleteItem.remove(tempdata);
							return;
						}
					}

					mAddItem.add(data);
				}
			}

		}
	}
	/**
	 * 暂存待删除的数据，在finishChange()中从数据库删除
	 * @param type
	 * @param data
	 */
	public void removeData(String type, MyMusicItemData data){
		if(type != null && data != null){
			// Mirrors addData: for a type with no group, removing an item still staged for
			// addition cancels that addition instead of staging a deletion.
			if(mMusicType.containsKey(type) != true && mAddItem != null && mDeleteItem != null){
				Iterator<MyMusicItemData> it = mAddItem.iterator();
				MyMusicItemData tempdata= null;
				while(it.hasNext()){
					tempdata = it.next();
					if(tempdata.getName().equals(data.getName())){
						mAddItem.remove(tempdata);
						return;
					}
				}
			}
			mDeleteItem.add(data);
		}
	}

	/**
	 * 将暂存的添加和删除数据保存至数据库，并通知数据变化
	 */
	public void finishChange(){
		if(mAddItem != null && mDeleteItem != null){
			if(mAddItem.size() > 0 || mDeleteItem.size() > 0){
				// All staged additions are applied before deletions. Preferences are saved in both
				// branches, but observers are told only when something was staged.
				for(MyMusicItemData data : mAddItem){
					addItem(data);
				}
				for(MyMusicItemData data : mDeleteItem){
					removeItem(data);
				}
				mAddItem.clear();
				mDeleteItem.clear();
				mMyMusicSharePre.savedata();

				// The count is refreshed before observers run, so getCustomCount matches the new
				// list.
				mCustomCount = mOrderedId.size();
				notifyDataChange();
			}else{
				mMyMusicSharePre.savedata();
			}
		}
	}

	/**
	 * Inserts the database row, stores a copy under the returned id, appends it to both ordered
	 * lists and adds it to its type group, creating the group if needed.
	 */
	private void addItem(MyMusicItemData data){
		if (mMusicType != null && data != null){
			String musicId = MyMusicDatebaseUtil.addAllToMyMuiscDatebase(mContext,
					data.getName(),data.getType(), data.getMyMusicUrl(),
					data.getDeleteMark(),data.getPictureURL(),data.getMyMusicUrl2());
			mOrderedId.add(musicId);

			MyMusicItemData musicItemData = new MyMusicItemData(data.getName(),data.getType(), data.getMyMusicUrl(), data.getDeleteMark(), data.getPictureURL(),data.getMyMusicUrl2());
			mMyMusicDataMap.put(musicId,  musicItemData);
			mOrderedMusicList.add(musicItemData);
			if(mMusicType.containsKey(musicItemData.getType())){
				mMusicType.get(musicItemData.getType()).add(musicItemData);
			}else{
				List<MyMusicItemData> musicList = new ArrayList<MyMusicItemData>();
				musicList.add(musicItemData);
				mMusicType.put(musicItemData.getType(), musicList);
			}

		}
	}
	private void removeItem(MyMusicItemData data){
		if(mMusicType != null && data != null){
			// The type must already have a group. The first group item with the same name is
			// located in mOrderedMusicList, and that index gives its id in mOrderedId. The item is
			// then removed from the ids, ordered list, group, map and database. If the item is not
			// in the ordered list, nothing is removed.
			Iterator<MyMusicItemData> it = mMusicType.get(data.getType()).iterator();
			MyMusicItemData tempdata= null;
			while(it.hasNext()){
				tempdata = it.next();
				if(tempdata.getName().equals(data.getName())){
					if(mOrderedMusicList.contains(tempdata)){
						int position = mOrderedMusicList.indexOf(tempdata);
						if(position < mOrderedId.size() && position >= 0){
							String key = mOrderedId.get(position);
							mOrderedId.remove(position);
							mOrderedMusicList.remove(tempdata);
							mMusicType.get(data.getType()).remove(tempdata);
							mMyMusicDataMap.remove(key);
							MyMusicDatebaseUtil.removeOneItemFromDatebase(mContext,key);
						}
					}
					return ;
				}
			}
		}
	}

	/**
	 * 用于改变  mOrderedId 的顺序
	 * @param oldPosition
	 * @param newPosition
	 */
	public void changeOrder(int oldPosition, int newPosition) {
		//oldPosition,newPosition < mOrderedId.size()
		if (oldPosition < 0 || oldPosition >= mOrderedId.size() || newPosition < 0|| newPosition >= mOrderedId.size())
			return;
		// Both lists move by remove-then-insert, so newPosition indexes the shortened list; e.g.
		// moving 0 to 2 in [a,b,c] gives [b,c,a].
		String oldId = mOrderedId.get(oldPosition);
		if(oldId.equals("") != true){
			mOrderedId.remove(oldPosition);
			mOrderedId.add(newPosition, oldId);
		}
		
		MyMusicItemData musicItemData = mOrderedMusicList.get(oldPosition);
		mOrderedMusicList.remove(oldPosition);
		mOrderedMusicList.add(newPosition, musicItemData);
		
		// The new order is saved before observers redraw.
		mMyMusicSharePre.savedata();
		notifyDataChange();
	}
	
	/**
	 * 首次启动时，将我的下载和用户播放列表要显示的图片和name 等数据添加到数据库
	 */
	private void firstinitDatebase(){
		// The download category is seeded only when IS_INTERNATIONAL is false; the playlist
		// category is always seeded.
		if(MediaPlaybackService.IS_INTERNATIONAL ==false){
			MyMusicDatebaseUtil.addAllToMyMuiscDatebase(mContext,mDownedItemData.getName(),mDownedItemData.getType(), 
					mDownedItemData.getMyMusicUrl(), mDownedItemData.getDeleteMark(), mDownedItemData.getPictureURL(), mDownedItemData.getMyMusicUrl2());
		}
		MyMusicDatebaseUtil.addAllToMyMuiscDatebase(mContext,mUserPlaylistItemData.getName(),mUserPlaylistItemData.getType(), 
				mUserPlaylistItemData.getMyMusicUrl(), mUserPlaylistItemData.getDeleteMark(), mUserPlaylistItemData.getPictureURL(), mUserPlaylistItemData.getMyMusicUrl2());
		

	}

	private void doOrderMusic(){
		if(mOrderedId != null){
			mOrderedMusicList.clear();
			// An ordered id that has no map entry puts null at that position.
			for(int i = 0; i < mOrderedId.size(); i++){
				mOrderedMusicList.add(mMyMusicDataMap.get(mOrderedId.get(i)));
			}
		}
	}

	/**
	 * should only be called at Destroyed the Context;
	 */
	private void destroy() {
		// close curosr and mCursorLoader 
		if (mCustomCursor != null && mCustomCursor.isClosed() != true) {
			// Closes the cursor first and then cancels pending and background loads before the
			// collections are emptied.
			mCustomCursor.close();
			mCustomCursor = null;
		}
		if (mCursorLoader != null) {
			mCursorLoader.cancelLoadInBackground();
			mCursorLoader.cancelLoad();
		}
		// clear hashmap;
		if (mMyMusicDataMap != null) {
			mMyMusicDataMap.clear();
		}
		if (mOrderedId != null){
			mOrderedId.clear();
		}
		if (mOrderedMusicList != null) {
			mOrderedMusicList.clear();
		}
		if (mDataChangeObv != null) {
			mDataChangeObv.clear();
		}
		if (mAddItem != null) {
			mAddItem.clear();
		}
		if (mDeleteItem != null) {
			mDeleteItem.clear();
		}
		if (mMusicType != null) {
			mMusicType.clear();
		}
	}

	/**
	 * Called at the end of each deliverResult, after the ordered list is rebuilt.
	 */
	private void notifyLoadComplete() {
		if (mDataChangeObv != null) {
			for(int i = 0; i < mDataChangeObv.size();i++){
				mDataChangeObv.get(i).onDataLoadFinish();
			}
		}
	}

	private void notifyDataChange(){
		if (mDataChangeObv != null) {
			for(int i = 0; i < mDataChangeObv.size();i++){
				mDataChangeObv.get(i).onDataChanged();
			}
		}
	}

	/**
	 * Sends the same callback as notifyDataChange but leaves any staged additions and deletions
	 * untouched.
	 */
	public void exitEditMode(){
		if (mDataChangeObv != null) {
			for(int i = 0; i < mDataChangeObv.size();i++){
				mDataChangeObv.get(i).onDataChanged();
			}
		}
	}
}
