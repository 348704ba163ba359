/*
 * Runs the "my music" screen, which has three parts. A five-page recommendation pager shows three
 * new albums and two topics loaded asynchronously, and it cycles back and forth every five
 * seconds. A draggable grid is built from the data manager's ordered list, framed by fixed cells.
 * A login label reflects account slot 2. onCreate registers the account and data observers and
 * onDestroy removes them. onCreateView builds the views, starts the album and topic jobs and
 * registers the just-listen receiver, which onDestroyView undoes. onResume starts the pager timer
 * and onPause stops it. Grid clicks open activities chosen by position and item type, and drags
 * reorder the ordered list through changePosition.
 */
package com.melrolia.music.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.music.manager.ImageManager;
import com.baidu.music.manager.Job;
import com.baidu.music.model.Album;
import com.baidu.music.model.AlbumList;
import com.baidu.music.model.SearchResult;
import com.baidu.music.model.SearchSuggestion;
import com.baidu.music.model.Topic;
import com.baidu.music.model.TopicList;
import com.baidu.music.onlinedata.AlbumManager;
import com.baidu.music.onlinedata.OnlineManagerEngine;
import com.baidu.music.onlinedata.SearchManager;
import com.baidu.music.onlinedata.TopicManager;
import com.baidu.utils.NetworkUtil;
import com.melrolia.music.MediaPlaybackService;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.model.MyMusicDataManager;
import com.melrolia.music.pcs.MusicAccountManager;
import com.melrolia.music.provider.MyMusicItemData;
import com.melrolia.music.ui.activities.LocalPlaylistDetailsActivity;
import com.melrolia.music.ui.activities.MyDownloadsActivity;
import com.melrolia.music.ui.activities.MyFavoriateActivity;
import com.melrolia.music.ui.activities.MyMusicActivity;
import com.melrolia.music.ui.activities.MyPlayListsActivity;
import com.melrolia.music.ui.activities.OnlineCustomDataDetailActivity;
import com.melrolia.music.ui.activities.OnlineNewAlbumDetailActivity;
import com.melrolia.music.ui.activities.OnlineNewSongActivity;
import com.melrolia.music.ui.activities.OnlineRadioSongListActivity;
import com.melrolia.music.ui.activities.OnlineSingerDetailActivity;
import com.melrolia.music.ui.activities.OnlineTopDetailActivity;
import com.melrolia.music.ui.activities.SelectAddItemActivity;
import com.melrolia.music.ui.view.DraggableGridView;
import com.melrolia.music.ui.view.NavigateItems;
import com.melrolia.music.utls.MusicLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Besides being the fragment, it receives the album and topic results, every click on the login
 * views and cover icons, grid scroll events and the swap notifications from the draggable grid.
 */
public class MyMusicFragment extends SubFragment implements AlbumManager.AlbumListener,
		TopicManager.TopicListener, View.OnClickListener, AbsListView.OnScrollListener,
		DraggableGridView.OnExchangePositionListener {

	private static final String TAG = "Music@MyMusicFragment";
	private ViewPager mViewPager;
	private List<View> mViewsContainer = new ArrayList<View>();
	private ViewPagerAdapter mViewPagerAdapter;
	private SearchManager mSearchManager;
	private Context mContext;
	private Toast mToast;
	private MyMusicAdapter mMyMusicAdapter;
	private DraggableGridView mMyMusicGrid;
	private ViewGroup mRecommendation;
	private NavigateItems mNavIndicator;
	private FixedSpeedScroller mScroller;
	/**
	 * Index of the page the auto-scroll is on. onPageSelected updates it too, so the timer
	 * continues from wherever the user swiped.
	 */
	private int viewPagerIndex = 0;
	/**
	 * Set only when the user starts dragging the pager, so that only a user-driven scroll restarts
	 * the timer when it settles. A programmatic setCurrentItem does not restart it.
	 */
	private boolean mIsPageScroll = false;
	private ImageButton mJustListenBtn;
	/**
	 * Whether random "just listen" playback is active. getView resets it from
	 * MediaPlaybackService.mJustListen on each bind, and the broadcast receiver also updates it.
	 */
	private boolean mIsJustListenState = false;
	/**
	 * Auto-scroll direction: 0 moves toward the last page and 1 moves back toward page 0.
	 */
	private int mDirection = 0;

	/**
	 * ALBUM_COUNT + TOPIC_COUNT must equal the five pages inflated in initViewPager. Pages 0 to 2
	 * are albums and pages 3 to 4 are topics.
	 */
	private final static int ALBUM_COUNT = 3;
	private final static int TOPIC_COUNT = 2;
	private List<Album> mAlbumList;
	private List<Topic> mTopicList;
	private int mScreenWidth;
	private int mRecmdHeight;
	private TextView mLoginText;
	private ImageView mUserImage;
	private List<ImageView> mAlbumIcons = new ArrayList<ImageView>(ALBUM_COUNT);
	private List<ImageView> mTopicIcons = new ArrayList<ImageView>(TOPIC_COUNT);

	private MusicAccountManager mAccountManager;
	private static final int VIEWPAGER_SCROLL = 1;
	private static final int CHECK_ACCOUNT = 4;
	private MyMusicDataManager mDataManager;

	/**
	 * Number of grid cells before the first ordered item in the non-international layout: two
	 * placeholders plus favourite. It converts a grid position into an index of the data manager's
	 * ordered list.
	 */
	private static final int MYMUSIC_FIXED_ITEM_INDEX = 3;

	private Job mGetAlbumJob;
	private Job mGetTopicJob;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VIEWPAGER_SCROLL:
				// Ping-pong over pages 0 to 4. Starting at 0 the sequence is
				// 0,1,2,3,4,3,2,1,0,1,…; at each end the direction flips and the index steps back
				// inward in the same tick.
				if (mDirection == 0) {
					if (viewPagerIndex < (ALBUM_COUNT + TOPIC_COUNT - 1)) {
						viewPagerIndex = viewPagerIndex + 1;
					} else {
						mDirection = 1;
						viewPagerIndex = viewPagerIndex - 1;
					}
				} else {
					if (viewPagerIndex > 0) {
						viewPagerIndex = viewPagerIndex - 1;
					} else {
						mDirection = 0;
						viewPagerIndex = viewPagerIndex + 1;
					}
				}
				mViewPager.setCurrentItem(viewPagerIndex);
				mNavIndicator.setPosition(viewPagerIndex);
				// The message re-posts itself, so the cycle continues every 5000 ms until onPause
				// or a user drag removes the pending message.
				mHandler.sendEmptyMessageDelayed(VIEWPAGER_SCROLL, 5000);
				break;
			case CHECK_ACCOUNT:
				mAccountManager.checkAccount(2);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Called when the account manager reports a change. It shows the slot-2 account name, or the
	 * no-login text when that slot is empty.
	 */
	private MusicAccountManager.AccountObv mAccountObv = new MusicAccountManager.AccountObv() {
		@Override
		public void onAccountChange() {
			if (mAccountManager.getAccount(2) == null) {
				mLoginText.setText(R.string.no_login);
			} else {
				mLoginText.setText(mAccountManager.getAccount(2).mAccountName);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity().getApplicationContext();
		mSearchManager = OnlineManagerEngine.getInstance(mContext)
				.getSearchManager(mContext);
		mScreenWidth = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();
		mRecmdHeight = getResources().getDimensionPixelSize(R.dimen.rcmd_height);
		mAccountManager = MusicAccountManager.getInstance(getActivity()
				.getApplicationContext(), false);
		// Both observers registered here are removed in onDestroy. This keeps the singleton
		// managers from calling into a destroyed fragment.
		mAccountManager.registAccountChangeObv(mAccountObv);
		mDataManager = MyMusicDataManager.getInstance(getActivity());
		mDataManager.registDataChangeObv(mDataObv);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_music, container, false);
		mRecommendation = (ViewGroup) view.findViewById(R.id.my_recommendation);
		mViewPager = (ViewPager) view.findViewById(R.id.online_new);
		// The international build hides the recommendation area and pager. initViewPager still
		// inflates the pages and starts the album and topic requests.
		if (MediaPlaybackService.IS_INTERNATIONAL) {
			mRecommendation.setVisibility(View.GONE);
			mViewPager.setVisibility(View.GONE);
		}

		mMyMusicGrid = (DraggableGridView) view
				.findViewById(R.id.grid_my_music);
		mLoginText = (TextView) view.findViewById(R.id.login_text);
		mLoginText.setOnClickListener(this);
		mUserImage = (ImageView) view.findViewById(R.id.user_iamge);
		mUserImage.setOnClickListener(this);
		initViewPager(view, inflater, container);
		mMyMusicAdapter = new MyMusicAdapter();
		mMyMusicGrid.setAdapter(mMyMusicAdapter);
		// Must run after the adapter is created, because initData hands its list to
		// mMyMusicAdapter.setItems.
		initData();
		// In portrait, the first four cells are fixed in the grid and the first two cells show a
		// spacer. The unmovable count is 4 in the non-international layout and 1 in the
		// international one. Landscape sets all three to 0. Any other orientation keeps the
		// adapter defaults of 3 unmovable cells and 2 spacer cells.
		if (isOrientationPortrait()) {
			mMyMusicGrid.setHeadFixedlyCount(4);
			mMyMusicAdapter.setBehindCount(2);
			if (!MediaPlaybackService.IS_INTERNATIONAL) {
				mMyMusicAdapter.setUnmovableCount(4);
			} else {
				mMyMusicAdapter.setUnmovableCount(1);
			}
		}else if(isOrientationLandscape()){
			mMyMusicGrid.setHeadFixedlyCount(0);
			mMyMusicAdapter.setBehindCount(0);
			mMyMusicAdapter.setUnmovableCount(0);
		}
		mMyMusicGrid.setOnScrollListener(this);
		mMyMusicGrid.setOnExchangePositionListener(this);
      
		IntentFilter f = new IntentFilter();
		f.addAction("com.melrolia.music.justlisten");
		// Receives the "com.melrolia.music.justlisten" broadcast. It is unregistered in
		// onDestroyView, matching this per-view registration.
		getActivity().registerReceiver(mStateListener, new IntentFilter(f));

		return view;
	}
	
	private boolean isOrientationPortrait(){
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	private boolean isOrientationLandscape(){
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	private void initViewPager(View view, LayoutInflater inflater,
			ViewGroup container) {
		// Both requests call back into onGetNewAlbumList and onGetTopicList. The jobs are kept so
		// onDestroyView can cancel them if they have not finished.
		mGetAlbumJob = OnlineManagerEngine.getInstance(mContext)
				.getAlbumManager(mContext)
				.getNewAlbumListAsync(mContext, ALBUM_COUNT, this);
		mGetTopicJob = OnlineManagerEngine.getInstance(mContext)
				.getTopicManager(mContext)
				.getTopicListAsync(mContext, 1, TOPIC_COUNT, this);
		mDirection = 0;
		mViewPager = (ViewPager) view.findViewById(R.id.online_new);
		mNavIndicator = (NavigateItems) view.findViewById(R.id.online_indicator);
		// Five identical pages are created. Each page's cover icon is appended to mAlbumIcons or
		// mTopicIcons in page order, so album icon i sits on page i and topic icon j sits on page
		// ALBUM_COUNT + j.
		View mLayout1 = inflater.inflate(R.layout.recommandation_page,
				container, false);
		View mLayout2 = inflater.inflate(R.layout.recommandation_page,
				container, false);
		View mLayout3 = inflater.inflate(R.layout.recommandation_page,
				container, false);
		View mLayout4 = inflater.inflate(R.layout.recommandation_page,
				container, false);
		View mLayout5 = inflater.inflate(R.layout.recommandation_page,
				container, false);
		addAlbumIconToList(mLayout1, R.id.recmd_cover);
		addAlbumIconToList(mLayout2, R.id.recmd_cover);
		addAlbumIconToList(mLayout3, R.id.recmd_cover);
		addTopicIconToList(mLayout4, R.id.recmd_cover);
		addTopicIconToList(mLayout5, R.id.recmd_cover);

		mViewPagerAdapter = null;
		mViewsContainer.add(mLayout1);
		mViewsContainer.add(mLayout2);
		mViewsContainer.add(mLayout3);
		mViewsContainer.add(mLayout4);
		mViewsContainer.add(mLayout5);
		mViewPagerAdapter = new ViewPagerAdapter(mContext, mViewsContainer);
		mViewPager.setAdapter(mViewPagerAdapter);
		mViewPager.setCurrentItem(0);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mNavIndicator.setPosition(position);
				viewPagerIndex = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// State 1 is ViewPager.SCROLL_STATE_DRAGGING. A user drag cancels the pending
				// auto-scroll.
				if (state == 1) {
					mHandler.removeMessages(VIEWPAGER_SCROLL);
					mIsPageScroll = true;
				} else {
					// After the drag settles (idle or settling), the timer restarts with a fresh
					// five-second delay and the flag is cleared. This stops later state changes
					// from scheduling extra messages.
					if (mIsPageScroll) {
						mHandler.sendEmptyMessageDelayed(VIEWPAGER_SCROLL,
								5 * 1000);
						mIsPageScroll = false;
					}
				}
			}

		});
		// Replaces ViewPager's private mScroller field by reflection with a FixedSpeedScroller, so
		// every page change animates in 100 ms. If the field is not found, the exception is
		// printed and the default scroller stays.
		try {
			Field mField = ViewPager.class.getDeclaredField("mScroller");
			mField.setAccessible(true);
			mScroller = new FixedSpeedScroller(mViewPager.getContext(),
					new AccelerateInterpolator());
			mScroller.setmDuration(100);
			mField.set(mViewPager, mScroller);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * The icon's click goes to onClick under R.id.recmd_cover. openNewMusic then picks the album
	 * or topic from the pager's current page, not from the icon itself.
	 */
	private void addAlbumIconToList(View layout, int iconId) {
		ImageView albumIcon = (ImageView) layout.findViewById(iconId);
		albumIcon.setOnClickListener(this);
		mAlbumIcons.add(albumIcon);
	}

	private void addTopicIconToList(View layout, int iconId) {
		ImageView topicIcon = (ImageView) layout.findViewById(iconId);
		topicIcon.setOnClickListener(this);
		mTopicIcons.add(topicIcon);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels only jobs that are still running. Clearing the icon lists afterwards makes late
		// callbacks see empty lists and skip rendering.
		if (mGetAlbumJob != null && !mGetAlbumJob.isFinish()) {
			mGetAlbumJob.cancel();
		}
		if (mGetTopicJob != null && !mGetTopicJob.isFinish()) {
			mGetTopicJob.cancel();
		}
		mAlbumIcons.clear();
		mTopicIcons.clear();
		mViewsContainer.clear();
		getActivity().unregisterReceiver(mStateListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the auto-scroll while the fragment is not visible. onResume posts a new message.
		mHandler.removeMessages(VIEWPAGER_SCROLL);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAccountManager.getAccount(2) != null) {
			mLoginText.setText(mAccountManager.getAccount(2).mAccountName);
		} else {
			mLoginText.setText(R.string.no_login);
		}
		mHandler.sendEmptyMessageDelayed(VIEWPAGER_SCROLL, 5 * 1000);
		// Schedules an account check for 500 ms after resume. handleMessage calls checkAccount(2),
		// and any resulting change reaches mAccountObv.
		mHandler.sendEmptyMessageDelayed(CHECK_ACCOUNT,500);
		MusicLog.d("Music@MyMusicFragment", "onResume");
	}

	@Override
	public void onDestroy() {
		mAccountManager.unRegistAccountChangeObv(mAccountObv);
		mDataManager.unregistDataChanngeObv(mDataObv);
		super.onDestroy();
	}

	/**
	 * Builds the grid list. The non-international layout gives [NULL_type, NULL_type, favourite,
	 * ordered…, more]; the international one gives [favourite, ordered…, more]. For example, two
	 * ordered items give six cells, and positions 3 and 4 map to ordered indexes 0 and 1. The
	 * adapter is not notified here.
	 */
	public void initData() {
		List<MyMusicItemData> items = new ArrayList<MyMusicItemData>();
		if (!MediaPlaybackService.IS_INTERNATIONAL) {
			items.add(new MyMusicItemData("", "NULL_type", "", 1, "", ""));
			items.add(new MyMusicItemData("", "NULL_type", "", 1, "", ""));
		}
		items.add(new MyMusicItemData("", "favourite", "", 1, "", ""));
		if (mDataManager != null) {
			MusicLog.d("Music@MyMusicFragment", "+initData mDataManager.getOrderedList().size() = "+mDataManager.getOrderedList().size());
			for (int i = 0; i < mDataManager.getOrderedList().size(); i++) {
				items.add(mDataManager.getOrderedList().get(i));
			}

		}
		items.add(new MyMusicItemData("", "more", "", 1, "", ""));
		mMyMusicAdapter.setItems(items);
	}

	/**
	 * Same list as initData, followed by notifyDataSetChanged so the grid rebinds. The data
	 * observer calls it whenever the manager loads or changes its list.
	 */
	public void updateData() {
		List<MyMusicItemData> items = new ArrayList<MyMusicItemData>();
		if (!MediaPlaybackService.IS_INTERNATIONAL) {
			items.add(new MyMusicItemData("", "NULL_type", "", 1, "", ""));
			items.add(new MyMusicItemData("", "NULL_type", "", 1, "", ""));
		}
		items.add(new MyMusicItemData("", "favourite", "", 1, "", ""));
		if (mDataManager != null) {
			MusicLog.d("Music@MyMusicFragment", " updateData+mDataManager.getOrderedList().size() = "+mDataManager.getOrderedList().size());
			for (int i = 0; i < mDataManager.getOrderedList().size(); i++) {
				items.add(mDataManager.getOrderedList().get(i));
			}

		}
		items.add(new MyMusicItemData("", "more", "", 1, "", ""));
		mMyMusicAdapter.setItems(items);
		mMyMusicAdapter.notifyDataSetChanged();
	}

	/**
	 * Reuses a single Toast: the first call creates it, and later calls only replace its text and
	 * duration before showing it again.
	 */
	private void toast(String text, int duration) {
		if (mToast == null) {
			mToast = Toast.makeText(mContext, text, duration);
		} else {
			mToast.setText(text);
			mToast.setDuration(duration);
		}
		mToast.show();
	}

	/**
	 * Serves the fixed list of recommendation page views. It keeps the caller's list reference and
	 * takes its count once, at construction.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		private List<View> viewsPane;
		private int mCount;

		public ViewPagerAdapter(Context context, List<View> views) {
			viewsPane = views;
			mCount = views.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// addView throws if the page view already has a parent. The exception is swallowed and
			// the same view is returned as the page key.
			try {
				mViewPager.addView(viewsPane.get(position), 0);
			} catch (Exception e) {
			}
			return viewsPane.get(position);
		}

		/**
		 * Pairs with instantiateItem: the page view is detached here and re-attached the next time
		 * the pager needs it.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {

			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {

			return mCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			// Each page view is its own key object, so identity comparison is enough.
			return (view == object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

	}

	/**
	 * Binds MyMusicItemData cells to the draggable grid. Each cell's look and buttons depend on
	 * the item type and on the activity's edit state.
	 */
	private class MyMusicAdapter extends BaseAdapter {
		protected boolean dragging;
		/**
		 * Cells at positions below this count get no long-click and so cannot be dragged.
		 * onCreateView overrides the default of 3 according to orientation.
		 */
		private int unmovableCount = 3;
		List<MyMusicItemData> items = new ArrayList<MyMusicItemData>();
		/**
		 * Cells at positions below this count show the spacer view. The default of 2 can be
		 * replaced by onCreateView.
		 */
		private int behindCount = 2;
		private LayoutInflater mInflater;

		private MyMusicAdapter() {
			mInflater = LayoutInflater.from(mContext);
		}

		private MyMusicAdapter(List<MyMusicItemData> items) {
			this.items = items;
		}

		public void setBehindCount(int behindCount) {
			this.behindCount = behindCount;
		}

		public void setUnmovableCount(int unmovableCount) {
			this.unmovableCount = unmovableCount;
		}

		public void setItems(List<MyMusicItemData> list) {
			this.items = list;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Indexes straight into the data manager's ordered list, so callers must first subtract
		 * the fixed cells before it.
		 */
		public MyMusicItemData getDateItemByClickposition(int position) {
			return mDataManager.getOrderedList().get(position);
		}

		/**
		 * Cached in the view's tag so recycled cells skip the findViewById lookups.
		 */
		class ViewHolder {
			TextView title;
			TextView description;
			ImageButton playButton;
			ImageButton removeButton;
			Space space;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_my_music, parent,
						false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.title);
				holder.description = (TextView) convertView
						.findViewById(R.id.description);
				holder.playButton = (ImageButton) convertView
						.findViewById(R.id.play);
				holder.removeButton = (ImageButton) convertView
						.findViewById(R.id.remove);
				holder.space = (Space) convertView.findViewById(R.id.space);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A null entry is logged, and getView returns null for that position.
			final MyMusicItemData data = items.get(position);
			if (data == null) {
				MusicLog.e(TAG, "getView null data,position:" + position);
				convertView = null;
				return convertView;
			} else {
				MusicLog.e(TAG, "getView11111   position = " + position
						+ "data.getType() = " + data.getType());
				if (data.getName() != null) {
					holder.title.setText(data.getName());
				}
				convertView.setVisibility(View.VISIBLE);
				// The auto_play cell sets up its play/stop button and stores that button in
				// mJustListenBtn for the receiver. It then hides the whole cell with GONE at the
				// end of the branch.
				if(data.getType().equals("auto_play")){
					MusicLog.e(TAG, "getView  AUTO_PLAY = " + position
							+ "data.getType() = " + data.getType());
					convertView.setBackgroundResource(R.drawable.image_music_home_random);
					holder.title.setText(R.string.just_listen);
					if (((MyMusicActivity) getActivity()).getMyMusicEditState()) {
						holder.removeButton.setVisibility(View.INVISIBLE);
						holder.playButton.setVisibility(View.INVISIBLE);
					} else {
						holder.removeButton.setVisibility(View.INVISIBLE);
						if (mIsJustListenState) {
							holder.playButton
									.setImageResource(R.drawable.mymusic_item_stop_icon);
						} else {
							holder.playButton
									.setImageResource(R.drawable.mymusic_item_play_icon);
						}
						holder.playButton.setVisibility(View.VISIBLE);
						holder.playButton.setClickable(true);
						mJustListenBtn = holder.playButton;
						// The service flag wins over the local state on every bind, so the icon
						// matches actual playback even after a broadcast was missed.
						if (MediaPlaybackService.mJustListen) {
							mIsJustListenState = true;
							mJustListenBtn
									.setImageResource(R.drawable.mymusic_item_stop_icon);

						} else {
							mIsJustListenState = false;
							mJustListenBtn
									.setImageResource(R.drawable.mymusic_item_play_icon);
						}
						holder.playButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Starting random play changes only the stored button reference
								// here; the stop icon arrives through the broadcast receiver.
								// Stopping clears the state and switches the icon back
								// immediately.
								if (!mIsJustListenState) {
									mJustListenBtn = holder.playButton;
									long myplaylist[] = MusicUtils
											.getAllSongs(getActivity()
													.getApplicationContext());
									MusicUtils.startRandomPlay(myplaylist);
								} else {
									mJustListenBtn = null;
									mIsJustListenState = false;
									MusicUtils.stopRandomPlay();
									holder.playButton
											.setImageResource(R.drawable.mymusic_item_play_icon);
								}

							}
						});
					}
					convertView.setVisibility(View.GONE);
				}else if(data.getType().equals("favourite")){
					MusicLog.e(TAG, "getView  FAVOUTITE = " + position
							+ "data.getType() = " + data.getType());
					convertView.setBackgroundResource(R.drawable.image_music_home_favorites);
					holder.title.setText(R.string.my_music_favoriate);
					holder.playButton.setVisibility(View.GONE);
					holder.removeButton.setVisibility(View.GONE);
				}else if(data.getType().equals("more")){
					MusicLog.e(TAG, "getView  MORE = " + position
							+ "data.getType() = " + data.getType());
					convertView.setBackgroundResource(R.drawable.image_music_home_more);
					holder.playButton.setVisibility(View.GONE);
					holder.removeButton.setVisibility(View.GONE);
				}else if(data.getType().endsWith("addplaylist")){
					MusicLog.e(TAG, "getView  ADDPLAYLIST = " + position
							+ "data.getType() = " + data.getType());
					convertView.setBackgroundResource(R.drawable.image_music_home_playlists);
					holder.playButton.setVisibility(View.GONE);
					holder.removeButton.setVisibility(View.GONE);
					holder.title.setText(R.string.my_music_playlit);
				}else if(data.getType().equals("download_type")){
					MusicLog.e(TAG, "getView  DOWNDTYPE = " + position
							+ "data.getType() = " + data.getType());
					convertView.setBackgroundResource(R.drawable.image_music_home_download);
					holder.playButton.setVisibility(View.GONE);
					holder.removeButton.setVisibility(View.GONE);
					holder.title.setText(R.string.my_download);
				}else if(data.getType().equals("playList_type")){
					MusicLog.e(TAG, "getView  PLAYLISTTYPE = " + position
							+ "data.getType() = " + data.getType());
					// The "newsong" playlist gets the new-songs image and never shows a play
					// button. Other playlists show the play button outside edit mode and the
					// remove button inside it.
					if(data.getMyMusicUrl().equals("newsong")){
						convertView.setBackgroundResource(R.drawable.image_music_home_new);
						if (((MyMusicActivity) getActivity()).getMyMusicEditState()) {
							holder.removeButton.setVisibility(View.VISIBLE);
							holder.playButton.setVisibility(View.INVISIBLE);
						} else {
							holder.removeButton.setVisibility(View.INVISIBLE);
							holder.playButton.setVisibility(View.INVISIBLE);
						}
					}else{
						convertView.setBackgroundResource(R.drawable.image_music_home_playlists);
						holder.playButton.setImageResource(R.drawable.mymusic_item_playlist_play_icon);
						if (((MyMusicActivity) getActivity()).getMyMusicEditState()) {
							holder.removeButton.setVisibility(View.VISIBLE);
							holder.playButton.setVisibility(View.INVISIBLE);
						} else {
							holder.removeButton.setVisibility(View.INVISIBLE);
							holder.playButton.setVisibility(View.VISIBLE);
						}
					}          
				// Plays the local playlist whose id is the item's URL, starting at song 0.
				// Long.valueOf throws NumberFormatException when the URL is not numeric.
				holder.playButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							long list[] = MusicUtils.getSongListForPlaylist(getActivity().getApplicationContext(),
									Long.valueOf(data.getMyMusicUrl()));
							MusicUtils.playsongonly(getActivity().getApplicationContext(), list, 0);	
							}
						});
				}else if (data.getType().equals("artis_type")) {
					// The artist, radio, toplist, album and topic branches differ only in
					// background. Each shows just the remove button in edit mode and neither
					// button otherwise.
					convertView
					.setBackgroundResource(R.drawable.image_music_home_singer);
				if (((MyMusicActivity) getActivity()).getMyMusicEditState()) {
					holder.removeButton.setVisibility(View.VISIBLE);
					holder.playButton.setVisibility(View.INVISIBLE);
				} else {
					holder.removeButton.setVisibility(View.INVISIBLE);
					holder.playButton.setVisibility(View.INVISIBLE);
				}
			} else if (data.getType().equals("radio_type")) {
				convertView
						.setBackgroundResource(R.drawable.image_music_home_fm);
				if (((MyMusicActivity) getActivity()).getMyMusicEditState()) {
					holder.removeButton.setVisibility(View.VISIBLE);
					holder.playButton.setVisibility(View.INVISIBLE);
				} else {
					holder.removeButton.setVisibility(View.INVISIBLE);
					holder.playButton.setVisibility(View.INVISIBLE);
				}
			} else if (data.getType().equals("toplist_type")) {
				convertView
						.setBackgroundResource(R.drawable.image_music_home_example);
				if (((MyMusicActivity) getActivity()).getMyMusicEditState()) {
					holder.removeButton.setVisibility(View.VISIBLE);
					holder.playButton.setVisibility(View.INVISIBLE);
				} else {
					holder.removeButton.setVisibility(View.INVISIBLE);
					holder.playButton.setVisibility(View.INVISIBLE);
				}
			} else if (data.getType().equals("album_type")) {
				convertView
						.setBackgroundResource(R.drawable.image_music_home_newcd);
				if (((MyMusicActivity) getActivity()).getMyMusicEditState()) {
					holder.removeButton.setVisibility(View.VISIBLE);
					holder.playButton.setVisibility(View.INVISIBLE);
				} else {
					holder.removeButton.setVisibility(View.INVISIBLE);
					holder.playButton.setVisibility(View.INVISIBLE);
				}
			} else if (data.getType().equals("topic_type")) {
				convertView
						.setBackgroundResource(R.drawable.image_music_home_choiceness);
				if (((MyMusicActivity) getActivity()).getMyMusicEditState()) {
					holder.removeButton.setVisibility(View.VISIBLE);
					holder.playButton.setVisibility(View.INVISIBLE);
				} else {
					holder.removeButton.setVisibility(View.INVISIBLE);
					holder.playButton.setVisibility(View.INVISIBLE);
				}
			} else {
				MusicLog.e(TAG, "getView22222  data.getType() = "
						+ data.getType());
				convertView
						.setBackgroundResource(R.drawable.image_music_home_choiceness);
			}
				// Positions 0 and 1 show the spacer with the portrait behind count of 2; the
				// international build always hides it.
				if (position >= behindCount) {
					holder.space.setVisibility(View.GONE);
				} else {
					holder.space.setVisibility(View.VISIBLE);
				}
				if (MediaPlaybackService.IS_INTERNATIONAL) {
					holder.space.setVisibility(View.GONE);
				}
				// Long-click is removed from unmovable cells and from the last "more" cell. In the
				// non-international portrait layout with six cells, only position 4 can be
				// long-clicked. The listener must be reset on every bind because views are
				// recycled.
				if (position < unmovableCount || position >= getCount() - 1) {
					convertView.setOnLongClickListener(null);
				} else {

					convertView
							.setOnLongClickListener(new View.OnLongClickListener() {
								// The first long-click switches the activity into edit mode and
								// rebinds every cell. A long-click while already editing starts a
								// drag carrying the position as plain clip text.
								public boolean onLongClick(View v) {
									if (!((MyMusicActivity) getActivity())
											.getMyMusicEditState()) {
										((MyMusicActivity) getActivity())
												.setMyMusicEditState(true);
										MyMusicAdapter.this
												.notifyDataSetChanged();
									} else {
										mMyMusicGrid
												.setDraggingPosition(position);
										ClipData data = ClipData
												.newPlainText(
														"try",
														new StringBuilder(
																String.valueOf(position))
																.toString());
										v.startDrag(
												data,
												new MyDragShadowBuilder(v),
												null, 0);
										dragging = true;

									}
									return true;
								}
							});
				}

				// Clears an animation that has already ended, so a recycled view does not carry a
				// stale animation into its new position.
				if (convertView.getAnimation() != null
						&& convertView.getAnimation().hasEnded()) {
					convertView.clearAnimation();
				}
				mMyMusicGrid.getDraggingPosition();
				// Removal happens only in edit mode. finishChange is called right after removeData
				// on the same item.
				holder.removeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (((MyMusicActivity) getActivity())
								.getMyMusicEditState()) {
							mDataManager.removeData(data.getType(), data);
							mDataManager.finishChange();
						}
					}
				});
				// A tap while editing only leaves edit mode. Outside edit mode, the tap is routed
				// by position first and then by the item's name and type.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (((MyMusicActivity) getActivity())
								.getMyMusicEditState()) {
							((MyMusicActivity) getActivity())
									.setMyMusicEditState(false);
							MyMusicAdapter.this.notifyDataSetChanged();
						} else {
							// In the non-international layout, positions 0 and 1 are placeholders
							// and a click on them does nothing. With IS_INTERNATIONAL position 0
							// opens favourites and position 1 is the first ordered item.
							if (position == 0) {
								if (MediaPlaybackService.IS_INTERNATIONAL) {
									Intent intent = new Intent(
											getActivity().getApplicationContext(),
											MyFavoriateActivity.class);
									startActivity(intent);
								}
							} else if (position == 1
									&& !MediaPlaybackService.IS_INTERNATIONAL) {
								if (MediaPlaybackService.IS_INTERNATIONAL) {
									Intent intent = new Intent(
											getActivity().getApplicationContext(),
											MyPlayListsActivity.class);
									startActivity(intent);
								}

							} else if (position == (items.size() - 1)) {
								// The last cell is always "more" and opens the item picker. This
								// check comes before the position-2 check.
								Intent intent = new Intent(getActivity()
										.getApplicationContext(),
										SelectAddItemActivity.class);
								startActivity(intent);
							} else if (position == 2
									&& !MediaPlaybackService.IS_INTERNATIONAL) {
								// In the non-international layout, position 2 is the favourite
								// cell.
								Intent intent = new Intent(getActivity()
										.getApplicationContext(),
										MyFavoriateActivity.class);
								startActivity(intent);
							} else {
								// Maps the grid position to an ordered index by subtracting the
								// fixed cells: 1 in the international layout, 3 otherwise. For
								// example, non-international position 4 gives ordered index 1.
								MyMusicItemData mMyMusicItemData;
								if (MediaPlaybackService.IS_INTERNATIONAL) {
									mMyMusicItemData = getDateItemByClickposition(position - 1);
								} else {
									mMyMusicItemData = getDateItemByClickposition(position - 3);
								}

								MusicLog.e(TAG, "mMyMusicItemData  position= "
										+ position);

								if (mMyMusicItemData != null) {
									// The names "my playlist" and "my downloaded" are checked
									// before the type, so those two entries open their own screens
									// whatever their type.
									if (mMyMusicItemData.getName().equals(
											"my playlist")) {
										Intent intent = new Intent(
												getActivity()
														.getApplicationContext(),
												MyPlayListsActivity.class);
										startActivity(intent);
									} else if (mMyMusicItemData.getName()
											.equals("my downloaded")) {
										Intent intent = new Intent(
												getActivity()
														.getApplicationContext(),
												MyDownloadsActivity.class);
										startActivity(intent);
									} else if (mMyMusicItemData.getType()
											.equals("playList_type")) {
										// Uses endsWith here, while getView matches "newsong" with
										// equals. Any other playlist passes its URL as the local
										// playlist id.
										if (mMyMusicItemData.getMyMusicUrl()
												.endsWith("newsong")) {
											Intent intent = new Intent(
													getActivity()
															.getApplicationContext(),
													OnlineNewSongActivity.class);
											startActivity(intent);
										} else {
											Intent intent = new Intent(
													getActivity()
															.getApplicationContext(),
													LocalPlaylistDetailsActivity.class);
											intent.putExtra(
													"PLAYLIST_DETAILS_ID",
													mMyMusicItemData
															.getMyMusicUrl());
											startActivity(intent);
										}
									} else if (mMyMusicItemData.getType()
											.equals("artis_type")) {

										Intent intent = new Intent(
												getActivity()
														.getApplicationContext(),
												OnlineSingerDetailActivity.class);
										intent.putExtra("singer_id",
												mMyMusicItemData.getMyMusicUrl());
										intent.putExtra("singer_name",
												mMyMusicItemData.getName());
										startActivity(intent);
									} else if (mMyMusicItemData.getType()
											.equals("toplist_type")) {
										Intent intent = new Intent(
												getActivity()
														.getApplicationContext(),
												OnlineTopDetailActivity.class);
										intent.putExtra(
												"PLAYLIST_DETAILS_ID",
												mMyMusicItemData.getMyMusicUrl());
										startActivity(intent);
									} else if (mMyMusicItemData.getType()
											.equals("album_type")) {

										Intent intent = new Intent(
												getActivity()
														.getApplicationContext(),
												OnlineNewAlbumDetailActivity.class);
										// Album items keep a numeric album id in their URL.
										// Integer.valueOf throws NumberFormatException if it is
										// not numeric.
										intent.putExtra(
												"ONLINE_ALBUM_DETAIL",
												Integer.valueOf(mMyMusicItemData
														.getMyMusicUrl()));
										startActivity(intent);
									} else if (mMyMusicItemData.getType()
											.equals("topic_type")) {

										Intent intent = new Intent(
												getActivity()
														.getApplicationContext(),
												OnlineCustomDataDetailActivity.class);
										intent.putExtra(
												"ONLINE_CUSTOMDETAIL_DETAIL",
												mMyMusicItemData.getMyMusicUrl());
										startActivity(intent);
									} else if (mMyMusicItemData.getType()
											.equals("radio_type")) {

										Intent intent = new Intent(
												getActivity()
														.getApplicationContext(),
												OnlineRadioSongListActivity.class);
										intent.putExtra("FM_name",
												mMyMusicItemData.getName());
										intent.putExtra("Channel_Id",
												mMyMusicItemData.getMyMusicUrl());
										intent.putExtra("FM_Artist_Id",
												mMyMusicItemData.getMyMusicUrl2());
										startActivity(intent);
									}
								}
							}
						}
					}
				});

			}
			return convertView;
		}

		/**
		 * Ignores equal positions and positions outside the list. Otherwise it converts both to
		 * ordered indexes with the same offset as click handling: in the non-international layout,
		 * src 3 and dest 4 become changeOrder(0, 1).
		 */
		public void changePosition(int src, int dest) {
			MusicLog.e(TAG, "+changePosition src = " + src + ",dest = " + dest);
			if (src == dest || src < 0 || src > getCount() - 1 || dest < 0
					|| dest > getCount() - 1) {
				return;
			}
			int offset = MediaPlaybackService.IS_INTERNATIONAL ? 1
					: MYMUSIC_FIXED_ITEM_INDEX;
			mDataManager.changeOrder(src - offset, dest
					- offset);
		}

		/**
		 * Draws the default drag shadow, after logging the canvas clip bounds.
		 */
		class MyDragShadowBuilder extends View.DragShadowBuilder {
			public MyDragShadowBuilder(View v) {
				super(v);
			}

			@Override
			public void onDrawShadow(Canvas canvas) {
				Rect rect = new Rect();
				canvas.getClipBounds(rect);
				MusicLog.d(TAG, "+ onDrawShadow rect=" + rect);
				super.onDrawShadow(canvas);
			}
		}
	}

	@Override
	public void onGetAlbum(Album album) {
	}

	@Override
	public void onGetAlbumList(AlbumList albumList) {
	}

	/**
	 * Returns early on a null or empty result, or when the icon list was cleared by onDestroyView.
	 * For each of the first three albums it searches for an album picture; a non-empty result is
	 * rendered and an empty one falls back to mPicBig.
	 */
	@Override
	public void onGetNewAlbumList(AlbumList newalbumlist) {
		MusicLog.d(TAG, "+onGetNewAlbumList newalbumlist = " + newalbumlist);
		if (newalbumlist == null || newalbumlist.getItems() == null) {
			return;
		}
		int itemCount = newalbumlist.getItems().size();
		if (itemCount <= 0 || mAlbumIcons.size() <= 0)
			return;

		mAlbumList = newalbumlist.getItems();
		for (int i = 0; i < itemCount && i < ALBUM_COUNT; i++) {
			final int index = i;
			final String picBig = mAlbumList.get(i).mPicBig;
			MusicLog.d(TAG, "@onGetNewAlbumList url = " + picBig);
			mSearchManager.searchAlbumPictureAsync(mAlbumList.get(i) .mTitle,
					mAlbumList.get(i).mArtist, new SearchManager.SearchListener() {
						@Override
						public void onSearchMusic(SearchResult arg0) {
						}

						@Override
						public void onSearchLyric(String arg0) {
						}

						@Override
						public void onSearchArtistAvatar(String arg0) {
						}

						@Override
						public void onSearchAlbumPicture(String url) {
							MusicLog.d(TAG, "+onSearchAlbumPicture url = " + url);
							if (!TextUtils.isEmpty(url)) {
								// Checked again inside the async callback, because the icons may
								// have been cleared between the request and the answer.
								if (index < mAlbumIcons.size()) {
									ImageManager.render(url,
											mAlbumIcons.get(index),
											mRecmdHeight, mRecmdHeight, 0, true, true);
								}
							} else {
								if (index < mAlbumIcons.size()) {
									ImageManager.render(picBig,
											mAlbumIcons.get(index),
											mRecmdHeight , mRecmdHeight ,0, true, true);
								}
							}
						}

						@Override
						public void onGetSearchSuggestion(SearchSuggestion arg0) {

						}
					});
		}
	}

	@Override
	public void onGetTopic(Topic topic) {

	}

	/**
	 * Renders each of the first two topics' pictures into the topic cover icons, at screen width
	 * by recommendation height. It returns early on a null or empty result or when the icons were
	 * cleared.
	 */
	@Override
	public void onGetTopicList(TopicList topicList) {
		MusicLog.d(TAG, "+onGetTopicList topicList = " + topicList);
		if (topicList == null || topicList.getItems() == null) {
			return;
		}
		int itemCount = topicList.getItems().size();
		if (itemCount <= 0 || mTopicIcons.size() <= 0)
			return;

		mTopicList = topicList.getItems();
		for (int i = 0; i < itemCount && i < TOPIC_COUNT; i++) {
			ImageManager.render(mTopicList.get(i).mPicture, mTopicIcons.get(i),
					mScreenWidth, mRecmdHeight, 0, true, true);
		}
	}

	/**
	 * Shared by the login label, the user image and all five cover icons. The covers share one id,
	 * so the page is told apart in openNewMusic.
	 */
	@Override
	public void onClick(View v) {
		MusicLog.e(TAG, "onClick-v == " + v);
		switch (v.getId()) {
		case R.id.user_iamge:
		case R.id.login_text:
			login();
			break;
		case R.id.recmd_cover:
			openNewMusic();
			break;
		default:
			break;
		}
	}

	/**
	 * Pages 0 to 2 open an album and pages 3 to 4 open a topic at index page − 3; page 4 gives
	 * topic 1. Nothing opens when that list has not loaded yet. The album id is parsed with
	 * Integer.parseInt.
	 */
	private void openNewMusic() {

		if (!NetworkUtil.isNetworkConnected(getActivity())) {
			showToast(mContext, R.string.network_not_available);
		} else {
			Album requestedAlbum = null;
			Topic requestedTopic = null;
			int pageNo = mViewPager.getCurrentItem();
			int index = pageNo ;
			if (index < ALBUM_COUNT) {
				requestedAlbum = getAlbumAt(index);
			} else {
				requestedTopic = getTopicAt(index - ALBUM_COUNT);
			}
			if (requestedAlbum != null) {
				Intent intentNewAlbum = new Intent(mContext,
						OnlineNewAlbumDetailActivity.class);
				int mAlbumId = Integer.parseInt(requestedAlbum.mAlbumId);
				intentNewAlbum.putExtra(
						"ONLINE_ALBUM_DETAIL",
						mAlbumId);
				startActivity(intentNewAlbum);

			} else if (requestedTopic != null) {
				Intent intentTopic = new Intent(mContext,
						OnlineCustomDataDetailActivity.class);
				String mAlbumId = requestedTopic.mCode;
				intentTopic.putExtra(
						"ONLINE_CUSTOMDETAIL_DETAIL",
						mAlbumId);
				startActivity(intentTopic);
			}
		}
	}

	/**
	 * Starts a login only when account slot 2 is not logged in; otherwise the tap does nothing.
	 */
	private void login() {
		boolean islogin = MusicAccountManager.getInstance(
				getActivity().getApplicationContext(), false).isAccountLogin(2);
		if (!islogin) {
			MusicAccountManager
					.getInstance(getActivity(), false).login(2);
		}
	}

	/**
	 * Every startScroll uses mDuration and ignores any duration the caller passes. This gives the
	 * pager a fixed page-change speed: 1000 ms by default and 100 ms as set in initViewPager.
	 */
	public class FixedSpeedScroller extends Scroller {
		private int mDuration = 1000;

		public FixedSpeedScroller(Context context) {
			super(context);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy,
				int duration) {
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		public void setmDuration(int time) {
			mDuration = time;
		}

		public int getmDuration() {
			return mDuration;
		}

	}

	class ItemData {
		String title;
		int color;
		int bgResId;

		public ItemData(String title, int bgResId) {
			super();
			this.title = title;
			// Each new item takes the next color from the fragment's seeded Random.
			color = getRandomColor();
			this.bgResId = bgResId;
		}
	}

	private int getRandomColor() {
		// nextInt(Integer.MAX_VALUE) yields 0 to 2^31 − 2, and OR-ing 0x80000000 sets the top bit.
		// The alpha byte is therefore at least 0x80, so the color is at least half opaque. The
		// seed of 1 repeats the same sequence for every fragment instance.
		return random.nextInt(Integer.MAX_VALUE) | 0x80000000;
	}

	Random random = new Random(1);

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// In portrait with more than three visible cells, the recommendation area follows the
		// first grid row. At the top it moves by that row's top (a top of −120 gives translationY
		// −120). Once the first row scrolls off, it shifts up by its full height.
		if ((isOrientationPortrait()) && (visibleItemCount > 3)) {
			if (firstVisibleItem == 0) {
				View item1 = view.getChildAt(0);
				if (item1 != null) {
					mRecommendation.setTranslationY(item1.getTop());
					MusicLog.d("Music@MyMusicFragment",
							"first item bottom = " + item1.getTop());
				}
			} else {
				mRecommendation.setTranslationY(-mRecommendation.getHeight());
			}
		}
	}

	/**
	 * Returns null when albums have not arrived or the index is out of range, so openNewMusic can
	 * ignore taps on empty pages.
	 */
	private Album getAlbumAt(int index) {
		return (mAlbumList == null || index < 0
				|| index >= mAlbumList.size()) ? null : mAlbumList.get(index);
	}

	private Topic getTopicAt(int index) {
		return (mTopicList == null || index < 0
				|| index >= mTopicList.size()) ? null : mTopicList.get(index);
	}

	public void scrollUp() {
		mMyMusicGrid.scrollUp();
	}

	public void scrollDown() {
		mMyMusicGrid.scrollDown();
	}

	/**
	 * Both a finished load and a later change rebuild the grid list through updateData.
	 */
	private MyMusicDataManager.DataChangeObv mDataObv = new MyMusicDataManager.DataChangeObv() {

		@Override
		public void onDataLoadFinish() {
			MusicLog.d(TAG, "onDataLoadFinish ");
			updateData();
		}

		@Override
		public void onDataChanged() {
			MusicLog.d(TAG, "onDataChanged ");
			updateData();
		}

	};

	/**
	 * The grid reports a swap of positions; the adapter maps them onto the ordered list and the
	 * grid is then redrawn.
	 */
	@Override
	public void onExchangePositionListener(int startPosition, int endPosition) {
		if (mMyMusicAdapter != null) {
			mMyMusicAdapter.changePosition(startPosition, endPosition);
			mMyMusicAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Resolves the string resource and shows it through the static overload. A null context shows
	 * nothing.
	 */
	private void showToast(Context context, int resId) {
		if (context != null) {
			String msg = context.getString(resId);
			showToast(context, msg);
		}
	}

	/**
	 * Creates a new short Toast on each call rather than reusing mToast.
	 */
	private static void showToast(Context context, String msg) {
		if (msg != null && context != null) {
			Toast t = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			t.setText(msg);
			t.show();
		}
	}

	/**
	 * Follows just-listen start and stop broadcasts. It updates the flag and the button icon
	 * stored by getView; a missing JUST_LISTEN extra counts as stopped. When no button has been
	 * bound, a start is only logged.
	 */
	private BroadcastReceiver mStateListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.melrolia.music.justlisten")) {
				boolean isStart = intent.getBooleanExtra(
						"JUST_LISTEN", false);
				if (isStart) {
					mIsJustListenState = true;
					if (mJustListenBtn != null) {
						mJustListenBtn.setImageResource(R.drawable.mymusic_item_stop_icon);
					} else {
						MusicLog.e(TAG,
								"onReceive error mJustListenBtn is null");
					}
				} else {
					mIsJustListenState = false;
					if (mJustListenBtn != null) {
						mJustListenBtn.setImageResource(R.drawable.mymusic_item_play_icon);
					}
				}
			}

		}
	};

}
