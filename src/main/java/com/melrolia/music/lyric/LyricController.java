/*
 * Connects a shared LyricLoader to a lyric panel's views and to the playback service, and turns
 * loader state changes into what the panel shows: a searching indicator, a download button, or the
 * lyrics. inflateLyricLayout must come first, because it finds the views, wires the buttons and
 * registers the state listener. setLyricViewService then supplies the service that is used for
 * track names and current-track checks. Most listener callbacks post their view changes through a
 * Handler, and only while the activity is resumed; search results that arrive at other times wait
 * in mBackgroundResults until setActiveActivity shows them. Offset saves and lyric deletion touch
 * the lyric file on a one-shot background thread.
 */
package com.melrolia.music.lyric;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.melrolia.music.IMediaPlaybackService;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.utls.LyricFileUtils;
import com.melrolia.music.utls.MusicLog;
import com.melrolia.music.utls.NetUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LyricController {

	private LyricView mLyricView;
	private static final String TAG = "LyricController";
	private View mSearchingLyricProgressView;
	private ImageView mBaiduIcon;
	private View mAdjustLyricView;
	private ImageButton mAddBtn;
	private ImageButton mReduceBtn;
	private Handler mHandler;
	/**
	 * True from adjustLyric until finishAdjust or cancelAdjust; isAdjusting reports it.
	 */
	private boolean adjustMode;
	private static final String DIALOG_TAG_RESULTS = "results";
	private static final String DIALOG_TAG_DOWNLOAD = "download_info";

	private LyricLoader mLyricLoader;
	private Activity mActivity;
	/**
	 * Set only by showLyricOnView and cleared by deleteLyric.
	 */
	private boolean mHasLyric;
	private Button mDownloadBtn;
	/**
	 * Search results that arrived while the activity was not resumed. setActiveActivity consumes
	 * them once, or clearResults drops them.
	 */
	private SearchResults mBackgroundResults;
	
	/**
	 * Null until set, and nulled again when the lyric view detaches; the download-finished
	 * handlers skip their work while it is null.
	 */
	private IMediaPlaybackService mIService;

	public LyricController(Activity activity) {
		this.mActivity = activity;
		// A Handler made with no arguments is bound to the looper of the constructing thread, so
		// every posted runnable runs there.
		this.mHandler = new Handler();
		mLyricLoader = LyricLoader.getInstance(activity
				.getApplicationContext());
	}

	public boolean hasLyric() {
		return mHasLyric;
	}
	
	/*
	 * This method is called to adjust the active activity
	 * so that we can perform UI operations on dialog fragments
	 */
	public void setActiveActivity(Activity activity) {
		this.mActivity = activity;
		if(mLyricLoader != null) {
			if(mBackgroundResults != null) {
				// The field is cleared before posting, so a second call before the post runs
				// cannot show the same results twice.
				final SearchResults results = mBackgroundResults;
				mBackgroundResults = null;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The audio id is read when the runnable runs, from the loader's current
						// lyric info.
						long audioId = mLyricLoader.getLyricInfo().getAudioId();
						SearchResultsDialog dialog = SearchResultsDialog.newInstance(
								audioId, results);
						dialog.show(mActivity.getFragmentManager(), DIALOG_TAG_RESULTS);
					}
				});
			}
			else {
				// With no pending results, the panel is restored to match the loader: the
				// searching indicator while a download runs, or the download button in the
				// no-lyric state.
				if(mLyricLoader.isDownloading()) {
					displaySearching();
				} else if(State.STATE_NO_LYRIC_DOWNLOADING.equals(mLyricLoader.getState())) {
					displayNoLyric();
				}				
			}
		}
	}

	public void setBaiduIconVisibility(int visibility) {
		mBaiduIcon.setVisibility(visibility);
	}

	/**
	 * setBaiduIconVisibility and the adjust methods use views found here without null checks, so
	 * this must run before them.
	 */
	public View inflateLyricLayout(LayoutInflater mInflater) {
		View layout = mInflater.inflate(R.layout.lyric_viewgroup, null);
		mLyricView = (LyricView) layout.findViewById(R.id.lyric_view);
		mBaiduIcon = (ImageView) layout.findViewById(R.id.baidu_logo);
		mSearchingLyricProgressView = layout.findViewById(R.id.searching_lyric);
		mDownloadBtn = (Button) layout.findViewById(R.id.download_lyric_btn);
		mAdjustLyricView = layout.findViewById(R.id.adjust_lyric);
		mAddBtn = (ImageButton) layout.findViewById(R.id.btn_adjust_lyric_add);
		mReduceBtn = (ImageButton) layout
				.findViewById(R.id.btn_adjust_lyric_reduce);
		mAddBtn.setOnClickListener(mBtnClickListener);
		mReduceBtn.setOnClickListener(mBtnClickListener);
		mDownloadBtn.setOnClickListener(mBtnClickListener);
		// The listener stays registered until the lyric view detaches or
		// ensureToRemoveStateListener runs.
		mLyricLoader.addListener(mStateListener);
		mLyricView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			
			@Override
			public void onViewDetachedFromWindow(View v) {
				mLyricLoader.removeListener(mStateListener);
				mIService = null;
			}
			
			@Override
			public void onViewAttachedToWindow(View v) {
				//do nothing here
			}
		});
		// A download that began before the layout existed is shown at once, not only on the next
		// callback.
		initSearchingLyricProgressView();
		return layout;
	}
	
	/**
	 * One listener serves all three buttons and dispatches on the view id.
	 */
	private View.OnClickListener mBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_adjust_lyric_add) {
				delayLrc();
			} else if (v.getId() == R.id.btn_adjust_lyric_reduce) {
				bringForwardLrc();
			} else if (v.getId() == R.id.download_lyric_btn) {
				downloadLyric();
			}
		}
	};

	private void initSearchingLyricProgressView() {
		if (State.STATE_DOWNLOADING
				.equals(mLyricLoader.getState())) {
			displaySearching();
		}
	}

	/**
	 * The null checks let this run before the layout is inflated.
	 */
	private void displaySearching() {
		Log.d(TAG, "+displaySearching");
		if (mLyricView != null)
			mLyricView.setFlagHasLyric(false);
		if (mSearchingLyricProgressView != null)
			mSearchingLyricProgressView.setVisibility(View.VISIBLE);
		if (mDownloadBtn != null)
			mDownloadBtn.setVisibility(View.GONE);
		Log.d(TAG, "-displaySearching");
	}
	
	public void displayNoLyric() {
		Log.d(TAG, "+displayNoLyric");
		if (mLyricView != null)
			mLyricView.setFlagHasLyric(false);
		if (mSearchingLyricProgressView != null)
			mSearchingLyricProgressView.setVisibility(View.GONE);
		if (mDownloadBtn != null)
			mDownloadBtn.setVisibility(View.VISIBLE);
		Log.d(TAG, "-displayNoLyric");
	}

	public void setIService(IMediaPlaybackService service) {
		this.mIService = service;
	}

	public void setLyricViewService(IMediaPlaybackService service) {
		setIService(service);
		if (mLyricView != null)
			mLyricView.setPlayService(service);
	}

	public void beginLoadLyric() {
		if (mLyricView != null)
			mLyricView.beginLoadSongLyric();
	}

	/**
	 * Hides the progress view and shows the download button only when there is no lyric. The
	 * result is recorded in mHasLyric for hasLyric.
	 */
	public void showLyricOnView(boolean show) {
		Log.d(TAG, "+showLyricOnView show = " + show);
		if (mSearchingLyricProgressView != null)
			mSearchingLyricProgressView.setVisibility(View.GONE);
		if (mDownloadBtn != null) {
			if (show)
				mDownloadBtn.setVisibility(View.GONE);
			else
				mDownloadBtn.setVisibility(View.VISIBLE);
		}

		if (mLyricView != null)
			mLyricView.setFlagHasLyric(show);
		mHasLyric = show;
		Log.d(TAG, "-showLyricOnView");
	}

	private void setLyricScrollable(boolean scrollable) {
		if (mLyricView != null)
			mLyricView.setScrollable(scrollable);
	}

	/**
	 * Each press adds 1000 to the view's offset and bringForwardLrc subtracts 1000, so one press
	 * of each cancels out.
	 */
	private void delayLrc() {
		if (mLyricView != null)
			mLyricView.changeOffset(1000);
	}

	private void bringForwardLrc() {
		if (mLyricView != null)
			mLyricView.changeOffset(-1000);
	}

	/**
	 * Without a network this only shows a toast. Otherwise the confirmation dialog is prefilled
	 * with the service's current track and artist; a RemoteException is logged and no dialog
	 * appears.
	 */
	private void downloadLyric() {
		if (!MusicUtils.isNetworkAvailable(mActivity)) {
			Toast.makeText(mActivity, R.string.toast_no_connection,
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				String songName = mIService.getTrackName();
				String artistName = mIService.getArtistName();
				DownloadConfirmDialog dialog = DownloadConfirmDialog.newInstance(
						songName, artistName);
				dialog.show(mActivity.getFragmentManager(), DIALOG_TAG_DOWNLOAD);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Passes the new track id to a results dialog found by its tag; does nothing if no such dialog
     * is showing.
     */
    public void onMetaChange(long curId){
		SearchResultsDialog dialog = (SearchResultsDialog)
				mActivity.getFragmentManager().findFragmentByTag(DIALOG_TAG_RESULTS);
		if(dialog != null) {
			dialog.onMetaChange(curId);
		}
    }
    
    /**
     * The searching view is shown before the request starts, so the panel reflects it at once;
     * nothing happens while mActivity is null.
     */
    public void doSearchLrc(String songName, String artistName) {
    	if (mActivity != null) {
			if (NetUtil.isNetworkConnected(mActivity)) {
				displaySearching();
				mLyricLoader.manuallyDownload(songName, artistName);
			} else {
				Toast.makeText(mActivity,
						R.string.network_not_available,
						Toast.LENGTH_LONG).show();
			}
		}
    }
    
    /**
     * Same flow as doSearchLrc, but the loader's update path is used.
     */
    public void doUpdateLrc(String songName, String artistName) {
    	if (mActivity != null) {
			if (NetUtil.isNetworkConnected(mActivity)) {
				displaySearching();
				mLyricLoader.manuallyUpdate(songName, artistName);
			} else {
				Toast.makeText(mActivity,
						R.string.network_not_available,
						Toast.LENGTH_LONG).show();
			}
		}
    }
    
    /**
     * Unlike doSearchLrc, this makes no network check.
     */
    public void doDownload(SearchResults results) {
    	displaySearching();
		mLyricLoader.downloadSearchResult(results);
    }
    
    /**
     * Download-type results fall back to the no-lyric panel. Any other type restores the lyric
     * view as parsed and hides both the indicator and the button. In both cases the loader state
     * is set without a callback, and the views are updated here directly.
     */
    public void doCancel(SearchResults results) {
		if(results.getType() == SearchResults.TYPE_DOWNLOAD) {
    		mLyricLoader.setStateWithoutCallback(State.STATE_NO_LYRIC_DOWNLOADING);
    		displayNoLyric();
    	} else {
    		mLyricLoader.setStateWithoutCallback(State.STATE_PARSING_COMPLETE);
    		if (mLyricView != null)
    			mLyricView.setFlagHasLyric(true);
    		if (mSearchingLyricProgressView != null)
    			mSearchingLyricProgressView.setVisibility(View.GONE);
    		if (mDownloadBtn != null) 
    			mDownloadBtn.setVisibility(View.GONE);
    	}
    }

	private boolean isActivityResumed() {
		return mActivity != null && mActivity.isResumed();
	}
	
	public void clearResults() {
		mBackgroundResults = null;
	}

	private LyricLoader.StateListener mStateListener = new LyricLoader.StateListener() {

		@Override
		public void onMatchLyricFileComplete(final boolean isSuccessful) {
			if(isActivityResumed()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!isSuccessful) {
							if (mLyricLoader.isDownloading()
									&& LyricLoader.isAutoDownloadOn(mActivity)) {
								displaySearching();
							} else {
								showLyricOnView(false);
							}
						}
					}
				});
			}
		}

		@Override
		public void onParseLyricFileConmplete(final boolean isSuccessful, long audioId) {
			if(isActivityResumed()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showLyricOnView(isSuccessful);
					}
				});
			}
		}

		@Override
		public void onDownloading(LyricInfo lyricInfo) {
			if(isActivityResumed()) {
				Log.d(TAG, "+onDownloading:" + lyricInfo);
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Log.d(TAG, "@onDownloading show searching");
						displaySearching();
					}
				});
				Log.d(TAG, "-onDownloading");
			}
		}

		@Override
		public void onFinishDownloading(final boolean isSucceed, final long audioId) {
			Log.d(TAG, "+onFinishDownloading: isSucceed = " + isSucceed
					+ ", isActivityResumed = " + isActivityResumed());
			if(isActivityResumed()) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						try {
							if (mIService != null
									&& audioId == mIService.getAudioId()) {

								Log.d(TAG, "@onFinishDownloading: @isSucceed = "
										+ isSucceed);
								if (isSucceed) {
									mSearchingLyricProgressView
											.setVisibility(View.GONE);
									mDownloadBtn.setVisibility(View.GONE);
								} else {
									Toast.makeText(mActivity,
											R.string.download_fail,
											Toast.LENGTH_SHORT).show();
									displayNoLyric();
								}
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}

		@Override
		public void onFinishSearching(final SearchResults result) {
			Log.d(TAG, "+onFinishSearching result = " + result.getResults().size());
			if(!isActivityResumed()) {
				// Results that arrive while the activity is not resumed are stored, and
				// setActiveActivity shows them later. While resumed, an empty result list says that
				// nothing was found and puts the view back as cancelling it would.
				mBackgroundResults = result;
			} else 	if (result.getResults().size() > 0) {
				// Unlike the other callbacks, this shows the dialog directly instead of posting
				// it.
				long audioId = mLyricLoader.getLyricInfo().getAudioId();
				SearchResultsDialog dialog = SearchResultsDialog.newInstance(
						audioId, result);
				dialog.show(mActivity.getFragmentManager(), DIALOG_TAG_RESULTS);
			} else {
				Toast.makeText(mActivity, R.string.lyric_not_found_online, Toast.LENGTH_SHORT)
						.show();
				doCancel(result);
			}

		}

		@Override
		public void onFinishDownloading(final int resultCode, final long audioId) {
			Log.d(TAG, "+onFinishDownloading: resultCode = " + resultCode
					+ ", isActivityResumed = " + isActivityResumed());
			if(isActivityResumed()) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						try {
							if (mIService != null
									&& audioId == mIService.getAudioId()) {
								Log.d(TAG, "@onFinishDownloading: resultCode = "
										+ resultCode);
								if (resultCode == 0) {
									mSearchingLyricProgressView
											.setVisibility(View.GONE);
									mDownloadBtn.setVisibility(View.GONE);
								} else if (resultCode == 1) {
									Toast.makeText(mActivity,
											R.string.lyric_not_found_online,
											Toast.LENGTH_SHORT).show();
									displayNoLyric();
								} else if (resultCode == 2) {
									Toast.makeText(mActivity,
											R.string.download_fail,
											Toast.LENGTH_SHORT).show();
									displayNoLyric();	
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}

	};

	public boolean isAdjusting() {
		return this.adjustMode;
	}

	/**
	 * Scrolling is turned off while the offset buttons are shown; the layout must already be
	 * inflated.
	 */
	public void adjustLyric() {
		this.adjustMode = true;
		setLyricScrollable(false);
		mAdjustLyricView.setVisibility(View.VISIBLE);
	}

	/**
	 * Ends adjusting and saves the current offset.
	 */
	public void finishAdjust() {
		adjustMode = false;
		setLyricScrollable(true);
		// The offset is read and queued for the file write before applyOffset runs on the view.
		updateLrcFile();
		if (mLyricView != null)
			mLyricView.applyOffset();

		mAdjustLyricView.setVisibility(View.GONE);
	}

	private void updateLrcFile() {
		if (mLyricView != null) {
			// Path and offset are captured on the calling thread, and the background task uses
			// only these copies.
			final String path = mLyricLoader.getLyricInfo().getLyricPath();
			final int offset = mLyricView.getOffset();
			MusicLog.d(TAG, "@updateLrcFile path = " + path + ",offset = " + offset);
			// A zero offset means nothing to save, so no thread is started.
			if (offset != 0) {
				// A new single-thread executor serves each save; shutdown right after execute
				// still lets the queued task finish, and then the thread ends.
				ExecutorService exe = Executors.newSingleThreadExecutor();
				exe.execute(new Runnable() {
					@Override
					public void run() {
						LyricFileUtils.changeOffset(path, offset);

					}
				});
				exe.shutdown();
			}
		}
	}
	
	/**
	 * The panel switches to no-lyric first, then the file is deleted in the background, and the
	 * loader state is set to parsing failure without a callback.
	 */
	public void deleteLyric() {
		displayNoLyric();
		deleteLrcFile();
		mHasLyric = false;
		mLyricLoader.setStateWithoutCallback(State.STATE_PARSING_FAIL);
	}

	private void deleteLrcFile() {
		final String path = mLyricLoader.getLyricInfo().getLyricPath();
		ExecutorService exe = Executors.newSingleThreadExecutor();
		exe.execute(new Runnable() {
			@Override
			public void run() {
				LyricFileUtils.deleteFile(path);

			}
		});
		exe.shutdown();
	}

	/**
	 * Ends adjusting and discards the current offset.
	 */
	public void cancelAdjust() {
		adjustMode = false;
		setLyricScrollable(true);
		if (mLyricView != null)
			mLyricView.resetOffset();

		mAdjustLyricView.setVisibility(View.GONE);
	}
	
	/**
	 * Same flow as downloadLyric, except that 1 is passed as the dialog's first argument.
	 */
	public void updateLyric() {
		if (!MusicUtils.isNetworkAvailable(mActivity)) {
			Toast.makeText(mActivity, R.string.toast_no_connection,
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				String songName = mIService.getTrackName();
				String artistName = mIService.getArtistName();
				DownloadConfirmDialog dialog = DownloadConfirmDialog.newInstance(
						1, songName, artistName);
				dialog.show(mActivity.getFragmentManager(), DIALOG_TAG_DOWNLOAD);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void clearServiceOfLyricView() {
		if(mLyricView != null)
			mLyricView.release();
	}

	/**
	 * Removes the state listener from the LyricLoader.
	 */
	public void ensureToRemoveStateListener() {
		if(mStateListener != null) {
			mLyricLoader.removeListener(mStateListener);
		}
	}
}
