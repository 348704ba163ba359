/*
 * Keeps the app's favorite-song list in step with a remote record table reached through
 * MusicPcsHellper, and runs add and remove requests one at a time. markAsFavorite and
 * removeFavorite push onto three parallel queues (action, item, music id), and the queue heads
 * describe the running request. The instance registers itself as the helper's PcsDataListener;
 * onInsertComplete and onDeleteItemComplete update mFavoriteList, notify observers, pop all three
 * heads and start the next request. A full reload goes through getAllFavoriteList, and
 * onQueryComplete rebuilds mFavoriteList from the returned records. Results reach the UI through
 * short toasts, FavoriteDataObserver callbacks and one FavoriteDataChanged listener.
 */
package com.melrolia.music.pcs;

import android.content.Context;
import android.widget.Toast;

import com.baidu.solution.pcs.sd.model.Record;
import com.baidu.solution.pcs.sd.model.RecordSet;
import com.baidu.solution.pcs.sd.model.Table;
import com.melrolia.music.R;
import com.melrolia.music.utls.MusicLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class FavoriteManager implements PcsDataListener {
	private static final String TAG = "Music@FavoriteManager";
	private Context mContext;
	private MusicPcsHellper mPcsHelper;
	/**
	 * Created by the first getInstance call and reused afterwards.
	 */
	public static FavoriteManager sFavoriteManager;
	/**
	 * Local cache of favorites read by isFavoriteMusic. It is rebuilt from mRecordList after each
	 * successful query and edited in place after each add or remove result.
	 */
	private ArrayList<FavoriteMusicItem> mFavoriteList;

    /**
     * Record set from the last successful query; its record list is what getTableFavoriteList
     * converts into mFavoriteList.
     */
    private RecordSet mRecordSet;
    private List<Record> mRecordList;
	
	private List<FavoriteDataObserver> mObserverList;
	/**
	 * mDataQeue, mActionQueue and mKeys are pushed and polled together, so the same position in
	 * each describes one request, and their heads are the request currently sent to the helper.
	 */
	private Queue<FavoriteMusicItem> mDataQeue;
	private Queue<Integer> mActionQueue;
	/**
	 * Music ids of queued or running requests. isInProcess checks it, so one song cannot have two
	 * requests pending at once.
	 */
	private Queue<String> mKeys;
    /**
     * Id and item of the running request, set by doMarkAsFavorite or doRemoveFavorite and read by
     * the completion callbacks to tell which song a result belongs to. A removal sets only the id,
     * so mCurrentMusicItem still holds the last item added.
     */
    private String mCurrentMusicId;
    private FavoriteMusicItem mCurrentMusicItem;
	
	/**
	 * Action codes stored in mActionQueue; the completion callbacks compare the new head against
	 * them to decide which request to start next.
	 */
	private final int ACTION_INSTER = 1;
	private final int ACTION_DELETE = 2;
	private final int ACTION_UPDATE = 3;
	/**
	 * One shared toast reused by toastShortAlert(int), so a new message replaces the previous text
	 * instead of stacking another toast.
	 */
	private Toast mToast;
    private FavoriteDataChanged mListener;
    private boolean mIsDirtyData = true;
    
	/**
	 * Registers this instance as the helper's data listener, so query, insert and delete results
	 * return to the callbacks below.
	 */
	private FavoriteManager(Context mContext) {
		this.mContext = mContext;
		this.mPcsHelper = MusicPcsHellper.getInstance(null);
		this.mPcsHelper.setDataListener(this);
		
		mFavoriteList = new ArrayList<FavoriteMusicItem>();
		mFavoriteList.clear();
		
		mObserverList = new ArrayList<FavoriteDataObserver>();
		mObserverList.clear();
		
		mDataQeue = new ArrayDeque<FavoriteMusicItem>();
		mDataQeue.clear();
		
		mActionQueue = new ArrayDeque<Integer>();
		mActionQueue.clear();
		
		mKeys = new ArrayDeque<String>();
		mKeys.clear();
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot build two managers. Only the context from
	 * the first call is kept, and later arguments are ignored.
	 */
	public static synchronized FavoriteManager getInstance(Context mContext) {

		if (sFavoriteManager == null) {
			sFavoriteManager = new FavoriteManager(mContext);
		}
		return sFavoriteManager;
	}

	/**
	 * Linear search of the cached list by music id; it returns false when the cache is null or
	 * empty. The loop is bounded by both getFavoriteCount and the list size, so it stops at
	 * whichever is smaller.
	 */
	public boolean isFavoriteMusic(String musicId) {
		boolean isFavorite = false;
		if (null == mFavoriteList) {
			return isFavorite;
		}

		int size = getFavoriteCount();
		MusicLog.d("favoriteCount:" + size);
		MusicLog.d("mFavoriteList.size():" + mFavoriteList.size());
		if (0 == size) {
			return isFavorite;
		} else {
			for (int i = 0; i < size; i++) {
				if (i < mFavoriteList.size()) {
					if (mFavoriteList.get(i).mMusicId.equals(musicId)) {
						isFavorite = true;
						break;
					}
				} else {
					break;
				}
			}
			return isFavorite;
		}
	}

	/**
	 * Queues an add request, and does nothing when there is no helper. If the song already has a
	 * pending request, a toast asks the user to wait and nothing is queued. With an empty queue
	 * the request is sent at once; otherwise the running request's completion callback starts it
	 * later.
	 */
	public void markAsFavorite(FavoriteMusicItem item) {
		MusicLog.d(TAG, "+markAsFavorite item = " + item);
		if (mPcsHelper != null) {
			if (isInProcess(item.mMusicId)) {
				Toast.makeText(mContext, R.string.inprogress_waiting,
						Toast.LENGTH_SHORT).show();
			} else {
				if (mActionQueue.isEmpty()) {
					MusicLog.d(TAG, "@markAsFavorite add item = " + item);
					mActionQueue.add(ACTION_INSTER);
					mDataQeue.add(item);
					mKeys.add(item.mMusicId);
					// After adding to an empty queue the size is 1, so this branch sends the
					// request immediately.
					if (mActionQueue.size() == 1) {
						doMarkAsFavorite(item);
						MusicLog.e("doMarkAsFavorite add item =" + item);
						MusicLog.d(TAG, "@doMarkAsFavorite add item = " + item);
					}
				} else {
					mActionQueue.add(ACTION_INSTER);
					mDataQeue.add(item);
					mKeys.add(item.mMusicId);
					MusicLog.e("@markAsFavorite Add to queue mark!");
					MusicLog.i(TAG, "@markAsFavorite Add to queue mark!");
				}
			}
		}
	}

	/**
	 * Records which song the pending insert is for before sending it, because onInsertComplete
	 * reads mCurrentMusicId and mCurrentMusicItem rather than anything passed back.
	 */
	private void doMarkAsFavorite(FavoriteMusicItem item) {
	    mCurrentMusicId = item.mMusicId;
	    mCurrentMusicItem = item;
        mPcsHelper.insertFavoriteItem(item);
        mIsDirtyData = true;
        MusicLog.i("Do mark!");
	}
	/**
	 * Returns null rather than an empty list when nothing is cached, so callers must check for
	 * null.
	 */
	public ArrayList<FavoriteMusicItem> getFavoriteList() {
		if(mFavoriteList == null || mFavoriteList.size() == 0){
		    return null;
		}else{
		    return mFavoriteList;
		}
	}
	
	/**
	 * Rebuilds mFavoriteList by converting each record of the last query with
	 * toType(FavoriteMusicItem.class), in record order. The condition groups as (records
	 * non-empty) || (no list yet). When there are no records and a list exists, the list is
	 * emptied and null is returned.
	 */
	public ArrayList<FavoriteMusicItem> getTableFavoriteList() {
	    if(mRecordList!=null && mRecordList.size() !=0 || mFavoriteList == null){
	         int size = mRecordList.size();
	            if(mFavoriteList == null){
	                mFavoriteList = new ArrayList<FavoriteMusicItem>();
	            }
	            mFavoriteList.clear();
	            for(int i =0; i<size; i++){
	            mFavoriteList.add(mRecordList.get(i).toType(FavoriteMusicItem.class));
	             }
	    }else{
	        mFavoriteList.clear();
	        return null;
	    }
         
        
        return mFavoriteList;
    }
    
	/**
	 * Ignores null and already registered observers, so each observer gets one call per event.
	 */
	public void registeFavoriteObserver(FavoriteDataObserver mObserver) {
		if (null != mObserver && ! mObserverList.contains(mObserver)) {
			mObserverList.add(mObserver);
		}
	}

	/**
	 * Removes the observer if present; null or unknown observers are ignored.
	 */
	public void unregisteFavoriteObserver(FavoriteDataObserver mObserver) {
		if (null != mObserver && mObserverList.contains(mObserver)) {
			mObserverList.remove(mObserver);
		}
	}

	/**
	 * Decides whether to report an add result. A null record set reports, a set holding at least
	 * one record reports, and a non-null empty set reports nothing. The id reported is always
	 * mCurrentMusicId, not one read from the records.
	 */
	private void notifyAddFavoriteComplete(RecordSet mrcSet, boolean isSuccess) {
        List<Record> addRecord = null;
        if (mrcSet == null) {
            notifyAddFavoriteComplete(mCurrentMusicId, isSuccess);
        } else {
            addRecord = mrcSet.getRecords();
            if (addRecord != null && addRecord.size() >= 1) {
                notifyAddFavoriteComplete(mCurrentMusicId, isSuccess);
            }
        }
        
	}
	/**
	 * Calls addFavoriteComplete on each registered observer in registration order.
	 */
	public void notifyAddFavoriteComplete(String musicId, boolean isSuccess) {
	    if(null != mObserverList){
            for(int i=0; i<mObserverList.size(); i++){
                mObserverList.get(i).addFavoriteComplete(musicId, isSuccess);
            }
        }
	}

    /**
     * Same rule as the add variant: a null or non-empty record set reports mCurrentMusicId, and an
     * empty set reports nothing.
     */
    private void notifyRemoveFavoriteComplete(RecordSet mrcSet,
	        boolean isSuccess) {
	    List<Record> addRecord = null;
	    if (mrcSet == null) {
	        notifyRemoveFavoriteComplete(mCurrentMusicId, isSuccess);
	    } else {
	        addRecord = mrcSet.getRecords();
	        if (addRecord != null && addRecord.size() >= 1) {
	            notifyRemoveFavoriteComplete(mCurrentMusicId, isSuccess);
	        }
	    }
    }

    public void notifyRemoveFavoriteComplete(String musicId, boolean isSuccess) {
        if(null != mObserverList){
            for(int i=0; i<mObserverList.size(); i++){
                mObserverList.get(i).removeFavoriteComplete(musicId, isSuccess);
            }
        }
	}

	/**
	 * Called after a successful query has rebuilt mFavoriteList.
	 */
	public void notifyFavoriteDataChange() {
		if(null != mObserverList){
	        for(int i=0; i<mObserverList.size(); i++){
	            mObserverList.get(i).favoriteDataChange();
	        }
		}
	}
	
	/**
	 * Returns -1 when no cache exists, so callers can tell a missing list from an empty one (0).
	 */
	public int getFavoriteCount() {
		if (mFavoriteList == null) {
			return -1;
		} else {
			return mFavoriteList.size();
		}
	}
	
	/**
	 * Same -1 convention, counted on the raw records of the last query.
	 */
	public int getTableFavoriteCount() {
	    if (mRecordList == null) {
	        return -1;
	    } else {
	        return mRecordList.size();
	    }
	}
	
	/**
	 * Queues a removal by music id under the same rules as markAsFavorite. It is rejected with a
	 * toast while the song has a pending request, sent immediately when the queue is empty, and
	 * otherwise run later by a completion callback.
	 */
	public void removeFavorite(String musicId) {
		
		MusicLog.i(TAG, "+removeFavorite remove musicId = " + musicId);
		if(mPcsHelper!=null) {
			if(isInProcess(musicId)){
				Toast.makeText(mContext, R.string.inprogress_waiting, Toast.LENGTH_SHORT).show();
			}else{
				if (mActionQueue.isEmpty()) {
					MusicLog.i(TAG, "@removeFavorite remove musicId = " + musicId);
					mActionQueue.add(ACTION_DELETE);
					// An empty placeholder item keeps mDataQeue the same length as the other
					// queues; removals take their id from mKeys.
					mDataQeue.add(new FavoriteMusicItem());
					mKeys.add(musicId);
					if (mActionQueue.size() == 1) {
						doRemoveFavorite(musicId);
						MusicLog.e("@doRemoveFavorite remove musicId = " + musicId);
						MusicLog.i(TAG, "@doRemoveFavorite remove musicId = " + musicId);
					}
				} else {
					mActionQueue.add(ACTION_DELETE);
					mDataQeue.add(new FavoriteMusicItem());
					mKeys.add(musicId);
					MusicLog.e("@removeFavorite Add to queue remove!");
					MusicLog.i(TAG, "@removeFavorite Add to queue remove!");
				}
			}
		}
	}
	
	/**
	 * onDeleteItemComplete finds the cached entry to drop by this id.
	 */
	private void doRemoveFavorite(String musicId) {
        mCurrentMusicId = musicId;
        mPcsHelper.delteRecord(musicId);
        mIsDirtyData = true;
        MusicLog.i("Do remove!");
    }
	public void clearFavoriteList() {
		
	}

	/**
	 * Requests every record from the helper, and the result arrives in onQueryComplete, which
	 * replaces the cache. Does nothing when no helper was obtained.
	 */
	public void getAllFavoriteList() {
		if (mPcsHelper != null) {
		    MusicLog.i("Start query all data!");
			mPcsHelper.seleteAllRecord();
			mIsDirtyData = false;
		}
	}
	
	/**
	 * True while the id is queued or running. It stays true during the observer callbacks of its
	 * own result, because the queues are polled after notification.
	 */
	public boolean isInProcess(String musicId) {
		return mKeys.contains(musicId);
	}
	
	public void setListener(FavoriteDataChanged listener){
	    this.mListener = listener;
	}
	/**
	 * Single listener for whole-list reloads, finished removals and access token errors.
	 */
	public interface FavoriteDataChanged{
	    void dataChanged();
        void onAccesstokenError();
        void allDataChanged();
	}
	
	public void setAccessToken(String token){
	    this.mPcsHelper.setAccessTonken(token);
	}
	
    private void upDateFraviorteData(){
        getAllFavoriteList();
    }
    
    @Override
    public void onCreateTabComplete(Table tb, boolean result) {

    }

    @Override
    public void onUpdateComplete() {

    }

    /**
     * On success the running item is appended to the cache. On failure, ERROR_CODE_INSERTED means
     * the record already exists, so the item is added if absent; contains compares by reference
     * because FavoriteMusicItem does not override equals. RECORD_NOT_EXIST drops the cached entry
     * with the current id, and any other code only shows a message.
     */
    @Override
    public void onInsertComplete(RecordSet mrcSet, boolean result) {
        if (result) {
            Toast.makeText(mContext, R.string.collection_success, Toast.LENGTH_SHORT).show();
            if (mFavoriteList != null) {
                mFavoriteList.add(mCurrentMusicItem);
            }
        } else {
            if(mPcsHelper.getErrorCode() == ErrorCode.ERROR_CODE_INSERTED) {
            	if (mFavoriteList != null) {
            	    if(!mFavoriteList.contains(mCurrentMusicItem)){
            	        mFavoriteList.add(mCurrentMusicItem);
                        toastShortAlert(mPcsHelper.getErrorCode());
	                    MusicLog.e("onInsertComplete ErrorCode.ERROR_CODE_INSERTED");
            	    }
                }
            }else if(mPcsHelper.getErrorCode() == ErrorCode.RECORD_NOT_EXIST){
                if(mFavoriteList !=null){
                    for(int i =0; i<mFavoriteList.size(); i++){
                        if(mFavoriteList.get(i).mMusicId.equals(mCurrentMusicId)){
                            mFavoriteList.remove(i);
                            break;
                        }
                    }
                }
                MusicLog.e("record is not exist remove from mFavoriteList");
            }else{
                toastShortAlert(mPcsHelper.getErrorCode());
            }
            MusicLog.e("=========Collect fail !=======");
        }
        // Observers are told before the three heads are polled. Without the polls, every later
        // request would stay stuck behind this one.
        notifyAddFavoriteComplete(mrcSet, result);
        mActionQueue.poll();
        mDataQeue.poll();
        mKeys.poll();
        MusicLog.e("onInsertComplete mActionQueue poll");
        // Starts the new head, if any. For example, an add followed by a queued remove runs the
        // remove only after this add's result arrives.
        if ( ! mActionQueue.isEmpty()) {
            if (mActionQueue.peek().intValue() == ACTION_INSTER) {
                doMarkAsFavorite(mDataQeue.peek());
                MusicLog.e("Start another mark!");
                MusicLog.i("Start another mark!");
            } else if (mActionQueue.peek().intValue() == ACTION_DELETE) {
                doRemoveFavorite(mKeys.peek());
                MusicLog.e("Start another remove!");
                MusicLog.i("Start another remove!");
            }
        }
    }

    @Override
    public void onQueryComplete(RecordSet mrcSet, boolean result) {
        if(result){
            if(mrcSet!=null) {
            mRecordSet = mrcSet;
            mRecordList = mRecordSet.getRecords();
            MusicLog.e("onQueryComplete mRecordList.size():"+mRecordList.size());
            
            getTableFavoriteList();
            notifyFavoriteDataChange();
            }
        }else{
            toastShortAlert(mPcsHelper.getErrorCode());
        }
        if(mListener != null){
            mListener.allDataChanged();
        }
    }

    @Override
    public void onDropComplete() {

    }

    @Override
    public void onAddColumnComplete() {

    }

    /**
     * Handles removal results the same way onInsertComplete handles adds. Success removes the
     * first cached entry whose id equals mCurrentMusicId. ERROR_CODE_DELETED and RECORD_NOT_EXIST
     * also count as gone, and the message shows only if a matching entry was found. Unlike the
     * insert path, the listener's dataChanged also runs before the queues advance.
     */
    @Override
    public void onDeleteItemComplete(RecordSet mrcSet, boolean result) {
        if (result) {
            toastShortAlert(R.string.uncollection_success);
            if (mFavoriteList != null) {
                for (int i = 0; i < mFavoriteList.size(); i++) {
                    if (mFavoriteList.get(i).mMusicId
                            .equals(mCurrentMusicId)) {
                        mFavoriteList.remove(i);
                        MusicLog.e("onDeleteItemComplete from mFavoriteList remove");
                        break;
                    }
                }
            }
        } else {
            if(mPcsHelper.getErrorCode() == ErrorCode.ERROR_CODE_DELETED || mPcsHelper.getErrorCode() == ErrorCode.RECORD_NOT_EXIST) {
            	if (mFavoriteList != null) {
	                for (int i = 0; i < mFavoriteList.size(); i++) {
	                    if (mFavoriteList.get(i).mMusicId.equals(mCurrentMusicId)) {
	                        mFavoriteList.remove(i);
	                        toastShortAlert(mPcsHelper.getErrorCode());
	                        MusicLog.e("onDeleteItemComplete ErrorCode.ERROR_CODE_DELETED");
	                        break;
	                    }
	                }
            	}
            }else {
                toastShortAlert(mPcsHelper.getErrorCode());
                MusicLog.e("error code:" + mPcsHelper.getErrorCode());
                MusicLog.e("=========Uncollect fail!==========");
            }
        }
        notifyRemoveFavoriteComplete(mrcSet, result);
        if (mListener != null) {
            mListener.dataChanged();
        }
        mActionQueue.poll();
        mDataQeue.poll();
        mKeys.poll();
        MusicLog.e("onDeleteItemComplete mActionQueue poll");
        if ( ! mActionQueue.isEmpty()) {
            if (mActionQueue.peek().intValue() == ACTION_INSTER) {
                doMarkAsFavorite(mDataQeue.peek());
                MusicLog.i("Start another mark!");
            } else if (mActionQueue.peek().intValue() == ACTION_DELETE) {
                doRemoveFavorite(mKeys.peek());
                MusicLog.i("Start another remove!");
            }
        }
    }

    /**
     * Shows the token error and forwards it to the listener; the request queues are left as they
     * are.
     */
    @Override
    public void onAccessTokenError() {
        Toast.makeText(mContext, R.string.access_token_error, Toast.LENGTH_SHORT).show();
        if(mListener!=null){
            mListener.onAccesstokenError();
        }
    }
    /**
     * Maps a service error code to a message resource. SERVICE_TEMPORARILY_UNAVAILABLE through
     * ACCESS_TOKEN_INVALID_OR_NO_LONGER_VALID show nothing, and neither do unlisted codes:
     * RECORD_NOT_EXIST (31431) falls through every branch, while 111 shows access_token_expired.
     * R.string ids are int, so the nested calls resolve to the int overload below.
     */
    private void toastShortAlert(long errorCode) {
    	
    			if(errorCode == ErrorCode.ERROR_CODE_INSERTED){
    				toastShortAlert(R.string.collected);
    			}else if(errorCode == ErrorCode.ERROR_CODE_DELETED){
    				toastShortAlert(R.string.uncollected);
    			}else if(errorCode == ErrorCode.UNKNOWN_ERROR){
    				toastShortAlert(R.string.unknown_error);
    			}else if(errorCode == ErrorCode.SERVICE_TEMPORARILY_UNAVAILABLE || errorCode == ErrorCode.NO_PERMISSION_TO_ACCESS_USER_DATA
    			|| errorCode == ErrorCode.NO_PERMISSION_TO_ACCESS || errorCode == ErrorCode.INVALID_PARAMETER
    			|| errorCode == ErrorCode.INVALID_API_KEY || errorCode == ErrorCode.USED_TIMESTAMP_PARAMETER
    			|| errorCode == ErrorCode.INVALID_USER_ID || errorCode == ErrorCode.ACCESS_TOKEN_INVALID_OR_NO_LONGER_VALID){
    			// These codes show no message.
    			}else if(errorCode == ErrorCode.ACCESS_TOKEN_EXPIRED){
    				toastShortAlert(R.string.access_token_expired);
    			}else if(errorCode == ErrorCode.SESSION_KEY_EXPIRED){
    				toastShortAlert(R.string.session_key_expired);
    			}
    			else if (errorCode == ErrorCode.NO_PERMISSION){
    	            toastShortAlert(R.string.no_permission);
    	        }
    }
	
	/**
	 * Takes a string resource id; a long argument selects the error-code overload above instead.
	 * The toast is created once with empty text, and only its text changes afterwards.
	 */
	private void toastShortAlert(int strId) {
		if (mToast == null) {
			mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		}
		mToast.setText(strId);
		mToast.show();
	}

	
}
