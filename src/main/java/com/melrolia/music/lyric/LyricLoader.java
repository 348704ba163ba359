/*
 * Coordinates lyric loading for the track the playback service is playing, as a single shared
 * instance. loadLyric refreshes LyricInfo from the service, sets STATE_MATCHING and hands the
 * lyric path to LyricSDcardMatch. Its onMatchComplete callback either parses the file or, when
 * auto download is on, downloads one through the online lyric and search managers and then parses
 * it. onParseComplete stores the sentences and broadcasts a showlyric or nolyric intent. Each
 * setState call fans out to the registered StateListeners, while search results reach them through
 * the handler's handleMessage; setPlayService must run first because it supplies the context and
 * the managers.
 */
package com.melrolia.music.lyric;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.baidu.music.onlinedata.LyricManager;
import com.baidu.music.onlinedata.OnlineManagerEngine;
import com.baidu.music.onlinedata.SearchManager;
import com.baidu.utils.TextUtil;
import com.melrolia.music.MediaPlaybackService;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.utls.CommonDownloadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LyricLoader implements LyricSDcardMatch.OnMatchedListener, FihLyricParse.OnParseListener ,Handler.Callback{
	public interface StateListener {
		public void onDownloading(LyricInfo info);
		public void onFinishDownloading(int resultCode, long audioId);
		@Deprecated
		public void onFinishDownloading(boolean isSuccess, long audioId);
		public void onMatchLyricFileComplete(boolean isSuccess);
		public void onParseLyricFileConmplete(boolean isSuccess, long audioId);
		public void onFinishSearching(SearchResults searchResults);
	}
	
	private static final int MSG_UPDATE_SUCCESS = 1;
	
	public static final int RESULT_SUCCESSFUL = 0;
	public static final int RESULT_FAIL_NOT_FOUND = 1;
	public static final int RESULT_FAIL_DOWNLOAD = 2;
	
    public static final String SETTING_PREF_AUTO = "lrc-auto-download";
    public static final String KEY_AUTO = "auto_key";
    private static final String TAG = "LyricLoader";
    
    private static final int MAX_COUNT = 5;
    
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a partly constructed instance.
     */
    private static volatile LyricLoader sInstance = null;
    private ExecutorService mExecutor;
    private MediaPlaybackService mService = null;   
    private List<LyricSentence> mFihLyricSentenceList;
	private State mState;
	private Context mContext;
	/**
	 * Copy-on-write so listeners can be added or removed on one thread while worker threads
	 * iterate the list to fire callbacks, without a ConcurrentModificationException.
	 */
	private List<StateListener> mListeners = new CopyOnWriteArrayList<StateListener>();
	private LyricSDcardMatch mFihLyricSDcardMatch;
	private LyricManager mBaiduLyricManager;
	private SearchManager mBaiduSearchManager;
	private Lrc123LyricSearcher mLrcDownloader;
	private LyricInfo mLyricInfo;
	/**
	 * Cloned snapshot of the info being downloaded; compared by equals with mLyricInfo to decide
	 * whether a finished download still belongs to the current track, and read by setState for the
	 * audio id it reports.
	 */
	private LyricInfo mLyricInfoDownloading;
	private boolean mIsDownloading;
	private Object mDownloadLock = new Object();
	private Handler mHandler;
	/**
	 * Counts callers that have reserved a download slot but not yet taken mDownloadLock;
	 * reserveTask keeps it at 0 or 1.
	 */
	private int stockTaskCount;
    
    private LyricLoader(Context context) {
    	// The handler runs on the looper of the thread that first calls getInstance, which is
    	// where handleMessage delivers search results.
    	mHandler = new Handler(this);
    	mFihLyricSDcardMatch = new LyricSDcardMatch();
    	mFihLyricSDcardMatch.setMatchedListener(this);
    	mLrcDownloader = new Lrc123LyricSearcher();
    	// One worker thread, so manual downloads and search-result downloads run one after
    	// another, never in parallel.
    	mExecutor = Executors.newSingleThreadExecutor();
    }
    
    public static LyricLoader getInstance(Context context) {
		if (null == sInstance) {
			synchronized (LyricLoader.class) {
				if (null == sInstance) {
					sInstance = new LyricLoader(context);
				}
			}
		}
		return sInstance;
	}
    
    public void setPlayService(MediaPlaybackService service, Context context) {
    	mService = service;
    	mContext = context;
    	// Must run before loadLyric and any download: mContext is null until here, and both
    	// isDeskLrcOn and isAutoDownloadOn read it.
    	obtainBaiduLyricManager();
    }
    
    private void obtainBaiduLyricManager() {
    	if (mBaiduLyricManager == null) {
    		mBaiduLyricManager = OnlineManagerEngine.getInstance(mContext).getLyricManager(mContext);
    	}
    	if (mBaiduSearchManager == null) {
    		mBaiduSearchManager = OnlineManagerEngine.getInstance(mContext).getSearchManager(mContext);
    	}
    }
    
    public void setLyricList(List<LyricSentence> result) {
    	// Copies into a Vector so clearing it later never touches the parser's list, and each call
    	// on it is synchronized across worker and UI threads.
    	mFihLyricSentenceList = new Vector<LyricSentence>(result);
	}
    
    public List<LyricSentence> getLyricList() {
        return mFihLyricSentenceList;
    }
    
    public boolean loadLyric() {
    	// A match or parse already in flight wins; returning false keeps a second one from
    	// starting.
    	if (State.STATE_MATCHING.equals(getState()) || State.STATE_PARSING.equals(getState())) {
    		return false;
    	}
    	Log.d(TAG, "+loadLyric isDeskLrcOn() = " + isDeskLrcOn());
		// isLrcMode always returns true, so this branch is taken only when no playback service has
		// been set.
		if (!(isDeskLrcOn() || isLrcMode())||mService == null) {
			if (null != mFihLyricSentenceList) {
				mFihLyricSentenceList.clear();
			}
        	notifyChangeLyricState("com.melrolia.music.nolyric");
        	return false;
        } else {
        	Log.d(TAG, "@loadLyric start this = " + this);
        	long audioId = -1;
        	if (mService != null) audioId = mService.getAudioId();
        	// Still -1, the default above, means there is no track id, so nothing starts and the
        	// state is left unchanged.
        	if (audioId == -1) return false;
        	if (getLyricInfo() != null) {
	        	if (audioId == getLyricInfo().getAudioId()) {
	        		// Same track already parsed: replay the completion to listeners and
	        		// rebroadcast showlyric instead of reading the file again. While it is still
	        		// downloading, return true and let the download finish; any other state falls
	        		// through and matches again.
	        		if (State.STATE_PARSING_COMPLETE.equals(getState())) {
	        			Log.d(TAG, "@loadLyric already loaded and success");
	        			onParseLyricFileConmplete(true, getLyricInfo().getAudioId());
	        			notifyChangeLyricState("com.melrolia.music.showlyric");
	        			return true;
	        		} else if (State.STATE_DOWNLOADING.equals(getState())) {
	        			return true;
	        		}
	        	} else {
	        		Log.d(TAG, "@loadLyric mAudioId = " + audioId);
	        		// A new track reuses the existing LyricInfo object, refilling its id and tags
	        		// from the service.
	        		getLyricInfo().setAudioId(audioId);
	                getLyricInfo().setLyricInfo(mService);
	        	}
        	} else {
        		setLyricInfo(new LyricInfo());
        		getLyricInfo().setAudioId(audioId);
                getLyricInfo().setLyricInfo(mService);
        	}
        	String filePath = getLyricInfo().getLyricPath();
        	// Without a lyric path there is nothing to look for; STATE_NO_LYRIC_MATCHING fires no
        	// listener callback in setState.
        	if (filePath != null) {
        		setState(State.STATE_MATCHING);
        		mFihLyricSDcardMatch.matchSDFile(filePath);
        	} else {
        		setState(State.STATE_NO_LYRIC_MATCHING);
        	}
        }
		return true;
    }
    
    public long getCurrentTime() {
    	return mService != null ? mService.position() : 0;
    }
    
	@Override
	public void onParseComplete(boolean isLyc, List<LyricSentence> fihLyricSentenceList) {
		Log.d(TAG, "+onParseComplete isLyc=" + isLyc);
		// A null list is the parser's failure signal; any non-null list, even an empty one, counts
		// as parsed.
		if (fihLyricSentenceList != null) {
			setLyricList(fihLyricSentenceList);
			// setState already fires onParseLyricFileConmplete(true, ...) for this state, so no
			// separate callback is needed.
			setState(State.STATE_PARSING_COMPLETE);
			notifyChangeLyricState("com.melrolia.music.showlyric");
		} else {
			Log.d(TAG, "onParseComplement LYRIC_NOT_FOUND");
			setState(State.STATE_PARSING_FAIL);
			if (null != mFihLyricSentenceList) {
				mFihLyricSentenceList.clear();
			}
        	notifyChangeLyricState("com.melrolia.music.nolyric");
		}
	}

	@Override
	public void onMatchComplete(boolean ismatch, String lyricPath) {
		Log.d(TAG, "+onMatchComplete lyricPath = " + lyricPath);
		// Runs on the matcher's worker thread, so the automatic download below also runs
		// synchronously on that thread.
		if (ismatch && null != lyricPath) {
			parseLrcFile(lyricPath);
		} else {
			Log.d(TAG, "@onMatchComplete LYRIC_NOT_FOUND");
			setState(State.STATE_NO_LYRIC_MATCHING);
        	notifyChangeLyricState("com.melrolia.music.nolyric");
        	onMatchLyricFileComplete(false);
        	if (isAutoDownloadOn(mContext)) {
        		downloadLrc(false);
        	}
		}
	}
	
	private void parseLrcFile(String lyricPath) {
		File lyricFile = new File(lyricPath);
    	FihLyricParse mFihLyricParse = FihLyricParse.getInstance();
    	mFihLyricParse.setParseedListener(LyricLoader.this);
    	// PARSING is set before reading so loadLyric refuses new requests until onParseComplete
    	// arrives.
    	setState(State.STATE_PARSING);
    	mFihLyricParse.readerLyric(lyricFile, true);
	}
	
    private void downloadLrc(boolean isManual) {
    	Log.d(TAG, "+downloadLrc stockTaskCount = " + stockTaskCount);
    	// Slot gate example: A holds mDownloadLock with the count back at 0, B reserves (count 1)
    	// and waits, and C finds count 1 and returns at once. At most one caller ever queues
    	// behind the running download.
    	if (!MusicUtils.isNetworkAvailable(mContext)) {
    		toastNoConnectionAlert();
    	} else if (!reserveTask()) {
    		// another download is already waiting for the lock
    	} else {
	    	synchronized (mDownloadLock) {
	    		releaseTask();
	    		// Automatic requests are skipped when the last download target equals the current
	    		// info, while manual ones always proceed. getLyricInfo must be non-null here, so
	    		// loadLyric has to have run.
	    		if (!isManual && mLyricInfoDownloading != null && mLyricInfoDownloading.equals(getLyricInfo())) return;
				// The clone is taken before setState(STATE_DOWNLOADING) because that state's
				// callback reads mLyricInfoDownloading; the copy also keeps later edits to
				// mLyricInfo out of this download.
				mLyricInfoDownloading = getLyricInfo().clone();
	        	setState(State.STATE_DOWNLOADING);
	        	
	        	setIsDownloading(true);

	    		if (mBaiduLyricManager != null) {
	    			// Direct lookup by track and artist comes first. If it gives no URL, or the
	    			// info has no lyric path, the search manager is tried, and when that also
	    			// fails listeners get RESULT_FAIL_NOT_FOUND.
	    			String url = mBaiduLyricManager.getLyricUrlSync(mLyricInfoDownloading.getTrackName(), mLyricInfoDownloading.getArtistName());
	            	if (!TextUtil.isEmpty(url) && !TextUtil.isEmpty(mLyricInfoDownloading.getLyricPath())) {
	                	downloadLrc(url, mLyricInfoDownloading.getLyricPath());
	            	} else if (mBaiduSearchManager != null) {
	            		String urlFromSearch = mBaiduSearchManager.searchLyricSync(mLyricInfoDownloading.getTrackName(), mLyricInfoDownloading.getArtistName());
	            		if (!TextUtil.isEmpty(urlFromSearch) && !TextUtil.isEmpty(mLyricInfoDownloading.getLyricPath())) {
	                    	downloadLrc(urlFromSearch, mLyricInfoDownloading.getLyricPath());
	            		} else {
	            			setState(State.STATE_NO_LYRIC_DOWNLOADING, RESULT_FAIL_NOT_FOUND);
	            		}
	            	}
	        	}
	        	
	        	setIsDownloading(false);
	        }
	    	Log.d(TAG, "-downloadLrc");
    	}
    }
    
    private void downloadLrc(String url, String lyricPath) {
    	// Both call sites in downloadLrc(boolean) check these values before calling.
    	if (TextUtil.isEmpty(url) || TextUtil.isEmpty(lyricPath)) throw new IllegalArgumentException("Url or lyric path can not be empty");
    	// Listeners hear RESULT_SUCCESSFUL before parsing starts, and parsing happens only if the
    	// current info still equals the download snapshot.
    	if (CommonDownloadUtil.downloadFile(url, lyricPath)) {
    		setState(State.STATE_DOWNLOADING_COMPLETE);
    		if (mLyricInfoDownloading.equals(getLyricInfo())) parseLrcFile(mLyricInfoDownloading.getLyricPath());
    	} else {
    		setState(State.STATE_NO_LYRIC_DOWNLOADING, RESULT_FAIL_DOWNLOAD);
    	}
    }
    
    /**
     * Synchronized on the instance, a separate monitor from mDownloadLock, so reserving never
     * waits on a running download.
     */
    private synchronized boolean reserveTask() {
    	if (stockTaskCount > 0) return false;
    	stockTaskCount ++;
    	return true;
    }

    private synchronized void releaseTask() {
    	stockTaskCount --;
    }

    private void toastNoConnectionAlert() {
    	// Downloads run on worker threads, so the toast is posted to the main looper.
    	new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(mContext, R.string.toast_no_connection, Toast.LENGTH_SHORT).show();
			}
		});
    }
    
    private void toastUpdateSuccessOrNot(final boolean ifSuccess) {
    	new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if(ifSuccess){
					Toast.makeText(mContext, R.string.update_lyric_success, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(mContext, R.string.update_lyric_fail, Toast.LENGTH_SHORT).show();					
				}
				
			}
		});
    }
        
    private void onDownloading(LyricInfo lyricInfo) {
    	for (StateListener listener : mListeners) {
    		listener.onDownloading(lyricInfo);
    	}
    }
    
    private void onFinishDownloading(int resultCode, long audioId) {
    	for (StateListener listener : mListeners) {
    		listener.onFinishDownloading(resultCode, audioId);
    	}
    }
    
    private void onFinishDownloading(boolean isSuccess, long audioId) {
    	for (StateListener listener : mListeners) {
    		listener.onFinishDownloading(isSuccess, audioId);
    	}
    }
    
    private void onMatchLyricFileComplete(boolean isSuccess) {
    	for (StateListener listener : mListeners) {
    		listener.onMatchLyricFileComplete(isSuccess);
    	}
    }
    
    private void onParseLyricFileConmplete(boolean isSuccess, long audioId) {
    	for (StateListener listener : mListeners) {
    		listener.onParseLyricFileConmplete(isSuccess, audioId);
    	}
    }
    
    private void onFinishSearching(SearchResults searchResults) {
    	for (StateListener listener : mListeners) {
    		listener.onFinishSearching(searchResults);
    	}
    }
    
    private void notifyChangeLyricState(String what) {
    	Log.d(TAG, "notifyChange = " + what);
    	Intent intent = new Intent(what);
		mContext.sendBroadcast(intent);
    }
    
    public void setState(State state) {
    	// This state needs a real result code, because the one-argument form would pass 0, which
    	// equals RESULT_SUCCESSFUL.
    	if (state.equals(State.STATE_NO_LYRIC_DOWNLOADING)) throw new IllegalArgumentException("Must have fail error code.\n Please use setState(State state, int _failErrorCode).");
    	setState(state, 0);
    }
    
    public void setState(State state, int _failErrorCode) {
    	if (state != null) {
    		mState = state;
    		// Maps states to listener callbacks; states not listed here only update mState. The
    		// download branches read mLyricInfoDownloading and the parse branches read
    		// getLyricInfo, so each must be set before its state.
    		if (state.equals(State.STATE_DOWNLOADING)) {
    			onDownloading(mLyricInfoDownloading);
    		} else if (state.equals(State.STATE_DOWNLOADING_COMPLETE)) {
    			onFinishDownloading(RESULT_SUCCESSFUL, mLyricInfoDownloading.getAudioId());
    		} else if (state.equals(State.STATE_NO_LYRIC_DOWNLOADING)) {
    			onFinishDownloading(_failErrorCode, mLyricInfoDownloading.getAudioId());
    		} else if (state.equals(State.STATE_PARSING_COMPLETE)) {
    			onParseLyricFileConmplete(true, getLyricInfo().getAudioId());
    		} else if (state.equals(State.STATE_PARSING_FAIL)) {
    			onParseLyricFileConmplete(false, getLyricInfo().getAudioId());
    		}
    	}
    }
    
    /**
     * Lets a caller fire its own callback, for example with an audio id other than the snapshot's.
     */
    public void setStateWithoutCallback(State state) {
    	if (state != null) {
    		mState = state;
    	}
    }
    
    public State getState() {
    	return mState;
    }
    
    public boolean isLrcMode() {
    	return true;
    }
    
    public boolean isDeskLrcOn() {
    	return DeskLrcController.isDeskLrcMode(mContext);
    }
    
    public static boolean isAutoDownloadOn(Context context) {
		Log.d(TAG, "+isAutoDownloadOn");
    	if (context == null) throw new IllegalArgumentException("context is null");
    	// Reads the app's private settings file; the flag is off when it was never written.
    	SharedPreferences currentPrefs = context.getSharedPreferences("SettingPrefsFile", Context.MODE_PRIVATE);
    	return currentPrefs.getBoolean(SETTING_PREF_AUTO, false);
    }

	public void manuallyDownload(String songName, String artistName) {
		// The names are written into the current info before the download is queued, so the
		// download searches with them.
		amendLyricInfo(songName, artistName);
		manuallyDownload();
	}
	
	public void downloadSearchResult(final SearchResult result) {
		mExecutor.execute(new Runnable() {
			public void run() {
	        	setIsDownloading(true);
	        	// Writes to the lyric path of the last download snapshot, so an earlier
	        	// downloadLrc must have set mLyricInfoDownloading.
	        	if (CommonDownloadUtil.downloadFile(result.getDownloadUrl(), mLyricInfoDownloading.getLyricPath())) {
	        		setState(State.STATE_DOWNLOADING_COMPLETE);
	        		if (mLyricInfoDownloading.equals(getLyricInfo())) parseLrcFile(mLyricInfoDownloading.getLyricPath());
	        	} else {
	        		setState(State.STATE_NO_LYRIC_DOWNLOADING, RESULT_FAIL_DOWNLOAD);
	        	}
	        	setIsDownloading(false);
			}
		});
	}
	
	public void downloadSearchResult(final SearchResults results) {
		mExecutor.execute(new Runnable() {
			public void run() {
	        	setIsDownloading(true);
	        	if (CommonDownloadUtil.downloadFile(results.getSelectedResult().getDownloadUrl(), results.getLyricPath())) {
	        		// Skips the callback because setState would report the snapshot's audio id;
	        		// success is reported with the results' own id instead. The file is parsed and
	        		// the toast shown only if the results belong to the current track.
	        		setStateWithoutCallback(State.STATE_DOWNLOADING_COMPLETE);
	        		onFinishDownloading(RESULT_SUCCESSFUL, results.getAudioId());
	        		if (results.getInfo().equals(getLyricInfo())) {
	        			parseLrcFile(results.getLyricPath());
	        			toastUpdateSuccessOrNot(true);
	        		}
	        	} else {
	        		setState(State.STATE_NO_LYRIC_DOWNLOADING, RESULT_FAIL_DOWNLOAD);
	        		toastUpdateSuccessOrNot(false);
	        	}
	        	setIsDownloading(false);
			}
		});
	}
	
	public void amendLyricInfo(String songName, String artistName) {
		// Edits the shared LyricInfo in place, which also changes what equals compares against
		// mLyricInfoDownloading.
		getLyricInfo().setTrackName(songName);
		getLyricInfo().setArtistName(artistName);
	}
	
	public void manuallyDownload() {
		mExecutor.execute(new Runnable() {
			public void run() {
	        	downloadLrc(true);
			}
		});
	}

    public void addListener(StateListener listener) {
    	if(listener != null)mListeners.add(listener);
    }
    
    public void removeListener(StateListener listener) {
    	if(listener != null)mListeners.remove(listener);
    }
    
    public void setLyricInfo(LyricInfo lyricInfo) {
    	mLyricInfo = lyricInfo;
    }
    
    public LyricInfo getLyricInfo() {
    	return mLyricInfo;
    }
    
    public void setIsDownloading(boolean isDownloading) {
    	mIsDownloading = isDownloading;
    }
    
	public boolean isDownloading() {
		return mIsDownloading;
	}

	public void manuallyUpdate(String songName, String artistName) {
		final LyricInfo info = getLyricInfo();
		info.setTrackName(songName);
		info.setArtistName(artistName);
		// A throwaway single-thread executor, shut down right after queuing, so its thread ends
		// when the search is done.
		ExecutorService exec = Executors.newSingleThreadExecutor();
		exec.execute(new Runnable() {
			public void run() {
				List<SearchResult> resultList = new ArrayList<SearchResult>(MAX_COUNT);
				// mBaiduLyricManager is dereferenced without a check here, so setPlayService must
				// have run.
				String url = mBaiduLyricManager.getLyricUrlSync(info.getTrackName(), info.getArtistName());
				if (url == null && mBaiduSearchManager != null) {
					url = mBaiduSearchManager.searchLyricSync(info.getTrackName(), info.getArtistName());
				}
				if (url != null) {
					SearchResult resultFromBaidu = new SearchResult();
					resultFromBaidu.setSongName(info.getTrackName());
					resultFromBaidu.setArtistName(info.getArtistName());
					resultFromBaidu.setDownloadUrl(url);
					resultFromBaidu.setFrom(R.string.from_baidu);
					resultList.add(resultFromBaidu);
				}
				// Keeps the total at MAX_COUNT: with an online URL found, that is 1 entry plus 4
				// requested from the other searcher; without one, all 5 are requested from it.
				int addCount = MAX_COUNT - resultList.size();
				resultList.addAll(mLrcDownloader.search(addCount, info));
				SearchResults results = new SearchResults(info, resultList, SearchResults.TYPE_UPDATE);
				// Sent to mHandler so onFinishSearching reaches listeners on the handler's thread,
				// not on this worker.
				Message msg = Message.obtain(mHandler, MSG_UPDATE_SUCCESS, results);
				msg.sendToTarget();
			}
		});
		exec.shutdown();
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean isHandled = false;
		// Returning false for other codes lets Handler fall back to its own handleMessage.
		switch (msg.what) {
		case MSG_UPDATE_SUCCESS:
			onFinishSearching((SearchResults) msg.obj);
			isHandled = true;
			break;
		default:
			break;
		}
		return isHandled;
	}
}
