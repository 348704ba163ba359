/*
 * Shows a six-entry grid of online music sections, and tapping an entry opens the matching
 * activity once a network check passes. It also receives new-album and topic lists through manager
 * callbacks, keeps them, and renders up to 9 album and 6 topic pictures into prepared image views.
 * Taps on three images of the current pager page map to one index across albums, then topics, and
 * open a detail fragment. A handler message is queued on resume and removed on pause, and each
 * message steps an index back and forth between 0 and 4.
 */
package com.melrolia.music.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Scroller;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.baidu.music.manager.ImageManager;
import com.baidu.music.model.Album;
import com.baidu.music.model.AlbumList;
import com.baidu.music.model.Topic;
import com.baidu.music.model.TopicList;
import com.baidu.music.onlinedata.AlbumManager;
import com.baidu.music.onlinedata.TopicManager;
import com.baidu.utils.NetworkUtil;
import com.melrolia.music.R;
import com.melrolia.music.ui.activities.BaseActivity;
import com.melrolia.music.ui.activities.OnlineNewAlbumActivity;
import com.melrolia.music.ui.activities.OnlineNewSongActivity;
import com.melrolia.music.ui.activities.OnlineRadioActivity;
import com.melrolia.music.ui.activities.OnlineSingerActivity;
import com.melrolia.music.ui.activities.OnlineTopicActivity;
import com.melrolia.music.ui.activities.OnlineToplistsActivity;
import com.melrolia.music.utls.MusicLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnlineMainFragment extends SubFragment implements View.OnClickListener,
		AlbumManager.AlbumListener, TopicManager.TopicListener {
	private static final String TAG = "Music@OnlineFragmentMain";

	private Context mContext;

	private Toast mToast;

	private GridView mOnlineGrid;

	private ListAdapter mAdapter;

	private ViewPager mViewPager;

	private List<Album> mAlbumList;
	private List<Topic> mTopicList;

	/**
	 * Caps how many album pictures are rendered, and splits onClick's combined index: 0 to 8 are
	 * albums and 9 upward are topics.
	 */
	private final static int ALBUM_COUNT = 9;

	private final static int TOPIC_COUNT = 6;

	/**
	 * Message code for mHandler, queued in onResume and removed in onPause.
	 */
	private static final int VIEWPAGER_SCROLL = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MusicLog.d(TAG, "onCreate");
		// The application context is kept for the static toast helper used by onClick.
		mContext = getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.online_music, container, false);
		mOnlineGrid = (GridView) view.findViewById(R.id.online_grid);
		mOnlineGrid.setOnItemClickListener(mListener);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With the icon lists emptied, later album or topic callbacks return early at their size
		// check.
		mAlbumIcons.clear();
		mTopicIcons.clear();
		mViewsContainer.clear();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first handler tick comes 5000 ms after resume, and onPause removes it if still
		// pending.
		mHandler.sendEmptyMessageDelayed(VIEWPAGER_SCROLL, 5000);
		MusicLog.d(TAG, "onResume");
	}

	@Override
	public void onStart() {
		super.onStart();
		MusicLog.d(TAG, "onStart");
		// The order of these six entries must match positions 0 to 5 in mListener.
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		addIcon(data, R.drawable.image_music_home_example,
				R.string.online_compositor, 11);
		addIcon(data, R.drawable.image_music_home_fm, R.string.online_radio, 11);
		addIcon(data, R.drawable.image_music_home_singer,
				R.string.online_artist, 11);
		addIcon(data, R.drawable.image_music_home_newcd,
				R.string.online_newalbum, 11);
		addIcon(data, R.drawable.image_music_home_choiceness,
				R.string.online_topic, 11);
		addIcon(data, R.drawable.image_music_home_new,
				R.string.online_newsong, 11);
		// Only the "icon" and "title" keys are bound to views; "count" is stored but not shown.
		mAdapter = new SimpleAdapter(getActivity(), data,
				R.layout.online_music_item, new String[]{"icon", "title"},
				new int[]{R.id.online_icon, R.id.online_title});
		mOnlineGrid.setAdapter(mAdapter);
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeMessages(VIEWPAGER_SCROLL);
	}

	private void addIcon(List<Map<String, Object>> list, int holder, int title,
						 int count) {
		// Stores the drawable id, the resolved title string and the count under the keys read by
		// the SimpleAdapter.
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("icon", holder);
		map1.put("title", getString(title));
		map1.put("count", count);
		list.add(map1);
	}

	private AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// Without a connection a toast is shown and no activity starts.
			if (!NetworkUtil.isNetworkConnected(getActivity())) {
				showToast(R.string.network_not_available);
				return;
			}
			// Grid position picks the activity; a position above 5 does nothing.
			if (position == 0) {
				Intent intent = new Intent(getActivity(),
						OnlineToplistsActivity.class);
				startActivity(intent);
			} else if (position == 1) {
				Intent intent = new Intent(getActivity(),
						OnlineRadioActivity.class);
				startActivity(intent);
			} else if (position == 2) {
				Intent intent = new Intent(getActivity(),
						OnlineSingerActivity.class);
				startActivity(intent);
			} else if (position == 3) {
				Intent intent = new Intent(getActivity(),
						OnlineNewAlbumActivity.class);
				startActivity(intent);
			} else if (position == 4) {
				Intent intent = new Intent(getActivity(),
						OnlineTopicActivity.class);
				startActivity(intent);
			} else if (position == 5) {
				Intent intent = new Intent(getActivity(),
						OnlineNewSongActivity.class);
				startActivity(intent);
			}
		}
	};

	private void showToast(final int resId) {
		// Posted to mHandler so the toast is built and shown on the handler's thread; one Toast is
		// created on first use and then reused with new text.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mToast == null) {
					mToast = Toast.makeText(getActivity(), getActivity()
							.getResources().getString(resId), Toast.LENGTH_SHORT);
				}
				mToast.setText(resId);
				mToast.show();
			}

		});
	}

	/**
	 * Resolves the string id and hands it to the String overload; a null context does nothing.
	 */
	private static void showToast(Context context, int msgId) {
		if (context != null) {
			String msg = context.getString(msgId);
			OnlineMainFragment.showToast(context, msg);
		}
	}

	private static void showToast(Context context, String msg) {
		// Builds a fresh Toast on each call and does nothing if the message or context is null.
		if (msg != null && context != null) {
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			toast.setText(msg);
			toast.show();
		}
	}

	@Override
	public void onClick(View v) {
		MusicLog.e(TAG, "onClick-v == " + v);
		if (!NetworkUtil.isNetworkConnected(getActivity())) {
			showToast(mContext, R.string.network_not_available);
			return;
		}
		Album mAlbum = null;
		Topic mTopic = null;
		// The pager page picks which group of three items the tapped image belongs to.
		final int index = mViewPager.getCurrentItem();
		int pos = -1;
		switch (v.getId()) {
			case R.id.image1:
				pos = 0;
				break;
			case R.id.image2:
				pos = 1;
				break;
			case R.id.image3:
				pos = 2;
				break;
		}
		if (pos >= 0) {
			// For example, page 3 with image2 gives 3*3+1 = 10, which is not below 9, so topic
			// 10-9 = 1 is used; page 0 with image3 gives album 2.
			int position = index * 3 + pos;
			if (position < ALBUM_COUNT) {
				mAlbum = getAlbumAt(position);
			} else {
				mTopic = getTopicAt(position - ALBUM_COUNT);
			}
			// If the list is not loaded yet or the index is past its end, both stay null and the
			// tap does nothing.
			if (mAlbum != null) {
				OnlineNewAlbumDetailFragment detailfag = new OnlineNewAlbumDetailFragment(mAlbum);
				((BaseActivity) getActivity()).navigateTo(detailfag);
			} else if (mTopic != null) {
				OnlineCustomDataDetailFragment detailfag = new OnlineCustomDataDetailFragment(mTopic);
				((BaseActivity) getActivity()).navigateTo(detailfag);
			}
		}
	}

	private Album getAlbumAt(int pos) {
		// Returns null rather than throwing when the list is not loaded or the index is out of
		// range.
		if (mAlbumList == null || pos < 0 || pos >= mAlbumList.size()) {
			return null;
		}
		return mAlbumList.get(pos);
	}

	private Topic getTopicAt(int pos) {
		if (mTopicList == null || pos < 0 || pos >= mTopicList.size()) {
			return null;
		}
		return mTopicList.get(pos);
	}

	@Override
	public void onGetAlbumList(AlbumList albumlist) {

	}

	@Override
	public void onGetNewAlbumList(AlbumList newalbumlist) {
		// Lists with no items, or icons not yet prepared, leave the stored album list unchanged.
		if (newalbumlist == null || newalbumlist.getItems() == null) {
			return;
		}
		int size = newalbumlist.getItems().size();
		if (size <= 0 || mAlbumIcons.size() <= 0) {
			return;
		}
		mAlbumList = newalbumlist.getItems();
		// Renders each picture at 105 by 105 into the icon of the same index, stopping at the list
		// size or ALBUM_COUNT, whichever is smaller.
		for (int i = 0; i < size && i < ALBUM_COUNT; i++) {
			ImageManager.render(mAlbumList.get(i).mPicSmall, mAlbumIcons.get(i),
					105, 105, 0, true, true);
		}
	}

	@Override
	public void onGetAlbum(Album album) {

	}

	@Override
	public void onGetTopic(Topic topic) {

	}

	@Override
	public void onGetTopicList(TopicList topicList) {
		// Same flow as onGetNewAlbumList, using topic pictures and a cap of TOPIC_COUNT.
		if (topicList == null || topicList.getItems() == null) {
			return;
		}
		int size = topicList.getItems().size();
		if (size <= 0 || mTopicIcons.size() <= 0) {
			return;
		}
		mTopicList = topicList.getItems();
		for (int i = 0; i < size && i < TOPIC_COUNT; i++) {
			ImageManager.render(mTopicList.get(i).mPicture, mTopicIcons.get(i),
					105, 105, 0, true, true);
		}
	}

	/**
	 * Pager adapter over a fixed list of page views, where each page's view is also the key object
	 * for that page.
	 */
	public class ViewPagerAdapter extends PagerAdapter {

		// 界面列表
		private List<View> viewsPane;

		private int mCount;

		public ViewPagerAdapter(Context context, List<View> views) {
			super();
			viewsPane = views;
			// The count is taken once here, so views added to the list later are not counted.
			mCount = views.size();
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the page view itself as the key.
			return view == object;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			MusicLog.d(TAG, "instantiateItem-position" + arg1);
			// Inserts the page view at child index 0; any exception is ignored and the view is
			// still returned as the page key.
			try {
				mViewPager.addView(viewsPane.get(arg1), 0);
			} catch (Exception e) {
			}

			return viewsPane.get(arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			// Returning null means no adapter state is saved.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}
	}
	private int viewPagerIndex = 0;
	/**
	 * Together with viewPagerIndex this gives a back-and-forth walk over 0 to 4.
	 */
	private int mDirection = 0; // 0:increase; 1:decrease

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case VIEWPAGER_SCROLL:
					MusicLog.d(TAG, "handleMessage - VIEWPAGER_SCROLL");
					// Trace: the index rises 0, 1, 2, 3, 4; the next tick at 4 flips the direction
					// and gives 3, and so on down to 0, where it flips again and gives 1.
					if (mDirection == 0) {
						if (viewPagerIndex < 4) {
							viewPagerIndex++;
						} else {
							mDirection = 1;
							viewPagerIndex--;
						}
					} else {
						if (viewPagerIndex > 0) {
							viewPagerIndex--;
						} else {
							mDirection = 0;
							viewPagerIndex++;
						}
					}
					break;
			}

		}
	};

	private List<View> mViewsContainer = new ArrayList<View>();
	/**
	 * The capacities are only initial sizes; the lists start empty, and the callbacks render only
	 * when they are filled.
	 */
	private List<ImageView> mAlbumIcons = new ArrayList<ImageView>(ALBUM_COUNT);
	private List<ImageView> mTopicIcons = new ArrayList<ImageView>(TOPIC_COUNT);

	/**
	 * Scroller that replaces any requested duration with mDuration, 1000 ms unless changed, so
	 * every scroll runs for the same time.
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
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		/**
		 * Affects only scrolls started after the call.
		 */
		public void setmDuration(int time) {
			mDuration = time;
		}

		public int getmDuration() {
			return mDuration;
		}
	}
}
