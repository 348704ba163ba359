/*
 * Shows the user's downloads on two swipeable pages. Page 0 lists songs still downloading, read
 * from the app's download provider. Page 1 lists finished songs, read from MediaStore rows whose
 * file path contains the music download path. Three asynchronous queries (downloading, downloaded
 * and liked paths) run in onStart and again whenever a content observer reports a change; the
 * observers only post messages to mHandler, which re-runs the queries, and QueryHandler swaps the
 * resulting lists into the two adapters. Between queries, MyDownloadManager progress callbacks
 * update the matching downloading entry in place, and the downloaded list keeps at most one row's
 * action menu open, tracked by mMenuPos.
 */
package com.melrolia.music.ui.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.music.download.DownloadManager;
import com.melrolia.music.CutActivity;
import com.melrolia.music.MusicDialogFragment;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.entity.DownloadSongData;
import com.melrolia.music.model.MyDownloadManager;
import com.melrolia.music.provider.DownLoadUtil;
import com.melrolia.music.provider.MusicLikeListUtil;
import com.melrolia.music.provider.MusicProvider;
import com.melrolia.music.ui.fragments.OnlineMusicUtils;
import com.melrolia.music.ui.view.DataList;
import com.melrolia.music.ui.view.ViewsPageAdapter;
import com.melrolia.music.utls.MusicLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyDownloadsActivity extends ControllBarActivity {
	private final static String TAG = "Music@MyDownloadsActivity";
	/**
	 * Tokens passed to startQuery and checked in onQueryComplete to tell which query a cursor
	 * answers; any token other than the first two is handled as the liked-paths query.
	 */
	private static final int TOKEN_QUERY_DOWNLOADING = 0;
	private static final int TOKEN_QUERY_DOWNLOADED = 1;
	private static final int TOKEN_QUERY_LIKE = 2;
	/**
	 * Message codes dispatched by DownloadHandler; observers and listeners send these instead of
	 * touching views, so the work runs on the handler's thread.
	 */
	private static final int MSG_DOWNLOADING_UPDATE = 0;
	private static final int MSG_LIKED_UPDATE = 1;
	private static final int MSG_DOWNLOADED_UPDATE = 2;
	private static final int MSG_UPDATE_BTN_ALL= 3;
	private static final int MSG_RESUME_AFTER_DELETE = 4;
	private static final int MSG_SHOW_DOWNLOADING = 5;
	private static final int MSG_SHOW_DOWNLOADED = 6;
	private static final int MSG_SENDING_DOWNLOADED_VIEW_UPDATE = 7;
	
	/**
	 * Item ids matched in onOptionsItemSelected; onCreateOptionsMenu adds OPT_DELETE_ALL when the
	 * downloaded page is showing.
	 */
	public static final int OPT_DOWNLOAD_ALL = 0;
	public static final int OPT_REMOVE_ALL = 1;
	public static final int OPT_DELETE_ALL = 2;
	public static final int OPT_MORE_MENU = 3;

	/**
	 * Application context taken in onCreate; observers are registered in onStart and unregistered
	 * in onStop through this same context's content resolver.
	 */
	private Context mContext;
	private ActionBar mActionBar;

	private ViewPager mDownloadPages;
	/**
	 * Position of the downloaded row whose action menu is open, or -1 when none is; bindView shows
	 * the menu area only on this row, so every change must be followed by notifyDataSetChanged for
	 * the other rows to collapse.
	 */
	private int mMenuPos = -1;
	private DataList mDownloadingList, mDownloadedList;
	private DownloadingAdapter mDownloadingAdapter;
	private DownloadedAdapter mDownloadedAdapter;
	private AsyncQueryHandler mQueryHandler;
	private MyDownloadManager mDManager;
	private DownloadingObserver mDownloadingObserver;
	private LikedObserver mLikedObserver;
	/**
	 * Built during field initialisation, so it is bound to the looper of the thread that creates
	 * the activity; observers created with a null handler get onChange on a binder thread and rely
	 * on this handler to reach that thread.
	 */
	private Handler mHandler = new DownloadHandler(this);
    /**
     * One toast reused by showToast, so a new message replaces the text of the visible one instead
     * of queuing another.
     */
    private Toast mToast = null;

	private TextView mDownloadingBtn, mDownloadedBtn;
	private View mDownloadingMark, mDownloadedMark;

	/**
	 * Captured in onPrepareOptionsMenu and null until then; hidden on the downloading page and
	 * shown on the downloaded page by highlightBtnBaseOnCurrPage.
	 */
	MenuItem mAutoPlayItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(R.string.my_download);
		mContext = this.getApplicationContext();
		mDManager = MyDownloadManager.getInstance(mContext);
		mQueryHandler = new QueryHandler(getContentResolver());

		LinearLayout l = (LinearLayout) findViewById(R.id.part_fragment);
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.local_downloads, l);

		// Must run before initSecondTitle, which reads mDownloadPages to pick the highlighted
		// title.
		initLists();
		initSecondTitle();
		
		boolean currenttab = getIntent().getBooleanExtra("ENTRY_DOWNLOADING", true);
		if(currenttab){
			showDownloadingImmediately();
		}else{
			showDownloadedImmediately();
		}
	}

	
	private void updatePauseBtnOnTitle(boolean isPause) {
	}

	/**
	 * True when no downloading entry has status 190 or 192, the states setState shows as waiting
	 * or with progress; set by updatePauseBtnBaseOnData. OPT_DOWNLOAD_ALL resumes the paused
	 * entries when true and pauses the active ones when false.
	 */
	private boolean mPauseFlag;
	private MenuItem mPauseMenuItem;
	/**
	 * Shared by both lists. On the downloaded list a tap plays every downloaded id from the tapped
	 * position; on the downloading list it toggles the tapped song's transfer.
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> list, View view, int position, long id) {
			if (mDownloadedList.isMyList((ListView) list)) {
				long[] list1 = getDownloadedIds();
				MusicUtils.playsongonly(mContext, list1, position);
			} else if (mDownloadingList.isMyList((ListView) list)) {
				DownloadSongData d = mDownloadingAdapter.getItem(position);
				// The status is re-read through DownLoadUtil rather than taken from d.getStatus(),
				// so the action follows the stored state even when the cached list lags. 193 and
				// 190 resume, 495 goes through the failed-song resume call, 192 pauses, and
				// anything else shows operation_fail.
				int status = DownLoadUtil.isDownloadSongPause(mContext, d.getAudioId());
				MusicLog.d(TAG, "@onItemClick status = " + status);
				if (status == 193) {
					mDManager.resumeDownloadSong(MyDownloadsActivity.this, d.getAudioId());
				} else if (status == 495) {
					mDManager.resumDownloadFailedSong(mContext, d.getAudioId() + "", d.getTitle());
				} else if (status == 192) {
					mDManager.pauseDownloadSong(mContext, d.getAudioId());
				} else if (status == 190) {
					mDManager.resumeDownloadSong(MyDownloadsActivity.this, d.getAudioId());
				} else {
					showToast(R.string.operation_fail);
				}
				// Only repaints with cached data; the new status reaches the row later through
				// mListener or the downloading observer.
				mDownloadingAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Shows listview_empty when nothing is downloading; otherwise asks for confirmation. The ids
	 * are collected inside the positive-button callback, so the deletion covers the list as it
	 * stands when the user confirms, not when the dialog opened.
	 */
	private void cancleDownloading() {
		if (mDownloadingAdapter == null || mDownloadingAdapter.getList() == null
				|| mDownloadingAdapter.getList().size() == 0) {
			showToast(R.string.listview_empty);
			return;
		}
		new AlertDialog.Builder(this).setMessage(R.string.delete_all_downloading_desc)
				.setPositiveButton(R.string.delete_confirm_button_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						mDManager.deleteDownloadSongList(mContext, getDownloadingIds());
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Same empty guard as cancleDownloading, then passes every downloaded id with this activity to
	 * MusicUtils.toDeleteDownloadSongs.
	 */
	protected void deleteAllDownloaded() {
		if (mDownloadedAdapter == null || mDownloadedAdapter.getList() == null
				|| mDownloadedAdapter.getList().size() == 0) {
			showToast(R.string.listview_empty);
			return;
		}
		MusicUtils.toDeleteDownloadSongs(this, getDownloadedIds());
	}

	/**
	 * Ids in adapter order; needs a non-null adapter list, which cancleDownloading checks before
	 * showing its dialog.
	 */
	private long[] getDownloadingIds() {
		List<DownloadSongData> d = mDownloadingAdapter.getList();
		long[] ids = new long[d.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = d.get(i).getAudioId();
		}
		return ids;
	}
	
	/**
	 * Filters a copy, so the adapter's own list is left intact, keeping only status 193 entries.
	 * Example: statuses [192, 193, 190, 193] give the ids of the second and fourth entries.
	 */
	private long[] getIdsPausedInDownloading() {
		List<DownloadSongData> d = new ArrayList<DownloadSongData>(mDownloadingAdapter.getList());
		for (Iterator<DownloadSongData> it = d.iterator(); it.hasNext();) {
			DownloadSongData data =  it.next();
			if (data.getStatus() != 193) {
				it.remove();
			}
		}
		long[] ids = new long[d.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = d.get(i).getAudioId();
		}
		return ids;
	}

	/**
	 * Keeps entries with status 190 or 192 from a copy of the list. With statuses [192, 193, 190,
	 * 193] this returns the ids of the first and third entries, the complement of
	 * getIdsPausedInDownloading for these states.
	 */
	private long[] getIdsOnGoingInDownloading() {
		List<DownloadSongData> d = new ArrayList<DownloadSongData>(mDownloadingAdapter.getList());
		for (Iterator<DownloadSongData> it = d.iterator(); it.hasNext();) {
			DownloadSongData data =  it.next();
			if (data.getStatus() != 190 && data.getStatus() != 192) {
				it.remove();
			}
		}
		long[] ids = new long[d.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = d.get(i).getAudioId();
		}
		return ids;
	}
	

	/**
	 * Ids follow the downloaded list's order (newest first, from the query's sort), so a row
	 * position passed with them to playsongonly points at the same song the user tapped.
	 */
	private long[] getDownloadedIds() {
		List<DownloadSongData> d = mDownloadedAdapter.getList();
		long[] ids = new long[d.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = d.get(i).getAudioId();
		}
		return ids;
	}

	/**
	 * Page 0 must be the downloading list and page 1 the downloaded list;
	 * highlightBtnBaseOnCurrPage, the title buttons, onCreateOptionsMenu and the showXImmediately
	 * methods all use these indexes.
	 */
	private void initLists() {
		mDownloadPages = (ViewPager) findViewById(R.id.pages_download);
		initDownloadingList();
		initDownloadedList();
		List<View> lists = new ArrayList<View>();
		lists.add(mDownloadingList);
		lists.add(mDownloadedList);
		ViewsPageAdapter adapter = new ViewsPageAdapter(lists);
		mDownloadPages.setAdapter(adapter);
		mDownloadPages.setOnPageChangeListener(mPageChangeListener);
	}

	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// invalidateOptionsMenu makes onCreateOptionsMenu run again, so the delete-all item
			// appears or disappears with the page.
			highlightBtnBaseOnCurrPage(position);
			invalidateOptionsMenu();
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * Only pages 0 and 1 are handled; any other index leaves the titles unchanged. The autoplay
	 * item is null-checked because the menu may not be prepared yet.
	 */
	private void highlightBtnBaseOnCurrPage(int i) {
		if (i == 0) {
			if (mAutoPlayItem != null) {
				mAutoPlayItem.setVisible(false);
			}
			mDownloadingBtn.setTextColor(getResources().getColor(R.color.local_download_title_hl));
			mDownloadedBtn.setBackground(null);
			mDownloadedBtn.setTextColor(getResources().getColor(R.color.local_download_title));
			mDownloadingMark.setVisibility(View.VISIBLE);
			mDownloadedMark.setVisibility(View.INVISIBLE);
		} else if (i == 1) {
			if (mAutoPlayItem != null) {
				mAutoPlayItem.setVisible(true);
			}
			mDownloadingBtn.setBackground(null);
			mDownloadingBtn.setTextColor(getResources().getColor(R.color.local_download_title));
			mDownloadedBtn.setTextColor(getResources().getColor(R.color.local_download_title_hl));
			mDownloadingMark.setVisibility(View.INVISIBLE);
			mDownloadedMark.setVisibility(View.VISIBLE);
		}
	}

	private void initDownloadingList() {
		mDownloadingList = new DataList(mContext);
		mDownloadingAdapter = new DownloadingAdapter(mContext);
		mDownloadingList.setListAdapter(mDownloadingAdapter);
		mDownloadingList.setOnItemClickListener(mItemClickListener);
	}

	private void initDownloadedList() {
		mDownloadedList = new DataList(mContext);
		mDownloadedAdapter = new DownloadedAdapter(mContext);
		mDownloadedList.setListAdapter(mDownloadedAdapter);
		mDownloadedList.setOnItemClickListener(mItemClickListener);
		// Only the downloaded list registers for a context menu; downloading rows offer just the
		// cancel icon.
		mDownloadedList.registerContextMenu(this);
	}

	private void initSecondTitle() {
		mDownloadingBtn = (TextView) findViewById(R.id.btn_downloading_page);
		mDownloadedBtn = (TextView) findViewById(R.id.btn_downloaded_page);
		mDownloadingBtn.setOnClickListener(mTitleBtnClickListener);
		mDownloadedBtn.setOnClickListener(mTitleBtnClickListener);
		mDownloadingMark = findViewById(R.id.downloading_mark);
		mDownloadedMark = findViewById(R.id.downloaded_mark);
		// Sets the initial highlight from the pager's current item; later changes arrive through
		// mPageChangeListener.
		highlightBtnBaseOnCurrPage(mDownloadPages.getCurrentItem());
	}
	
	private View.OnClickListener mTitleBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.btn_downloading_page) {
				mDownloadPages.setCurrentItem(0, true);
			} else if (view.getId() == R.id.btn_downloaded_page) {
				mDownloadPages.setCurrentItem(1, true);
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		registerMediaStateReceiver();
		// The downloading and liked observers are recreated on demand because onStop nulls them,
		// while mDownloadedObserver is one field instance reused across starts.
		if (mDownloadingObserver == null) {
			mDownloadingObserver = new DownloadingObserver(null);
		}
		mContext.getContentResolver().registerContentObserver(MusicProvider.DOWNLOAD_CONTENT_URI, true,
				mDownloadingObserver);

		mContext.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true,
				mDownloadedObserver);

		if (mLikedObserver == null) {
			mLikedObserver = new LikedObserver(null);
		}
		mContext.getContentResolver().registerContentObserver(MusicProvider.ISLIKED_CONTENT_URI, true, mLikedObserver);

		// Progress callbacks go to mListener only while the activity is started; onStop removes
		// it.
		if (mDManager != null) {
			mDManager.addListener(mListener);
		}

		startToLoadDownloadingData();
		startToLoadDownloadedData();
		startToLoadLike();
	}

	@Override
	public void onStop() {
		if (mDManager != null) {
			mDManager.removeListener(mListener);
		}

		if (mLikedObserver != null) {
			mContext.getContentResolver().unregisterContentObserver(mLikedObserver);
			mLikedObserver = null;
		}

		if (mDownloadedObserver != null) {
			mContext.getContentResolver().unregisterContentObserver(mDownloadedObserver);
		}

		if (mDownloadingObserver != null) {
			mContext.getContentResolver().unregisterContentObserver(mDownloadingObserver);
			mDownloadingObserver = null;
		}
		unregisterMediaStateReceiver();
		super.onStop();
	}

	/**
	 * Registered in onStart and unregistered in onStop; queuechanged is included in the filter,
	 * but onReceive acts only on metachanged and playstatechanged.
	 */
	private void registerMediaStateReceiver() {
		IntentFilter iF = new IntentFilter();
		iF.addAction("com.android.music.metachanged");
		iF.addAction("com.android.music.queuechanged");
		iF.addAction("com.android.music.playstatechanged");
		registerReceiver(mMediaStateReceiver, iF);
	}

	private void unregisterMediaStateReceiver() {
		unregisterReceiver(mMediaStateReceiver);
	}

	private BroadcastReceiver mMediaStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.android.music.metachanged".equals(action)
					|| "com.android.music.playstatechanged".equals(action)) {
				// Rebinding the downloaded rows moves the playing indicator to the track returned
				// by MusicUtils.getCurrentAudioId.
				mDownloadedAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Created with a null handler, so onChange may run off the main thread; it only posts
	 * MSG_DOWNLOADED_UPDATE, and the handler then reloads the downloaded list.
	 */
	private ContentObserver mDownloadedObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			mHandler.obtainMessage(MSG_DOWNLOADED_UPDATE).sendToTarget();
		}
	};

	/**
	 * Holds the downloaded songs and the list of liked file paths. Each row's like button reflects
	 * whether the song's data path is in that list. QueryHandler replaces both lists wholesale
	 * after each query.
	 */
	private class DownloadedAdapter extends BaseAdapter {
		private List<DownloadSongData> mSongs;
		private List<String> mLiked;
		private LayoutInflater mInflater;

		public DownloadedAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setList(List<DownloadSongData> history) {
			mSongs = history;
		}

		public List<DownloadSongData> getList() {
			return mSongs;
		}

		public void setLiked(List<String> liked) {
			mLiked = liked;
		}

		public List<String> getLiked() {
			return mLiked;
		}

		@Override
		public int getCount() {
			return mSongs == null ? 0 : mSongs.size();
		}

		@Override
		public DownloadSongData getItem(int position) {
			return mSongs == null ? null : mSongs.get(position);
		}

		/**
		 * Assumes mSongs is non-null; the list view asks only for positions below getCount, which
		 * is 0 while mSongs is null.
		 */
		@Override
		public long getItemId(int position) {
			return mSongs.get(position).getAudioId();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Reuses a recycled row when given one, so newView inflates only when no view is
			// offered.
			return bindView(position, (view == null) ? newView(position,
					view, parent) : view, parent);
		}

		private View newView(int position, View view, ViewGroup parent) {
			View item = mInflater.inflate(R.layout.songslist, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.line1 = (TextView) item.findViewById(R.id.line1);
			holder.line2 = (TextView) item.findViewById(R.id.line2);
			holder.duration = (TextView) item.findViewById(R.id.duration);
			holder.playing_indicator = (ImageView) item
					.findViewById(R.id.playing_indicator);
			holder.listitem_viewBtn = (ImageView) item
					.findViewById(R.id.listitem_view_btn);
			holder.menuArea = item.findViewById(R.id.context_menu);
			holder.songinfo = item.findViewById(R.id.song_info);
			holder.likeBtn = item.findViewById(R.id.context_menu_like_btn);
			holder.addToBtn = item.findViewById(R.id.context_menu_add_to_btn);
			holder.shareBtn = item.findViewById(R.id.context_menu_share_btn);
			holder.setRingtoneBtn = item.findViewById(R.id.context_menu_ringtone_btn);
			holder.deleteBtn = item.findViewById(R.id.context_menu_delete_btn);
           holder.cutBtn = item.findViewById(R.id.context_menu_cut_btn);
			holder.detailBtn = item.findViewById(R.id.context_menu_detail_btn);
			item.setTag(holder);
			return item;
		}

		/**
		 * Every listener is created anew on each bind because a recycled view may now show a
		 * different position and song, and the closures capture both.
		 */
		private View bindView(final int position, View view, ViewGroup parent) {
			final ViewHolder vh = (ViewHolder) view.getTag();
			final DownloadSongData item = mSongs.get(position);
			/** name */
			if (TextUtils.isEmpty(item.getTitle())) {
				vh.line1.setText(R.string.unknown_album_name);
			} else {
				vh.line1.setText(item.getTitle());
			}
			/** artist */
			if (TextUtils.isEmpty(item.getArtist())) {
				vh.line2.setText(R.string.unknown_artist_name);
			} else {
				vh.line2.setText(item.getArtist());
			}
			/** duration */
			if (item.getDuration() == 0) {
				vh.duration.setText("--:--");
			} else {
				vh.duration.setText(MusicUtils.makeTimeString(mContext,
						item.getDuration() / 1000));
			}
			/** playing indicator */
			ImageView pi = vh.playing_indicator;
			// Compared with the id MusicUtils reports as current; the media-state receiver
			// triggers a rebind when that changes.
			long id = MusicUtils.getCurrentAudioId();
			if (item.getAudioId() == id) {
				pi.setVisibility(View.VISIBLE);
			} else {
				pi.setVisibility(View.INVISIBLE);
			}
            /** context menu area */
			if (mMenuPos >= 0) {
				if (mMenuPos != position) {
					vh.menuArea.setVisibility(View.GONE);
				} else {
					vh.menuArea.setVisibility(View.VISIBLE);
				}
			} else {
				vh.menuArea.setVisibility(View.GONE);
			}
			
			// Like state is keyed by the file path (the DATA column), the same column the liked
			// query returns, not by audio id.
			final String data = item.getData();
			ImageView likeimg = (ImageView) view.findViewById(R.id.context_menu_like_btn_image);
			TextView liketxt = (TextView) view.findViewById(R.id.context_menu_like_btn_text);
			if (isLiked(data)) {
				likeimg.setImageResource(R.drawable.ic_music_song_favorite_hl);
				liketxt.setText(R.string.online_uncollection);
			} else {
				likeimg.setImageResource(R.drawable.ic_music_song_favorite_normal);
				liketxt.setText(R.string.local_favoriate);
			}

			final long audioId = item.getAudioId();
			final String title = item.getTitle();
			final String artist = item.getArtist();
			final String mimetype = item.getMimeType();
			final long duration = item.getDuration();
			vh.songinfo.setLongClickable(true);
			vh.songinfo.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Long-press toggles this row's menu. Opening it on the last visible row posts
					// a message that scrolls the list so the expanded menu comes into view.
					if (mMenuPos == position) {
						vh.menuArea.setVisibility(View.GONE);
						mMenuPos = -1;
					} else {
						vh.menuArea.setVisibility(View.VISIBLE);
						mMenuPos = position;
						if(position == mDownloadedList.getLastVisiblePosition()){
							mHandler.sendMessage(mHandler.obtainMessage(MSG_SENDING_DOWNLOADED_VIEW_UPDATE, null));
						}
					}
					mDownloadedAdapter.notifyDataSetChanged();
					return true;
				}
			});
			vh.songinfo.setClickable(true);
			vh.songinfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no menu open a click plays from this row; if this row's menu is open it
					// only closes it; if another row's menu is open it closes that one and also
					// plays.
					if (mMenuPos < 0) {
						long[] list1 = getDownloadedIds();
						MusicUtils.playsongonly(
								mContext, list1, position);
					} else if (mMenuPos == position) {
						vh.menuArea.setVisibility(View.GONE);
						mMenuPos = -1;
					} else {
						vh.menuArea.setVisibility(View.GONE);
						mMenuPos = -1;
						long[] list1 = getDownloadedIds();
						MusicUtils.playsongonly(
								mContext, list1, position);
					}
					mDownloadedAdapter.notifyDataSetChanged();
				}
				
			});
			
			vh.likeBtn.setClickable(true);
			vh.likeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closes the menu, then sets the icon and text from the state before the
					// toggle. The toggled state shows after addDownloadedToLiked changes the
					// provider and the liked observer re-runs the query.
					vh.menuArea.setVisibility(View.GONE);
					mMenuPos = -1;
					ImageView likeimg = (ImageView) v.findViewById(R.id.context_menu_like_btn_image);
					TextView liketxt = (TextView) v.findViewById(R.id.context_menu_like_btn_text);
					if (isLiked(data)) {
						likeimg.setImageResource(R.drawable.ic_music_song_favorite_hl);
						liketxt.setText(R.string.online_uncollection);
					} else {
						likeimg.setImageResource(R.drawable.ic_music_song_favorite_normal);
						liketxt.setText(R.string.local_favoriate);
					}
					// The previous like state is saved before addDownloadedToLiked writes the
					// flipped value.
					MusicLikeListUtil.saveLikeStateBeforPressLikebtn(isLiked(data),data);
					addDownloadedToLiked(item, isLiked(data));
					notifyDataSetChanged();
				}
			});

			vh.addToBtn.setClickable(true);
			vh.addToBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vh.menuArea.setVisibility(View.GONE);
					mMenuPos = -1;
					final Bundle args = new Bundle();
					// Passes a one-element id array under "track_id", whereas the ringtone and
					// detail actions pass a single long under the same key.
					args.putLongArray("track_id", new long[] { audioId });
					final DialogFragment frag = MusicDialogFragment.newInstance(1, args);
					frag.show(getFragmentManager(), "add");

				}
			});
			vh.shareBtn.setClickable(true);
			vh.shareBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vh.menuArea.setVisibility(View.GONE);
					mMenuPos = -1;
					// setType is called twice and the later call replaces the earlier, so the
					// chooser receives an audio/mpeg intent carrying the text, the sms_body extra
					// and the MediaStore content URI of the song.
					Intent intent = new Intent(Intent.ACTION_SEND);
					Uri uri = ContentUris.withAppendedId(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							audioId);
					String text = new StringBuilder(getString(R.string.share_info))
							.append(title).append(" -- ").append(artist)
							.append(getString(R.string.share_from))
							.toString();
					intent.putExtra(Intent.EXTRA_TEXT, text);
					intent.setType("text/plain");
					intent.putExtra("sms_body", text);

					intent.setType("audio/mpeg");
					intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

					startActivity(Intent.createChooser(intent,
							getString(R.string.share_via)));
				}
			});
			vh.setRingtoneBtn.setClickable(true);
			vh.setRingtoneBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vh.menuArea.setVisibility(View.GONE);
					mMenuPos = -1;
					// Picks dialog variant 3 only for audio/mpeg files whose duration MusicUtils
					// reports as positive, and variant 2 otherwise; both get the song id as
					// "track_id".
					if ("audio/mpeg".equals(mimetype) && MusicUtils.getSongDuration(mContext, audioId) > 0) {
						Bundle args = new Bundle();
						args.putLong("track_id", audioId);
						DialogFragment frag = MusicDialogFragment.newInstance(3, args);
						frag.show(getFragmentManager(), "select");
					} else {
						Bundle args = new Bundle();
						args.putLong("track_id", audioId);
						DialogFragment frag = MusicDialogFragment.newInstance(2, args);
						frag.show(getFragmentManager(), "select");
					}
				}
			});
			vh.deleteBtn.setClickable(true);
			vh.deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vh.menuArea.setVisibility(View.GONE);
					mMenuPos = -1;
					// Deleting goes through MusicUtils with this activity; the list updates when
					// MediaStore notifies mDownloadedObserver.
					MusicUtils.toDeleteASong(MyDownloadsActivity.this, audioId, title);

				}
			});
			vh.cutBtn.setClickable(true);
			vh.cutBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vh.menuArea.setVisibility(View.GONE);
					mMenuPos = -1;
					Intent intent = new Intent();
					intent.putExtra("audioid", audioId);
					// Opens CutActivity with the song id as the "audioid" extra.
					intent.setClass(mContext, CutActivity.class);
					startActivity(intent);
				}
			});
			vh.detailBtn.setClickable(true);
			vh.detailBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vh.menuArea.setVisibility(View.GONE);
					mMenuPos = -1;
					// Any exception while building or showing the details dialog is caught,
					// printed and reported with the songdetailerror toast.
					try {
						Bundle args = new Bundle();
						args.putLong("track_id", audioId);
						DialogFragment frag = MusicDialogFragment.newInstance(4, args);
						frag.show(getFragmentManager(), "select");
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(mContext, R.string.songdetailerror, Toast.LENGTH_SHORT).show();
					}
				}
			});
			ImageView button = vh.listitem_viewBtn;
			button.setClickable(true);
			button.setOnClickListener(null);
			// The row's view button toggles the menu exactly like a long-press on the song info,
			// including the scroll for the last visible row.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mMenuPos == position) {
						vh.menuArea.setVisibility(View.GONE);
						mMenuPos = -1;
					} else {
						vh.menuArea.setVisibility(View.VISIBLE);
						mMenuPos = position;
						if(position == mDownloadedList.getLastVisiblePosition()){
							mHandler.sendMessage(mHandler.obtainMessage(MSG_SENDING_DOWNLOADED_VIEW_UPDATE, null));
						}
					}
					mDownloadedAdapter.notifyDataSetChanged();
				}
			});
			return view;
		}
		
		class ViewHolder {
			TextView line1, line2, duration;
			ImageView playing_indicator, listitem_viewBtn;
			ImageView check;
			View menuArea;
			View songinfo, addToBtn, shareBtn, setRingtoneBtn, deleteBtn,cutBtn,detailBtn;
			View  likeBtn;
		}

		/**
		 * Writes the opposite of the current state: a liked song (isliked true) is stored as 0 and
		 * an unliked one as 1, along with its id, title, artist, type, duration and path.
		 */
		private void addDownloadedToLiked(DownloadSongData data, boolean isliked) {
			MusicLikeListUtil.insertLikeStatus(mContext, data.getAudioId(),
					data.getTitle(), data.getArtist(), isliked ? 0 : 1,
					data.getMimeType(), data.getDuration(),data.getData());
		}

		/**
		 * Returns false while the liked query has not yet delivered a list.
		 */
		private boolean isLiked(String url) {
			return mLiked != null && mLiked.contains(url);
		}
	}

	/**
	 * Finds the cached downloading entry by id with a linear scan; updates for a song not in the
	 * list, or before the first query completes, are ignored. Status 200 with a known total fills
	 * current bytes to the total; status 192 copies both byte counts; other statuses only store
	 * the new status.
	 */
	private void setDownloadingData(long songId, long currentBytes,
			long totalBytes, int status) {

		List<DownloadSongData> list = mDownloadingAdapter.getList();
		if(list == null){
			return;
		}
		DownloadSongData d = null;
		for (Iterator<DownloadSongData> it = list.iterator(); it.hasNext();) {
			DownloadSongData candidate = it.next();
			if (candidate.getAudioId() == songId) {
				d = candidate;
				break;
			}
		}
		if (d == null) {
			return;
		}
        if (status == 200 && d.getTotalBytes() != 0) {
            d.setCurrentBytes(d.getTotalBytes());
        } else if (status == 192) {
			d.setTotalBytes(totalBytes);
			d.setCurrentBytes(currentBytes);
			MusicLog.i(TAG, "@setDownloadingData : songId : " + songId + " currentBytes : " + currentBytes + 
					" totalBytes : " + totalBytes + " status : " + status);
		}
		d.setStatus(status);
		mDownloadingAdapter.notifyDataSetChanged();
	}

	/**
	 * Turns a MediaStore cursor into song entries and closes it; a null cursor yields an empty
	 * list. Column indexes are looked up once before the loop.
	 */
	private List<DownloadSongData> convertCursorToDownloadedList(Cursor c) {
		List<DownloadSongData> list = new ArrayList<DownloadSongData>();
		if (c != null) {
			int titleIdx = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
			int artistIdx = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
			int durationIdx = c.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
			int id = c.getColumnIndex(MediaStore.Audio.Media._ID);
			int data = c.getColumnIndex(MediaStore.Audio.Media.DATA);
			int mimetype = c.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
			while (c.moveToNext()) {
				String title = c.getString(titleIdx);
				String artist = c.getString(artistIdx);
				int duration = c.getInt(durationIdx);
				int audioid = c.getInt(id);
				// MediaStore's unknown-artist marker is replaced with the app's own localized
				// label.
				if (MediaStore.UNKNOWN_STRING.equals(artist)) {
					artist = getString(R.string.unknown_artist_name);
				}
				String d = c.getString(data);
				String m = c.getString(mimetype);
				DownloadSongData song = new DownloadSongData();
				song.setAudioId(audioid);
				song.setTitle(title);
				song.setArtist(artist);
				song.setDuration(duration);
				song.setData(d);
				song.setMimeType(m);
				list.add(song);
			}
			c.close();
		}
		return list;
	}

	/**
	 * Builds the downloading list from provider rows. The query returns no byte counts, so the
	 * bytes of the entry that was running are carried over from the old list. getCurrent must run
	 * before the adapter's list is replaced.
	 */
	private List<DownloadSongData> convertCursorToDownloadingList(Cursor c) {
		DownloadSongData currData = getCurrent();
		List<DownloadSongData> list = new ArrayList<DownloadSongData>();
		if (c != null) {
			int titleIdx = c.getColumnIndex("onlinetitle");
			int artistIdx = c.getColumnIndex("onlineartist");
			int idIdx = c.getColumnIndex("onlinesongid");
			int status = c.getColumnIndex("onlinestatus");
			while (c.moveToNext()) {
				String title = c.getString(titleIdx);
				String artist = c.getString(artistIdx);
				long songId = c.getLong(idIdx);
				int currentStatus = c.getInt(status);
				// Null or MediaStore-unknown artists and null titles get localized placeholder
				// text so rows never show empty text.
				if (artist == null || MediaStore.UNKNOWN_STRING.equals(artist)) {
					artist = mContext.getString(R.string.unknown_artist_name);
				}
				if (title == null) {
					title = mContext.getString(R.string.unknown);
				}
				MusicLog.d(TAG, "@ convertCursorToDownloadingList +title = " + title + ",songid =" + songId  );
				DownloadSongData song = new DownloadSongData();
				song.setAudioId(songId);
				song.setTitle(title);
				song.setArtist(artist);
				song.setStatus(currentStatus);
				// Only the single entry returned by getCurrent keeps its byte counts; every other
				// new entry starts with the defaults DownloadSongData gives.
				if (currData != null && currData.getAudioId() == songId) {
					song.setCurrentBytes(currData.getCurrentBytes());
					song.setTotalBytes(currData.getTotalBytes());
				}
				list.add(song);
			}
			c.close();
			return list;
		}
		return list;
	}

	/**
	 * Returns the first cached entry with status 192 and a non-zero total, or null if there is
	 * none or the list is not loaded.
	 */
	private DownloadSongData getCurrent() {
		List<DownloadSongData> oldDownloadingList = mDownloadingAdapter.getList();
		DownloadSongData currData = null;
		if (oldDownloadingList != null) {
			for (Iterator<DownloadSongData> it = oldDownloadingList.iterator(); it.hasNext();) {
				DownloadSongData old = it.next();
				if (old.getStatus() == 192
						&& old.getTotalBytes() != 0) {
					currData = old;
					break;
				}
			}
		}
		return currData;
	}

	/**
	 * Collects the "data" column of each liked row and closes the cursor. A null cursor returns
	 * null, unlike the other converters, and onQueryComplete then keeps the previous liked list.
	 */
	private List<String> convertCursorToList(Cursor c) {
		if (c != null) {
			List<String> l = new ArrayList<String>();
			int data = c.getColumnIndex("data");
			while (c.moveToNext()) {
				String s = c.getString(data);
				l.add(s);
			}
			c.close();
			return l;
		}
		return null;
	}

	/**
	 * Routes each finished query by its token. A list is replaced and repainted only when equals
	 * reports a difference from the current one.
	 */
	private class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor c) {
			if (token == TOKEN_QUERY_DOWNLOADING) {
				List<DownloadSongData> list = convertCursorToDownloadingList(c);
				if (list != null && !list.equals(mDownloadingAdapter.getList())) {
					mDownloadingAdapter.setList(list);
					mDownloadingAdapter.notifyDataSetChanged();
					// The pause flag is recomputed only when the downloading list actually
					// changes.
					updatePauseBtnBaseOnData();
				}
				// Cleared whether or not the list changed, so the loading state ends after every
				// query.
				mDownloadingList.setIsLoading(false);
			} else if (token == TOKEN_QUERY_DOWNLOADED) {
				List<DownloadSongData> list = convertCursorToDownloadedList(c);
				if (list != null && !list.equals(mDownloadedAdapter.getList())) {
					mDownloadedAdapter.setList(list);
					mDownloadedAdapter.notifyDataSetChanged();
				}
				mDownloadedList.setIsLoading(false);
			} else {
				List<String> list = convertCursorToList(c);
				if (list != null && !list.equals(mDownloadedAdapter.getLiked())) {
					mDownloadedAdapter.setLiked(list);
					mDownloadedAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Created with a null handler, so it only posts MSG_LIKED_UPDATE and the liked paths are
	 * re-queried on the handler's thread.
	 */
	private class LikedObserver extends ContentObserver {
		public LikedObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			MusicLog.d(TAG, "+LikedObserver.onChange ");
			mHandler.sendEmptyMessage(MSG_LIKED_UPDATE);
		}
	}

	/**
	 * Provider changes to downloads post MSG_DOWNLOADING_UPDATE, which reloads both lists because
	 * a finished download leaves the downloading query and appears in MediaStore.
	 */
	private class DownloadingObserver extends ContentObserver {
		public DownloadingObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			mHandler.sendEmptyMessage(MSG_DOWNLOADING_UPDATE);
		}
	}

	/**
	 * Renders downloading entries as title, state text and progress bar; its list is replaced by
	 * QueryHandler and its entries are updated in place by setDownloadingData.
	 */
	private class DownloadingAdapter extends BaseAdapter {
		private List<DownloadSongData> mSongs;
		private LayoutInflater mInflater;

		public DownloadingAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		public void setList(List<DownloadSongData> list) {
			mSongs = list;
		}

		public List<DownloadSongData> getList() {
			return mSongs;
		}

		@Override
		public int getCount() {
			return mSongs == null ? 0 : mSongs.size();
		}

		@Override
		public DownloadSongData getItem(int position) {
			return mSongs == null ? null : mSongs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mSongs.get(position).getAudioId();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			return bindView(position, (view == null) ? newView(position, view, parent) : view, parent);
		}

		private View newView(int position, View view, ViewGroup top) {
			View item = mInflater.inflate(R.layout.local_downloading_item, top, false);
			ViewHolder holder = new ViewHolder();
			holder.titleTv = (TextView) item.findViewById(R.id.download_title);
			holder.stateTv = (TextView) item.findViewById(R.id.download_state);
			holder.cancelIv = (ImageView) item.findViewById(R.id.download_cancel);
			holder.bar = (ProgressBar) item.findViewById(R.id.download_progress);
			item.setTag(holder);
			return item;
		}

		private View bindView(int position, final View view, ViewGroup top) {
			ViewHolder holder = (ViewHolder) view.getTag();
			DownloadSongData d = mSongs.get(position);
			holder.titleTv.setText(d.getTitle());
			setState(d, holder.stateTv, holder.bar);
			final long songId = d.getAudioId();
			final String title = d.getTitle();
			holder.cancelIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// After deleting, MSG_RESUME_AFTER_DELETE is scheduled one second later.
					// Earlier pending copies are removed first, so several quick cancels lead to
					// one resume attempt. A progress callback arriving before then removes it.
					mDManager.deleteDownloadSong(mContext, songId, title);
					mHandler.removeMessages(MSG_RESUME_AFTER_DELETE);
					mHandler.sendEmptyMessageDelayed(MSG_RESUME_AFTER_DELETE, 1000);
				}
			});
			return view;
		}

		/**
		 * Progress is computed in thousandths of the total: 2621440 of 5242880 bytes gives 500. A
		 * zero total sets progress 0 and shows download_waiting.
		 */
		private void setState(DownloadSongData d, TextView stateTv, ProgressBar proBar) {
			if (d.getStatus() == 193) {
				stateTv.setText(R.string.loading_pause);
				proBar.setProgress(0);
				// Entering the state shown as loading_pause also cancels the download
				// notification.
				OnlineMusicUtils.cancelDownloadNotification(mContext);
			} else if (d.getStatus() == 192) {
				if (d.getTotalBytes() != 0) {
					proBar.setProgress((int) (d.getCurrentBytes() * 1000 / d.getTotalBytes()));
				} else {
					proBar.setProgress(0);
				}
				// Byte counts are divided by 1048576 as doubles and cut to at most four
				// characters, without rounding. For example 3500000 bytes is 3.33786… and shows as
				// "3.33", and 5242880 shows as "5.0".
				int baseUnit = 1024;
				double megaUnit = baseUnit * baseUnit;
				String curret = String.valueOf(d.getCurrentBytes() / megaUnit);
				String total = String.valueOf(d.getTotalBytes() / megaUnit);
				int currentLength = (curret.length() < 4) ? curret.length() : 4;
				int totalLength = (total.length() < 4) ? total.length() : 4;
				if(d.getTotalBytes() != 0){
					stateTv.setText(getString(R.string.loading_percent, curret.substring(0, currentLength),
							total.substring(0, totalLength)));
				}else{
					MusicLog.d(TAG, "@setState " + d.getTitle() + " totalBytes == 0");
					stateTv.setText(R.string.download_waiting);
				}
			} else  if(d.getStatus() == 190){
				MusicLog.d(TAG, "@setState " + d.getTitle() + "status is pending");
				stateTv.setText(R.string.download_waiting);
			}else if(d.getStatus() == 495){
				stateTv.setText(R.string.online_download_again);
			}else if(d.getStatus() == 200){
				stateTv.setText(R.string.download_one_over);
				// A finished entry fills the bar to its maximum, whatever the byte counts are.
				proBar.setProgress(proBar.getMax());
			}else{
				stateTv.setText(R.string.loading_error);
			}
		}

		class ViewHolder {
			TextView titleTv, stateTv;
			ProgressBar bar;
			ImageView cancelIv;
		}
	}

	private MyDownloadManager.DownloadListener mListener = new MyDownloadManager.DownloadListener() {
		@Override
		public void onDownloadProgressChanged(long songId, long currentBytes,
				long totalBytes, int status) {
			MusicLog.d(TAG, "DownloadProgressListener onDownloadProgressChanged"
					+ songId + "," + currentBytes + "," + totalBytes);
			// Progress means a transfer is moving again, so the delayed resume scheduled after a
			// cancel is no longer sent.
			if(mHandler.hasMessages(MSG_RESUME_AFTER_DELETE))
				mHandler.removeMessages(MSG_RESUME_AFTER_DELETE);
			setDownloadingData(songId, currentBytes, totalBytes, status);
		}

		@Override
		public void onDownloadStatusChanged(long songId, int status) {
			MusicLog.d(TAG, "DownloadProgressListener onDownloadStatusChanged"+ songId );
			// Only status 200 for a non-zero id is applied; in that branch setDownloadingData
			// ignores the byte arguments and fills from the stored total.
			if (songId != 0 && status == 200) {
				setDownloadingData(songId, 1, 1, status);
			}
		}
	};

	/**
	 * Reloads both lists, because a download finishing moves a song from one page to the other.
	 */
	private void updateBothDownloadIngEd() {
		startToLoadDownloadingData();
		startToLoadDownloadedData();
	}

	public void updateDownloaded() {
		startToLoadDownloadedData();
	}

	/**
	 * Walks the list from the end and, for the last entry with status 192, calls pause and then
	 * resume on the download library's manager; at most one entry is touched. Runs one second
	 * after a cancel unless a progress callback arrives first.
	 */
	public void tryToResumeAfterDelete() {
		List<DownloadSongData> d = mDownloadingAdapter.getList();
		for(int i = d.size() - 1; i >= 0; i--){
			DownloadSongData data = d.get(i);
			if(data.getStatus() != 192){
				continue;
			}
			DownloadManager downloadManager = DownloadManager.getInstance(mContext);
			MusicLog.d(TAG, "@tryToResumeAfterDelete id = " +data.getAudioId() );
            long musicId = data.getAudioId();
            downloadManager.pauseDownload(musicId);
            downloadManager.resumeDownload(musicId);
			break;
		}
	}

	/**
	 * Dispatches each message code to a reload, the pause-state update, the post-delete resume, a
	 * page switch, or the scroll that keeps an opened menu on the last visible row in view.
	 */
	private class DownloadHandler extends Handler {
		public DownloadHandler(MyDownloadsActivity activity) {
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_DOWNLOADING_UPDATE) {
				updateBothDownloadIngEd();
			} else if (msg.what == MSG_LIKED_UPDATE) {
				startToLoadLike();
			} else if (msg.what == MSG_DOWNLOADED_UPDATE) {
				updateDownloaded();
			} else if (msg.what == MSG_UPDATE_BTN_ALL) {
				updatePauseBtnBaseOnData();
			} else if (msg.what == MSG_RESUME_AFTER_DELETE ){
				tryToResumeAfterDelete();
			}else if (msg.what == MSG_SHOW_DOWNLOADING){
				showDownloadingImmediately();
			}else if (msg.what == MSG_SHOW_DOWNLOADED){
				showDownloadedImmediately();
			}else if (msg.what == MSG_SENDING_DOWNLOADED_VIEW_UPDATE){
				mDownloadedList.smoothScrollToPosition(mDownloadedList.getLastVisiblePosition());
			}
		}
	}

	private void showDownloadedImmediately() {
		mDownloadPages.setCurrentItem(1);
	}

	private void showDownloadingImmediately() {
		mDownloadPages.setCurrentItem(0);
	}

	/**
	 * Sets mPauseFlag false if any entry is waiting or running (190 or 192) and true otherwise; a
	 * null list leaves the flag unchanged.
	 */
	public void updatePauseBtnBaseOnData() {
		List<DownloadSongData> datas = mDownloadingAdapter.getList();
		if (datas != null) {
			boolean hasStarting = false;
			for (DownloadSongData data : datas) {
				if (data.getStatus() == 190 || data.getStatus() == 192) {
					hasStarting = true;
					break;
				}
			}
			MusicLog.d(TAG, "@updatePauseBtnBaseOnData has task downloading = " + hasStarting);
			if (hasStarting) {
				mPauseFlag = false;
				updatePauseBtnOnTitle(false);
			} else {
				mPauseFlag = true;
				updatePauseBtnOnTitle(true);
			}

		}
	}

	/**
	 * Selects provider rows whose status is not 200, so finished downloads drop off this page,
	 * ordered by _id ascending.
	 */
	private void startToLoadDownloadingData() {
		String[] cols = new String[] { "_id",
				"onlinesongid", "onlineartist",
				"onlinetitle", "onlinestatus" };
		Uri uri = MusicProvider.DOWNLOAD_CONTENT_URI;
		String where = "onlinestatus!=200";
		mQueryHandler.startQuery(TOKEN_QUERY_DOWNLOADING, null, uri, cols, where, null, "_id");
	}

	/**
	 * Matches rows whose path contains the download path anywhere (wildcards on both sides),
	 * newest first by DATE_ADDED, so the list order is what getDownloadedIds and the play calls
	 * depend on.
	 */
	private void startToLoadDownloadedData() {
		String[] cols = new String[] { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE,
				MediaStore.Audio.Media.DATE_ADDED };
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String where = MediaStore.Audio.Media.DATA + " LIKE '%"
				+ OnlineMusicUtils.MUSIC_DOWNLOAD_PATH + "%'";
		mQueryHandler.startQuery(TOKEN_QUERY_DOWNLOADED, null, uri, cols, where, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
	}

	/**
	 * Selects liked rows whose path starts with the download path (no leading wildcard), unlike
	 * the downloaded query's contains match.
	 */
	private void startToLoadLike() {
		final String[] cols = new String[] { "audio_id",
				"data", "isliked" };
		final String where = "isliked=1 AND "
				+ "data LIKE '"
				+ OnlineMusicUtils.MUSIC_DOWNLOAD_PATH + "%'";
		mQueryHandler.startQuery(TOKEN_QUERY_LIKE, null,
				MusicProvider.ISLIKED_CONTENT_URI, cols, where, null, null);
	}
	
	private void showToast(int strId) {
		String text= getString(strId);
		showToast(text);
	}

	/**
	 * Posted through mHandler, so it can be called from any thread; null text is ignored and the
	 * single toast is reused.
	 */
	private void showToast(final String text) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (text != null) {
					if(mToast==null){
						mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
					}
					mToast.setText(text);
					mToast.show();
				}
			}
		});
	}

	@Override	
	public boolean onCreateOptionsMenu(Menu menu) {
		// The delete-all item exists only while page 1 shows; onPageSelected calls
		// invalidateOptionsMenu so this runs again on each page change.
		if (1 == mDownloadPages.getCurrentItem()) {
			MenuItem menuitem = menu.add(0, OPT_DELETE_ALL, 0, R.string.delete_all);
			menuitem.setIcon(R.drawable.ic_music_download_delete);
			menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The autoplay item is looked up each time the menu is prepared and hidden on the
		// downloading page.
		mAutoPlayItem = menu.findItem(R.id.menu_autoplay);
		if (mDownloadPages.getCurrentItem() == 0&&mAutoPlayItem!=null) {
			mAutoPlayItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
        // One item both pauses and resumes: while mPauseFlag is false it pauses the waiting and
        // running entries, otherwise it resumes those with status 193.
        case OPT_DOWNLOAD_ALL:
            if (mDownloadingAdapter == null || mDownloadingAdapter.getList() == null
                    || mDownloadingAdapter.getList().size() == 0) {
                showToast(R.string.listview_empty);
                return true;
            }
            if(!mPauseFlag){
                mDManager.pauseDownloadSongList(mContext, getIdsOnGoingInDownloading());
            }else{
                mDManager.resumeAll(mContext, getIdsPausedInDownloading());
            }
            break;
        case OPT_REMOVE_ALL:
            cancleDownloading();
            break;
        case OPT_DELETE_ALL:
            deleteAllDownloaded();
            break;
        case android.R.id.home:
            finish();
            break;
        // Starts random play over all downloaded ids and consumes the event without calling the
        // superclass.
        case R.id.menu_autoplay:
            long[] list = getDownloadedIds();
            MusicUtils.startRandomPlay(list);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
