/*
 * Shows a list of newly released online songs and lets the user play, favorite or download each
 * one. onCreate asks the online engine for one page of 50 songs, and onGetFreshMusic either builds
 * the adapter on the returned list or appends to it, then rebuilds the download array. Each row
 * shows a playing marker, matched against the current audio id, which the broadcast receiver keeps
 * up to date between onStart and onStop. The shared field mMenuPos lets at most one row's inline
 * menu be open at a time. A favorite observer, registered from onCreate to onDestroy, redraws rows
 * when a favorite add or remove completes.
 */
package com.melrolia.music.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.model.Music;
import com.baidu.music.model.MusicList;
import com.baidu.music.onlinedata.FreshMusicManager;
import com.baidu.music.onlinedata.OnlineManagerEngine;
import com.baidu.utils.NetworkUtil;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.model.DownloadSongInfo;
import com.melrolia.music.model.MyDownloadManager;
import com.melrolia.music.pcs.FavoriteDataObserver;
import com.melrolia.music.pcs.FavoriteManager;
import com.melrolia.music.pcs.FavoriteMusicItem;
import com.melrolia.music.pcs.MusicAccountManager;
import com.melrolia.music.utls.MusicLog;

import java.util.List;

public class OnlineNewSongFragment extends SubFragment implements
		FreshMusicManager.FreshMusicListener {
	/**
	 * What the handler acts on: a request to scroll to the last visible row once that row's menu
	 * has been opened.
	 */
	private static final int MSG_SENDING_VIEW_UPDATE = 2;

	private static final String TAG = "Music@onlineNewSongFragment";
	private ListView mNewSongList;
	private Context mContext;
	private String mSelectID;
	private FavoriteMusicItem mFavoriteMusicItem;
	private FavoriteManager mFavoriteManager;
	private NewSongListAdapter mAdapter;
	/**
	 * Number of songs asked for in one request; the static block sets it to 50.
	 */
	private static int PAGE_SIZE;
	static {
		PAGE_SIZE = 50;
	}
	/**
	 * Position of the row whose inline menu is open, or INVALID_POSITION (negative) when every
	 * menu is closed; getView and all the row listeners read and write it.
	 */
	private int mMenuPos = ListView.INVALID_POSITION;
	/**
	 * The adapter holds this same list object, so songs added to it from later responses show up
	 * after notifyDataSetChanged.
	 */
	private List<Music> mItems;

	/**
	 * Created with the fragment on the main thread, so a posted message runs there only after the
	 * current click handler, including its notifyDataSetChanged call, has returned.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SENDING_VIEW_UPDATE: {
				// Scroll so that the expanded menu of the last visible item is shown
				mNewSongList.smoothScrollToPosition(mNewSongList
						.getLastVisiblePosition());
			}
				break;
			}
		}
	};
	/**
	 * One download entry per song in mItems, in the same order; rebuilt on each response for the
	 * download-all listener.
	 */
	private DownloadSongInfo[] mSongIDList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity().getApplicationContext();
		// Starts the asynchronous fetch before any view exists; the result arrives in
		// onGetFreshMusic.
		getNewSonglistItem();
		mFavoriteMusicItem = new FavoriteMusicItem();
		mFavoriteManager = FavoriteManager.getInstance(mContext);
		mFavoriteManager.registeFavoriteObserver(mFavoriteDataObserver);
	}

	@Override
	public void onDestroy() {
		mFavoriteManager.unregisteFavoriteObserver(mFavoriteDataObserver);
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		IntentFilter f = new IntentFilter();
		f.addAction("com.android.music.metachanged");
		f.addAction("com.android.music.queuechanged");

		// Registered in onStart and removed in onStop, so the playing marker only follows track
		// changes while the fragment is visible.
		getActivity().registerReceiver(mStatusListener, f);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(mStatusListener);
	}

	private void updatePlayingSongId() {
		if (mAdapter != null) {
			// Does nothing until the first response has created the adapter.
			mAdapter.setCurrent(MusicUtils.getCurrentAudioId());
		}
	}

	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				// Both a track change and a queue change re-read the current audio id, because
				// either one can change which row is playing.
				if (action.equals("com.android.music.metachanged")) {
					MusicLog.d(TAG, "META_CHANGED");
					updatePlayingSongId();
				} else if (action.equals("com.android.music.queuechanged")) {
					MusicLog.d(TAG, " QUEUE_CHANGED");
					updatePlayingSongId();
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.online_toplist_detail, container,
				false);
		mNewSongList = (ListView) view.findViewById(R.id.online_list);

		// With no adapter yet the data is still loading, so the waiting dialog is shown; if the
		// view is recreated after loading, the existing adapter is attached again.
		if (mAdapter == null) {
			postShowWaitingDialogMsg();
		} else {
			mNewSongList.setAdapter(mAdapter);
		}
		return view;
	}

	private boolean getNewSonglistItem() {
		OnlineManagerEngine
		.getInstance(mContext).getFreshMusicManager(mContext)
		.getFreshMusicListAsync(mContext, PAGE_SIZE, this);
		return true;
	}

	@Override
	public void onGetFreshMusic(MusicList newsonglist) {
		// A null or empty response changes nothing in the list, but the waiting dialog is still
		// dismissed below.
		if (newsonglist != null && newsonglist.getItems() != null
				&& newsonglist.getItems().size() > 0) {
			if (mAdapter == null) {
				mItems = newsonglist.getItems();
				mAdapter = new NewSongListAdapter(mContext,
						R.layout.online_songslist, 0, mItems);
				mNewSongList.setAdapter(mAdapter);
			} else {
				// Later responses are appended, so two responses of 50 songs give 100 rows.
				mItems.addAll(newsonglist.getItems());
				mAdapter.notifyDataSetChanged();
			}
			updatePlayingSongId();
		}
		postDismissWaitingDialogMsg();
		// Rebuilds the array from the whole list, not just the new songs, so after the second
		// response it holds 100 entries. Integer.parseInt throws NumberFormatException on an id
		// that is not numeric.
		if(mItems != null && mItems.size()>0)
		{
			int len = mItems.size();
			mSongIDList = new DownloadSongInfo[len];
			for (int i = 0; i < len; i++) {
				mSongIDList[i] = new DownloadSongInfo();
				mSongIDList[i].setSongId(Integer.parseInt(mItems.get(i).mId));
				mSongIDList[i].setTitle(mItems.get(i).mTitle);

				MusicLog.d(TAG, "mSongIDList[i]:" + mSongIDList[i]);
			}

		}
	}

	private FavoriteDataObserver mFavoriteDataObserver = new FavoriteDataObserver() {

		@Override
		public void removeFavoriteComplete(final String musicId, boolean success) {
			// An empty id throws IllegalArgumentException before any refresh.
			if (TextUtils.isEmpty(musicId)) {
				throw new IllegalArgumentException("empty music id");
			}
			try {
				// Rows are redrawn only when the account is logged in and the network is
				// connected. getActivity returns null once the fragment is detached, and the catch
				// then absorbs the exception.
				if (MusicAccountManager.getInstance(
						getActivity().getApplicationContext(), false)
						.isAccountLogin(2)
						&& NetworkUtil
								.isNetworkConnected(getActivity()
										.getApplicationContext())) {
					mAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void favoriteDataChange() {
		}

		@Override
		public void addFavoriteComplete(final String musicId, boolean success) {
			if (TextUtils.isEmpty(musicId)) {
				throw new IllegalArgumentException("empty music id");
			}
			try {
				if (MusicAccountManager.getInstance(
						getActivity().getApplicationContext(), false)
						.isAccountLogin(2)
						&& NetworkUtil
								.isNetworkConnected(getActivity()
										.getApplicationContext())) {
					mAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Draws one song per row from the shared list. Every listener is bound again on each getView
	 * call, so a recycled row always acts on the position it currently shows.
	 */
	private class NewSongListAdapter extends ArrayAdapter<Music> {
		private Context mContext;
		private List<Music> mSingerListItems;
		private int mLayoutID;
		LayoutInflater mInflater;
		/**
		 * Id of the song that is playing; -1 until setCurrent is first called, so no row is marked
		 * at first.
		 */
		private long mPlayingSongId = -1;

		public NewSongListAdapter(Context context, int resource,
				int textViewResourceId, List<Music> object) {
			super(context, resource, textViewResourceId, object);
			mContext = context;
			mSingerListItems = object;
			mLayoutID = resource;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setCurrent(long current) {
			// Skips the redraw when the id has not changed; for example, going from -1 to 1234
			// redraws, and a second 1234 does not.
			if (current == mPlayingSongId) {
				return;
			}
			mPlayingSongId = current;
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Music item = mSingerListItems.get(position);
			// Only records the id of the row drawn last.
			mSelectID = item.mId;
			final int currentpos = position;
			View v = convertView;
			final ViewHolder2 holder;

			if (v == null) {
				v = mInflater.inflate(mLayoutID, parent, false);
				holder = new ViewHolder2();
				holder.mLine1Text = (TextView) v.findViewById(R.id.line1);
				holder.mLine2Text = (TextView) v.findViewById(R.id.line2);
				holder.mViewBtn = (ImageView) v
						.findViewById(R.id.listitem_view_btn);
				holder.songinfo = v.findViewById(R.id.song_info);
				holder.likeBtn = v.findViewById(R.id.context_menu_like_btn);
				holder.download = v.findViewById(R.id.context_menu_download_btn);
				holder.menuArea = v.findViewById(R.id.context_menu);
				holder.playing_indicator = (ImageView) v
						.findViewById(R.id.playing_indicator_1);
				v.setTag(holder);
			} else {
				holder = (ViewHolder2) v.getTag();
			}

			final ViewHolder2 finalHolder = holder;
			ImageView iv = holder.playing_indicator;
			// The id is trimmed and parsed as a long so it can be compared with the player's audio
			// id.
			long audioId = Long.parseLong(item.mId.trim());
			if (mPlayingSongId == audioId) {
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.INVISIBLE);
			}

			if (TextUtils.isEmpty(item.mTitle)) {
				holder.mLine1Text.setText(R.string.unknown_album_name);
			} else {
				holder.mLine1Text.setText(item.mTitle);
			}
			if (TextUtils.isEmpty(item.mArtist)) {
				holder.mLine2Text.setText(R.string.unknown_artist_name);
			} else {
				holder.mLine2Text.setText(item.mArtist);
			}

			ImageView likeimg = (ImageView) v
					.findViewById(R.id.context_menu_like_btn_image);
			TextView liketxt = (TextView) v
					.findViewById(R.id.context_menu_like_btn_text);
			// The like button shows "uncollect" for a song already in favorites and "favorite"
			// otherwise.
			if (mFavoriteManager.isFavoriteMusic(item.mId)) {
				likeimg.setImageResource(R.drawable.ic_music_song_favorite_hl);
				liketxt.setText(R.string.online_uncollection);
			} else {
				likeimg.setImageResource(R.drawable.ic_music_song_favorite_normal);
				liketxt.setText(R.string.local_favoriate);
			}

			holder.songinfo.setLongClickable(true);
			holder.songinfo.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// A long press toggles this row's menu. Opening it on the last visible row
					// queues a scroll so the menu is not cut off at the bottom.
					if (mMenuPos == currentpos) {
						finalHolder.menuArea.setVisibility(View.GONE);
						mMenuPos = ListView.INVALID_POSITION;
					} else {
						finalHolder.menuArea.setVisibility(View.VISIBLE);
						mMenuPos = currentpos;
						if (currentpos == mNewSongList
								.getLastVisiblePosition()) {
							mHandler.sendMessage(mHandler.obtainMessage(
									MSG_SENDING_VIEW_UPDATE, null));
						}
					}
					mAdapter.notifyDataSetChanged();

					return true;
				}
			});
			holder.songinfo.setClickable(true);
			holder.songinfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// No menu open: play from this row. This row's menu open: only close it.
					// Another row's menu open: close it and play.
					if (mMenuPos < 0) {
						MusicUtils.playStreams(mItems, currentpos);
					} else if (mMenuPos == currentpos) {
						finalHolder.menuArea.setVisibility(View.GONE);
						mMenuPos = ListView.INVALID_POSITION;
					} else {
						finalHolder.menuArea.setVisibility(View.GONE);
						mMenuPos = ListView.INVALID_POSITION;
						MusicUtils.playStreams(mItems, currentpos);
					}

					mAdapter.notifyDataSetChanged();
				}
			});
			holder.likeBtn.setClickable(true);
			holder.likeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finalHolder.menuArea.setVisibility(View.GONE);
					mMenuPos = ListView.INVALID_POSITION;

					FavoriteMusicItem favoriteMusicItem = new FavoriteMusicItem();
					favoriteMusicItem.mMusicId = item.mId;
					favoriteMusicItem.mMusicAlbum = item.mAlbumTitle;
					favoriteMusicItem.mMusicName = item.mTitle;
					favoriteMusicItem.mMusicArtist = item.mArtist;

					// The choice follows the current favorite state. The row's new state appears
					// when the favorite observer calls notifyDataSetChanged.
					if (mFavoriteManager.isFavoriteMusic(item.mId)) {
						OnlineMusicUtils.uncollectionOnlineSong(getActivity(),
								item.mId);
					} else {
						OnlineMusicUtils.collectionOnlineSong(getActivity(),
								favoriteMusicItem);
					}

				}
			});
			holder.download.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					finalHolder.menuArea.setVisibility(View.GONE);
					mMenuPos = ListView.INVALID_POSITION;

					MyDownloadManager.getInstance().addDownloadSong(
							getActivity(), item.mId, item.mTitle);
				}
			});

			// Views are recycled, so visibility must be set on every call: with mMenuPos at 3, a
			// row recycled from position 3 to show position 7 is hidden here.
			if (mMenuPos >= 0) {
				if (mMenuPos != currentpos) {
					holder.menuArea.setVisibility(View.GONE);
				} else {
					holder.menuArea.setVisibility(View.VISIBLE);
				}
			} else {
				holder.menuArea.setVisibility(View.GONE);
			}

			holder.mViewBtn.setClickable(true);
			holder.mViewBtn.setOnClickListener(null);
			// Does the same toggle as a long press on the song info area.
			holder.mViewBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (mMenuPos == currentpos) {
						finalHolder.menuArea.setVisibility(View.GONE);
						mMenuPos = ListView.INVALID_POSITION;
					} else {
						finalHolder.menuArea.setVisibility(View.VISIBLE);
						mMenuPos = currentpos;
						if (currentpos == mNewSongList
								.getLastVisiblePosition()) {
							mHandler.sendMessage(mHandler.obtainMessage(
									MSG_SENDING_VIEW_UPDATE, null));
						}
					}

					mAdapter.notifyDataSetChanged();
				}
			});

			return v;
		}

		private class ViewHolder2 {
			public TextView mLine1Text;
			public TextView mLine2Text;
			public ImageView mViewBtn;
			public View songinfo;
			public View likeBtn;
			public View download;
			public View menuArea;
			public ImageView playing_indicator;
		}
	}

	/**
	 * Queues every song in mSongIDList for download.
	 */
	private View.OnClickListener mDownLoadAllClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
 
			MyDownloadManager.getInstance().addDownloadSongList(getActivity(),mSongIDList);
		}
	};
}
