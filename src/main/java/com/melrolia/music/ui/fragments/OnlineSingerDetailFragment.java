/*
 * Shows one online singer's profile header and a paged list of that singer's songs, fetched
 * asynchronously through the artist manager with this fragment as the listener for every reply.
 * onCreate starts the profile request and the first song page. Each reply either fills the header
 * or grows the song list, then updates the "more" footer, which pages in further songs. Each song
 * row has an inline menu for favoriting and downloading, tracked by one shared position, and
 * playback and favorite broadcasts refresh the rows. The artist id survives recreation through the
 * saved-state bundle.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.music.manager.ImageManager;
import com.baidu.music.model.Album;
import com.baidu.music.model.AlbumList;
import com.baidu.music.model.Artist;
import com.baidu.music.model.ArtistList;
import com.baidu.music.model.Music;
import com.baidu.music.model.MusicList;
import com.baidu.music.onlinedata.ArtistManager;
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

public class OnlineSingerDetailFragment extends SubFragment implements
		ArtistManager.ArtistListener {

	private static final String TAG = "Music@OnlineSingerDetailFragment";
	private ImageView mArtistCover;
	private TextView mArtistName;
	private TextView mArtistBirthday;
	private TextView mArtistDistrict;
	private TextView mArtistCompany;
	private ListView mArtistDetailList;
	private View mFootViewForMore;
	private String mListType;
	private SingerAllSongAdapter mAllSongAdapter;
	/**
	 * One-based page index of the last song page requested; both the footer tap and the list-row
	 * paging path increment it before asking for the next page.
	 */
	private int mPageNo = 1;
	/**
	 * Set when the footer asks for a page and cleared when any song-list reply arrives, so
	 * repeated footer taps can't request the same page twice.
	 */
	private boolean mLoadingMore;
	private final static int PAGE_SIZE = 10;
	private Context mContext;
	private ProgressBar mMoreCircular;
	private TextView mMoreTextView;
	/**
	 * Id and title of every loaded song, rebuilt in full after each non-empty song page; it stays
	 * null until the first such page arrives.
	 */
	private DownloadSongInfo[] mSongIDList;
	private FavoriteManager mFavoriteManager;
	private Artist mArtist;
	private final static int MSG_SENDING_VIEW_UPDATE = 2;
	private int mSelectPosition;
	private AlbumsAdapter mAdapter;
	/**
	 * List position of the row whose inline menu is open, or -1 when none is; only one row's menu
	 * can be open at a time.
	 */
	private int mMenuPos = -1;

	private final static String ALBUM_LIST = "Album";
	private final static String ALLSONG_LIST = "AllSong";
	private int mArtistId;
	private String mSingerName;
	private String selectID;
	/**
	 * Each pass of the song adapter's getView sets this to the bound position plus one.
	 */
	private int mCurrentPos = 0;

	/**
	 * A non-null name is kept. A null name leaves mSingerName unset.
	 */
	public OnlineSingerDetailFragment(int id, String name) {
		mArtistId = id;
		if (name != null) {
			mSingerName = name;
		}
	}

	/**
	 * With this constructor mArtistId starts at 0, so onCreate takes the artist id from the
	 * saved-state bundle instead.
	 */
	public OnlineSingerDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity().getApplicationContext();
		mFavoriteManager = FavoriteManager.getInstance(mContext);
		// The observer stays registered until onDestroy, so favorite results can refresh rows for
		// the fragment's whole life.
		mFavoriteManager.registeFavoriteObserver(mFavoriteDataObserver);

		// A positive id means it came from the two-argument constructor; both requests start at
		// once and reply through the ArtistListener callbacks below.
		if (mArtistId > 0) {
			OnlineManagerEngine
					.getInstance(mContext)
					.getArtistManager(mContext)
					.getArtistAsync(mContext, mArtistId, this);
			OnlineManagerEngine
					.getInstance(mContext)
					.getArtistManager(mContext)
					.getArtistMusicListAsync(mContext, mArtistId, mPageNo,
							PAGE_SIZE, this);
		}

		else {
			// Restores the id written by onSaveInstanceState under "id"; when no id is found,
			// nothing is requested and the fragment stays empty.
			if (null != savedInstanceState) {
				mArtistId = savedInstanceState.getInt("id");
			}
			if (mArtistId > 0) {
				OnlineManagerEngine
						.getInstance(mContext)
						.getArtistManager(mContext)
						.getArtistAsync(mContext, mArtistId, this);
				OnlineManagerEngine
						.getInstance(mContext)
						.getArtistManager(mContext)
						.getArtistMusicListAsync(mContext, mArtistId, mPageNo,
								PAGE_SIZE, this);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.online_singer_song_list,
				container, false);
		mArtistCover = (ImageView) view.findViewById(R.id.artist_cover);
		mArtistName = (TextView) view.findViewById(R.id.artist_name);
		mArtistBirthday = (TextView) view.findViewById(R.id.artist_birthday);
		mArtistDistrict = (TextView) view.findViewById(R.id.artist_district);
		mArtistCompany = (TextView) view.findViewById(R.id.artist_Company);
		// The song list is the default view; only an album reply switches mListType to the album
		// value.
		mListType = ALLSONG_LIST;
		mArtistDetailList = (ListView) view
				.findViewById(R.id.online_singer_songlist);
		mArtistDetailList
				.setOnCreateContextMenuListener(OnlineSingerDetailFragment.this);

		// When the view is rebuilt over data already loaded, the existing adapter is reused
		// instead of fetching again.
		if (mAllSongAdapter != null) {
			mArtistDetailList.setAdapter(mAllSongAdapter);
		}

		// The footer is inflated here but only attached to the list by updateFootview, and only
		// when a full page suggests more songs exist.
		mFootViewForMore = LayoutInflater.from(mContext).inflate(
				R.layout.online_listitem_footview, null);
		mMoreCircular = (ProgressBar) mFootViewForMore
				.findViewById(R.id.online_foot_circular);
		mMoreTextView = (TextView) mFootViewForMore
				.findViewById(R.id.online_foot_text);
		mMoreTextView.setText(R.string.more_information);

		mFootViewForMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap while a page is on its way does nothing.
				if (mLoadingMore) {
					return;
				}
				mLoadingMore = true;
				mPageNo++;

				loadSingerAllSongs();

				showMoreLoading(true);
			}
		});

		updateFootview();

		// The waiting dialog is only shown when no song page has arrived yet; onGetArtistMusicList
		// dismisses it.
		if (null == mAllSongAdapter) {
			postShowWaitingDialogMsg();
		}

		// Reuses the profile cached by onGetArtist, so a rebuilt view shows it without a new
		// request.
		if (null != mArtist) {
			updateArtistInfoDisplay(mArtist);
		}
		return view;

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
		// Registered here and unregistered in onStop, so the playing marker only follows playback
		// while the fragment is started.
		getActivity().registerReceiver(mStatusListener, f);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(mStatusListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate when the fragment is recreated through the no-argument
		// constructor.
		outState.putInt("id", mArtistId);

	}

	private void updatePlayingSongId() {
		if (mAllSongAdapter != null) {
			// The adapter repaints rows only when the id really changes, so repeated broadcasts
			// for the same track cost nothing.
			mAllSongAdapter.setCurrent(MusicUtils.getCurrentAudioId());
		}
	}

	/**
	 * Shared with mAllSongAdapter: page 1 hands this same list to the adapter, and later pages
	 * append to it, so the adapter sees new songs after a notify.
	 */
	List<Music> mAllSongList;

	private void addSongsToPlayingQueueAndPlay(int position) {
		// The position is passed as an index into mAllSongList, so queueing starts playback at the
		// tapped song and keeps the rest of the list in order.
		MusicUtils.playStreams(mAllSongList, position);
	}

	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_SENDING_VIEW_UPDATE:

				// Scrolls so the last visible row, whose inline menu has just been expanded, comes
				// fully into view.
				mArtistDetailList.smoothScrollToPosition(mArtistDetailList
						.getLastVisiblePosition());

				break;
			default:
				break;
			}
		};
	};

	/**
	 * Re-asks for the profile; onGetArtist calls this when a null reply arrives while the fragment
	 * is visible.
	 */
	private void loadSingerDetails() {
		MusicLog.d(TAG, "loadSingerDetails");
		OnlineManagerEngine.getInstance(mContext).getArtistManager(mContext)
				.getArtistAsync(mContext, mArtistId, this);

	}

	private void loadSingerAlbums() {

		MusicLog.d(TAG, "loadSingerAlbums");
		OnlineManagerEngine
				.getInstance(mContext)
				.getArtistManager(mContext)
				.getArtistAlbumListAsync(mContext, mArtistId, mPageNo,
						PAGE_SIZE, this);

	}

	private void loadSingerAllSongs() {
		MusicLog.d(TAG, "loadSingerAlbums");
		OnlineManagerEngine
				.getInstance(mContext)
				.getArtistManager(mContext)
				.getArtistMusicListAsync(mContext, mArtistId, mPageNo,
						PAGE_SIZE, this);
	}

	/**
	 * Only the footer text changes between the idle and loading states; the progress bar is set
	 * invisible and non-indeterminate in both.
	 */
	private void showMoreLoading(boolean show) {
		if (show) {
			if (mMoreCircular != null) {
				MusicLog.d(TAG, "showMoreLoading-true");
				mMoreCircular.setIndeterminate(false);
				mMoreCircular.setVisibility(View.GONE);
				mMoreTextView.setText(R.string.more_information_loading);
			}

		} else {
			if (mMoreCircular != null) {
				MusicLog.d(TAG, "showMoreLoading-false");
				mMoreCircular.setIndeterminate(false);
				mMoreCircular.setVisibility(View.GONE);
				mMoreTextView.setText(R.string.more_information);
			}
		}
	}

	private void showFooterView() {
		// Checking the footer count keeps the same footer from being added a second time across
		// repeated updates.
		if (mArtistDetailList.getFooterViewsCount() == 0) {
			mArtistDetailList.addFooterView(mFootViewForMore);
			MusicLog.d(TAG, "add_FootView");
		}
		if (mMoreCircular != null) {
			mMoreCircular.setIndeterminate(false);
			mMoreCircular.setVisibility(View.GONE);
			MusicLog.d(TAG, "showFooterView-2");
		}

	}

	private void unShowFooterView() {
		if (mMoreCircular != null) {
			mMoreCircular.setIndeterminate(false);
			mMoreCircular.setVisibility(View.INVISIBLE);
		}

		if (mFootViewForMore != null
				&& mArtistDetailList.getFooterViewsCount() != 0) {
			mArtistDetailList.removeFooterView(mFootViewForMore);
			MusicLog.d(TAG, "removeFooterView");
		}
	}

	/**
	 * Decides whether more songs may exist. On page 1 the footer appears only if at least 10 songs
	 * came back; e.g. 7 songs removes it. On later pages the footer goes once the total falls
	 * short of PAGE_SIZE times the page number: on page 3, 25 songs (less than 30) removes it,
	 * while 30 keeps it and resets its text.
	 */
	private void updateFootview() {
		if (mAllSongList != null) {
			int page = mPageNo;
			int totalCount = mAllSongList.size();
			MusicLog.d(TAG, "updateFootview-totalCount==" + totalCount);
			MusicLog.d(TAG, "updateFootview-page == " + mPageNo);

			if (1 == page) {
				if (totalCount > 0 && totalCount >= 10) {
					showFooterView();
					mMoreTextView.setText(R.string.more_information);

				} else {
					unShowFooterView();
				}
			} else {
				if (totalCount < PAGE_SIZE * mPageNo) {
					unShowFooterView();
				} else {
					mMoreTextView.setText(R.string.more_information);
				}
			}
		}

	}

	private void updateArtistInfoDisplay(Artist singerDetails) {
		MusicLog.d(TAG,
				"+onGetSingerDetailsComplete = ["
						+ singerDetails.mCountry + ",Blood:"
						+ singerDetails.mBloodType + ", Area:"
						+ singerDetails.mArea + ", Company:"
						+ singerDetails.mCompany + ", Birth:"
						+ singerDetails.mBirthday + "]");

		MusicLog.d(TAG, "+onGetSingerDetailsComplete.mIntro ="
				+ singerDetails.mName + "," + singerDetails.mIntro);
		mArtistName.setText(singerDetails.mName);
		// A missing birthday, the literal text "null" or the all-zero date shows the localized
		// "unknown" value inside the birthday format string.
		if (singerDetails.mBirthday == null
				|| "null".equals(singerDetails.mBirthday)
				|| "0000-00-00".equals(singerDetails.mBirthday)) {
			mArtistBirthday
					.setText(getString(R.string.singer_birthday, getString(R.string.unknown)));
		} else {
			mArtistBirthday.setText(getString(R.string.singer_birthday,
					singerDetails.mBirthday));
		}
		// Country falls back to "unknown" when null, empty or the literal text "null".
		if (singerDetails.mCountry == null || "".equals(singerDetails.mCountry)
				|| "null".equals(singerDetails.mCountry)) {
			mArtistDistrict
					.setText(getString(R.string.singer_country, getString(R.string.unknown)));
		} else {
			mArtistDistrict.setText(getString(R.string.singer_country,
					singerDetails.mCountry));
		}
		// Company falls back to "unknown" only when null or empty.
		if (singerDetails.mCompany == null
				|| "".equals(singerDetails.mCompany)) {
			mArtistCompany
					.setText(getString(R.string.singer_company, getString(R.string.unknown)));
		} else {
			mArtistCompany.setText(getString(R.string.singer_company,
					singerDetails.mCompany));
		}
		String logo = null;
		// The middle-size avatar decides whether a cover is drawn, but the big avatar is the image
		// rendered, at 105 by 105.
		if (!TextUtils.isEmpty(singerDetails.mAvatarMiddle)) {
			logo = singerDetails.mAvatarBig;
		}
		if (logo != null) {
			ImageManager
					.render(logo, mArtistCover, 105, 105, 0, true, true);
		}

	}

	@Override
	public void onGetArtist(Artist singerDetails) {
		// A null reply while visible re-issues the same request; otherwise the reply is cached for
		// onCreateView and drawn at once if the fragment is attached.
		if (null == singerDetails && isVisible()) {
			loadSingerDetails();
		} else {
			this.mArtist = singerDetails;
			if (isAdded()) {
				updateArtistInfoDisplay(singerDetails);
			}
		}
	}

	@Override
	public void onGetHotArtistList(ArtistList hotArtistList) {

	}

	@Override
	public void onGetArtistAlbumList(AlbumList hotArtistAlbumlistData) {
		// A null album reply re-issues the album request for the current page.
		if (null == hotArtistAlbumlistData) {
			loadSingerAlbums();
		} else {
			if (isAdded()) {
				List<Album> albums = hotArtistAlbumlistData.getItems();
				// The album adapter is built only once; later album replies do not replace the
				// list it shows.
				if (null != albums && mAdapter == null) {
					mAdapter = new AlbumsAdapter(getActivity());
					mAdapter.setAlbumList(albums);
					mAdapter.notifyDataSetChanged();
					mArtistDetailList.setAdapter(mAdapter);
					mListType = ALBUM_LIST;
				}
				postShowWaitingDialogMsg();
				showMoreLoading(false);
			}
		}
	}

	@Override
	public void onGetArtistMusicList(MusicList hotArtistSonglistData) {
		// A null reply re-issues the same page request; an empty page leaves the list unchanged
		// but still clears the loading state below.
		if (null == hotArtistSonglistData) {
			loadSingerAllSongs();
		} else {
			if (hotArtistSonglistData != null
					&& hotArtistSonglistData.mItems != null
					&& hotArtistSonglistData.mItems.size() > 0) {
				// Page 1 creates the list and adapter. Later pages append to the same list object,
				// so a notify is enough for the adapter to show them.
				if (mPageNo == 1) {
					mAllSongList = hotArtistSonglistData.getItems();
					mAllSongAdapter = new SingerAllSongAdapter(mContext,
							R.layout.online_songslist, mAllSongList);
					updateFootview();
					mArtistDetailList.setAdapter(mAllSongAdapter);
				} else {
					mAllSongList.addAll(hotArtistSonglistData.getItems());
					mAllSongAdapter.notifyDataSetChanged();
					updateFootview();
				}
				updatePlayingSongId();
			}
			// Cleared on every non-null reply, even an empty one, so the footer can be tapped
			// again.
			mLoadingMore = false;
			postDismissWaitingDialogMsg();
			showMoreLoading(false);

			// Rebuilds the whole download array from every loaded song, not just the new page;
			// each song id must be numeric text or parseInt throws.
			if (mAllSongList != null && mAllSongList.size() > 0) {
				int len = mAllSongList.size();
				mSongIDList = new DownloadSongInfo[len];

				for (int i = 0; i < len; i++) {
					mSongIDList[i] = new DownloadSongInfo();

					mSongIDList[i]
							.setSongId(Integer.parseInt(mAllSongList.get(i).mId));

					mSongIDList[i].setTitle(mAllSongList.get(i).mTitle);
					MusicLog.d(TAG, "mSongIDList[i]:" + mSongIDList[i]);
				}
			}
		}
	}

	/**
	 * Both playback broadcasts lead to the same action: re-reading the current audio id so the
	 * playing marker moves to the right row.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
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

	/**
	 * Caches the two views of an album row so a recycled row skips findViewById.
	 */
	private class ViewHolder {
		public ImageView cover;
		public TextView title;
	}

	/**
	 * Album grid adapter that reserves position 0 for no album, so counts and item lookups are
	 * shifted by one.
	 */
	private class AlbumsAdapter extends BaseAdapter {
		private List<Album> mList;
		private Context mContext;
		private LayoutInflater mInflater;

		public AlbumsAdapter(Context context) {
			mContext = context;
			if (context != null) {
				mInflater = LayoutInflater.from(context);
			}
		}

		@Override
		public int getCount() {
			// One extra slot for position 0: e.g. 5 albums give a count of 6, and a null list
			// gives 0.
			return mList == null ? 0 : (mList.size() + 1);
		}

		@Override
		public Album getItem(int position) {
			// Position 0 maps to null; any other position p maps to album p - 1.
			return (position == 0 || mList == null) ? null : mList
					.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			Album data = getItem(position);
			// Album ids must be numeric text; position 0 yields -1.
			return data == null ? -1 : Long.parseLong(data.mAlbumId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view without a tag gets a fresh layout, so only tagged views are reused.
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.online_artist_albums_item,
						parent, false);
				holder.title = (TextView) convertView
						.findViewById(R.id.album_title);
				holder.cover = (ImageView) convertView
						.findViewById(R.id.album_cover);
				// Placeholder art shown until the render call below replaces it, or kept when the
				// album has no big picture.
				holder.cover.setImageResource(R.drawable.albumart_mp_unknown_list);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Album data = mList.get(position);
			holder.title.setText(data.mTitle);

			ImageView cover = holder.cover;

			String logo = null;

			if (!TextUtils.isEmpty(data.mPicBig)) {
				logo = data.mPicBig;
			}

			if (logo != null) {
				// The cover is rendered at 150 by 150, and the list itself is passed along with
				// the image view.
				ImageManager.render(logo, (ListView) parent, holder.cover,
						150, 150, 0, true, true);
			}
			return convertView;
		}

		public void setAlbumList(List<Album> list) {
			mList = list;
		}

		public List<Album> getAlbumList() {
			return mList;
		}
	};

	/**
	 * Song-row adapter over the fragment's shared song list; it also draws the playing marker and
	 * each row's inline menu.
	 */
	private class SingerAllSongAdapter extends ArrayAdapter<Music> {

		LayoutInflater mInflater;

		private List<Music> mSingerListItems;
		private int mLayoutID;
		private Context mContext;
		/**
		 * Id of the track shown as playing; -1 until setCurrent is first called.
		 */
		private long mPlayingSongId = -1;

		public SingerAllSongAdapter(Context context, int resource,
				List<Music> objects) {
			super(context, resource, objects);
			this.mContext = context;

			mSingerListItems = objects;
			mLayoutID = resource;

			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// The item and selectID are both read at this position, since the adapter's list is
			// the same object as mAllSongList.
			final Music item = mSingerListItems.get(position);
			selectID = mAllSongList.get(position).mId;

			final int currentpos = position;
			View v = convertView;
			mCurrentPos = position + 1;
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
				holder.menuArea = (View) v.findViewById(R.id.context_menu);
				holder.playing_indicator = (ImageView) v
						.findViewById(R.id.playing_indicator_1);
				v.setTag(holder);
			} else {
				holder = (ViewHolder2) v.getTag();
			}

			ImageView iv = holder.playing_indicator;

			// Song ids must be numeric text, padding trimmed, to compare against the playing id.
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
			MusicAccountManager
					.getInstance(
							OnlineSingerDetailFragment.this.getActivity()
									.getApplicationContext(), false);
			// collect
			ImageView likeimg = (ImageView) v
					.findViewById(R.id.context_menu_like_btn_image);
			TextView liketxt = (TextView) v
					.findViewById(R.id.context_menu_like_btn_text);
			// The like button's icon and label reflect the favorite state on every bind, so a
			// notify after a favorite change repaints them.
			if (mFavoriteManager.isFavoriteMusic(item.mId)) {
				likeimg.setImageResource(R.drawable.ic_music_song_favorite_hl);
				liketxt.setText(R.string.online_uncollection);
			} else {
				likeimg.setImageResource(R.drawable.ic_music_song_favorite_normal);
				liketxt.setText(R.string.local_favoriate);
			}

			holder.songinfo.setLongClickable(true);
			holder.songinfo
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							// Toggles this row's menu. Opening one on the last visible row posts a
							// scroll so the menu isn't cut off.
							if (mMenuPos == currentpos) {
								holder.menuArea.setVisibility(View.GONE);
								mMenuPos = -1;
							} else {
								holder.menuArea.setVisibility(View.VISIBLE);
								mMenuPos = currentpos;
								if (currentpos == mArtistDetailList
										.getLastVisiblePosition())
									mHandler.sendMessage(mHandler.obtainMessage(
											MSG_SENDING_VIEW_UPDATE, null));
							}
							// Rebinds every row so any other row with an open menu closes it
							// through the visibility check further down.
							mAllSongAdapter.notifyDataSetChanged();
							return true;
						}
					});

			holder.songinfo.setClickable(true);
			holder.songinfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int dataSize;
					// With no menu open, a tap plays from this row. A position at or past headers
					// plus loaded songs instead requests the next page.
					if (mMenuPos < 0) {
						// mListType only ever holds one of the two constants, so a reference
						// comparison picks the song-list case.
						if (mListType == ALLSONG_LIST) {
							dataSize = mAllSongList.size();
							if (currentpos >= mArtistDetailList
									.getHeaderViewsCount() + dataSize) {
								mPageNo++;

								loadSingerAllSongs();
								showMoreLoading(true);
							} else {
								addSongsToPlayingQueueAndPlay(currentpos);
							}
						}
					} else if (mMenuPos == currentpos) {
						holder.menuArea.setVisibility(View.GONE);
						mMenuPos = -1;
					} else {
						holder.menuArea.setVisibility(View.GONE);
						mMenuPos = -1;
						if (mListType == ALLSONG_LIST) {
							dataSize = mAllSongList.size();
							if (currentpos >= mArtistDetailList
									.getHeaderViewsCount() + dataSize) {
								mPageNo++;

								loadSingerAllSongs();
								showMoreLoading(true);
							} else {
								addSongsToPlayingQueueAndPlay(currentpos);
							}
						}
					}
					mAllSongAdapter.notifyDataSetChanged();
				}
			});

			holder.likeBtn.setClickable(true);
			holder.likeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.menuArea.setVisibility(View.GONE);
					mMenuPos = -1;
					FavoriteMusicItem favoriteMusicItem = new FavoriteMusicItem();
					favoriteMusicItem.mMusicId = item.mId;
					favoriteMusicItem.mMusicAlbum = item.mAlbumTitle;
					favoriteMusicItem.mMusicName = item.mTitle;
					favoriteMusicItem.mMusicArtist = item.mArtist;

					// Toggles the favorite: removes an existing favorite, or adds one with the
					// song's id, album, title and artist. The observer's completion callback then
					// refreshes the rows.
					if (mFavoriteManager.isFavoriteMusic(item.mId)) {
						OnlineMusicUtils.uncollectionOnlineSong(
								OnlineSingerDetailFragment.this.getActivity(),
								item.mId);
					} else {
						OnlineMusicUtils.collectionOnlineSong(
								OnlineSingerDetailFragment.this.getActivity(),
								favoriteMusicItem);
					}
				}
			});

			holder.download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.menuArea.setVisibility(View.GONE);
					mMenuPos = -1;
					// Queues this one song by id and title in the shared download manager.
					MyDownloadManager.getInstance().addDownloadSong(
							OnlineSingerDetailFragment.this.getActivity(),
							item.mId, item.mTitle);
				}
			});

			// Applies the shared menu position on every bind, so a recycled view never keeps a
			// menu open on the wrong song.
			if (mMenuPos >= 0) {
				if (mMenuPos != currentpos) {
					holder.menuArea.setVisibility(View.GONE);
				} else
					holder.menuArea.setVisibility(View.VISIBLE);
			} else {
				holder.menuArea.setVisibility(View.GONE);
			}

			holder.mViewBtn.setClickable(true);
			// Clears the listener left by this recycled view's previous binding before attaching
			// one for the current position.
			holder.mViewBtn.setOnClickListener(null);
			holder.mViewBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mMenuPos == currentpos) {
						holder.menuArea.setVisibility(View.GONE);
						mMenuPos = -1;
					} else {
						holder.menuArea.setVisibility(View.VISIBLE);
						mMenuPos = currentpos;
						if (currentpos == mArtistDetailList
								.getLastVisiblePosition())
							mHandler.sendMessage(mHandler.obtainMessage(
									MSG_SENDING_VIEW_UPDATE, null));
					}
					mAllSongAdapter.notifyDataSetChanged();
				}
			});

			return v;
		}

		public void setCurrent(long currentId) {
			// Notifies only on a real change: e.g. repeated broadcasts for the same track id don't
			// repaint the list.
			if (currentId != mPlayingSongId) {
				mPlayingSongId = currentId;
				this.notifyDataSetChanged();
			}
		}

	};

	/**
	 * Receives favorite add and remove results; refreshing the rows lets the like buttons re-read
	 * the favorite state.
	 */
	private FavoriteDataObserver mFavoriteDataObserver = new FavoriteDataObserver() {

		@Override
		public void removeFavoriteComplete(String musicid, boolean isOk) {
			MusicLog.d(TAG, "-removeFavoriteComplete musicId=" + musicid
					+ " , success=" + isOk);

			// An empty music id is rejected by throwing instead of being ignored.
			if (TextUtils.isEmpty(musicid)) {
				throw new IllegalArgumentException("empty music id");
			}
			try {
				// Rows repaint only when the account check with argument 2 passes and the network
				// is connected; any exception is caught and printed.
				if (MusicAccountManager
						.getInstance(
								OnlineSingerDetailFragment.this.getActivity()
										.getApplicationContext(), false)
						.isAccountLogin(2)
						&& NetworkUtil.isNetworkConnected(OnlineSingerDetailFragment.this
								.getActivity().getApplicationContext())) {
					mAllSongAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void favoriteDataChange() {

		}

		@Override
		public void addFavoriteComplete(String musicid, boolean isOk) {
			MusicLog.d(TAG, "+addFavoriteComplete musicId=" + musicid
					+ " , success=" + isOk);

			// Same rule as for removal: an empty id throws.
			if (TextUtils.isEmpty(musicid)) {
				throw new IllegalArgumentException("empty music id");
			}
			try {
				// Same account and network condition as removal before refreshing; exceptions are
				// printed and swallowed.
				if (MusicAccountManager
						.getInstance(
								OnlineSingerDetailFragment.this.getActivity()
										.getApplicationContext(), false)
						.isAccountLogin(2)
						&& NetworkUtil.isNetworkConnected(OnlineSingerDetailFragment.this
								.getActivity().getApplicationContext())) {
					mAllSongAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Hands the whole download array to the download manager; it holds every song loaded so far
	 * and is null before the first non-empty page.
	 */
	private View.OnClickListener mDownLoadAllClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MyDownloadManager.getInstance().addDownloadSongList(getActivity(),
					mSongIDList);
		}
	};
}
