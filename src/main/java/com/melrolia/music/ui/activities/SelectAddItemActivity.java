/*
 * Lets the user pick local playlists, and the online new-song entry, on a pager with a playlist
 * page and, when the international flag is off, an online page. onCreate builds the pages and
 * adapters first, then the second title bar, which reads the pager's current page, then fills the
 * shared lists in setData. It then loads the already-selected IDs from the shared data manager so
 * rows draw as checked. Tapping a check row toggles its ID in mCheckItemList and adds or removes a
 * matching item in the data manager. Back and home call finishChange before the screen closes, and
 * a finish broadcast just closes it.
 */
package com.melrolia.music.ui.activities;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.music.MediaPlaybackService;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.model.MyMusicDataManager;
import com.melrolia.music.provider.MyMusicItemData;
import com.melrolia.music.ui.view.ViewsPageAdapter;
import com.melrolia.music.utls.MusicLog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectAddItemActivity extends ControllBarActivity {
	private static final String TAG = "SelectAddItemActivity";
	private ListView mListView = null;
	private ListView mOnlineListView = null;

	private ViewPager mSelecteItemPages;
	/**
	 * Strings for the playlist page: one name per playlist, or only the no-playlists placeholder
	 * when there are none.
	 */
	private ArrayList<String> mList = new ArrayList<String>();
	private ArrayList<String> mOnlineList = new ArrayList<String>();
	/**
	 * Both adapters read this list, and strings in it render as disabled tag rows; initPlaylist
	 * adds the no-playlists placeholder here.
	 */
	private ArrayList<String> mListTag = new ArrayList<String>();
	private ArrayList<String> mListImage = new ArrayList<String>();
	/**
	 * Playlist names that render as check rows, filled in the same loop as mIDlist.
	 */
	private ArrayList<String> mListCheck = new ArrayList<String>();
	/**
	 * Holds only the new-song label, so that is the only online row drawn with a check box.
	 */
	private ArrayList<String> mOnlineListCheck = new ArrayList<String>();

	/**
	 * Selected IDs: playlist IDs as strings, plus the literal "newsong" for the online new-song
	 * row. It is filled from the data manager at startup and toggled by onCheckItem.
	 */
	private ArrayList<String> mCheckItemList = new ArrayList<String>();
	
	private TextView mPlaylistText;
	private TextView mOnlineText;
	private View mPlaylistMark;
	private View mOnlineMark;
	
	/**
	 * MediaStore playlist IDs, in the same order as mList, looked up by row position in
	 * GroupListAdapter.getView.
	 */
	private ArrayList<String> mIDlist = new ArrayList<String>();
	private GroupListAdapter mAdapter = null;
	private OnlineGroupListAdapter mOnlineAdapter = null;

	private MyMusicDataManager mDataManager;
	
	private AsyncQueryHandler mQueryHandler;
	private Cursor mListCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout l = (LinearLayout) this.findViewById(R.id.part_fragment);
		LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.select_add_item, l);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.add);

		mDataManager = MyMusicDataManager.getInstance(this.getApplicationContext());

		// initLists must run before initSecondTitle, which reads
		// mSelecteItemPages.getCurrentItem() and needs the pager to be set.
		initLists();
		initSecondTitle();
		IntentFilter finishFilter = new IntentFilter();  
		finishFilter.addAction("com.melrolia.music.finishactivity");  
		// Any broadcast with this action closes the screen; the receiver is unregistered in
		// onDestroy.
		this.registerReceiver(mSleepmodeReceiver, finishFilter);
		// The adapters were built over these same list objects, so filling them here, still inside
		// onCreate, supplies the rows they show.
		setData();
		// getView reads mCheckItemList each time it builds a row, so the stored selections show
		// once this has run.
		initCheckedItemList();
	}

	@Override
	protected void onDestroy() {
		this.unregisterReceiver(this.mSleepmodeReceiver);
		super.onDestroy();
	}
		
	/**
	 * Ends the screen on the finish broadcast without calling finishChange, unlike back and home.
	 */
	private BroadcastReceiver mSleepmodeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			finish();		
		}	
	};
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides the autoplay entry on this screen; the null check covers a menu without it.
		MenuItem AutoPlayItem = menu.findItem(R.id.menu_autoplay);
		if (AutoPlayItem != null) {
			AutoPlayItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// finishChange runs before the default back handling closes the activity.
		mDataManager.finishChange();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// Home does the same as back, calling finishChange and then finish; the super call still
		// runs after the switch.
		case android.R.id.home:
			mDataManager.finishChange();
			finish();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	//add second title
	private void initSecondTitle() {
		// With the international flag the tab bar is hidden and its views are never looked up, so
		// the title and mark fields stay null in that mode.
		LinearLayout titleArea = (LinearLayout) findViewById(R.id.additmetitle);
		if (MediaPlaybackService.IS_INTERNATIONAL) {
			titleArea.setVisibility(View.GONE);
		} else {
			mPlaylistText = (TextView) findViewById(R.id.playlist_title);
			mOnlineText = (TextView) findViewById(R.id.online_title);
			mPlaylistMark = findViewById(R.id.playlist_mark);
			mOnlineMark = findViewById(R.id.online_mark);

			mPlaylistText.setOnClickListener(mTitleBtnClickListener);
			mOnlineText.setOnClickListener(mTitleBtnClickListener);

			// Sets the first highlight from the pager, which starts on page 0 (playlists).
			highlightBtnBaseOnCurrPage(mSelecteItemPages.getCurrentItem());
		}
	}

	private void initLists() {
		mSelecteItemPages = (ViewPager) this.findViewById(R.id.pages_add_item);
		List<View> lists = new ArrayList<View>();

		// Both pages inflate the same list layout. The online view is always built, but it joins
		// the pager only when the flag is off, so page 1 exists only then.
		View PlayListView = getLayoutInflater().inflate(R.layout.select_item_list, null);
		View OnlineView = getLayoutInflater().inflate(R.layout.select_item_list, null);
		lists.add(PlayListView);

		mListView = (ListView) PlayListView.findViewById(R.id.select_list);
		mOnlineListView = (ListView) OnlineView.findViewById(R.id.select_list);
		// The adapter wraps lists that are still empty; setData fills them later in onCreate.
		mAdapter = new GroupListAdapter(this, mList, mListTag, mListImage, mListCheck);
		mListView.setAdapter(mAdapter);

		initOnlineListView();
		if(!MediaPlaybackService.IS_INTERNATIONAL) {
			lists.add(OnlineView);
		}
		
		ViewsPageAdapter adapter = new ViewsPageAdapter(lists);
		mSelecteItemPages.setAdapter(adapter);
		mSelecteItemPages.setOnPageChangeListener(mPageChangeListener);
	}

	private View.OnClickListener mTitleBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.playlist_title) {
				// Page 0 is playlists and page 1 is online, in the order the views were added in
				// initLists.
				mSelecteItemPages.setCurrentItem(0, true);
			} else if (id == R.id.online_title) {
				mSelecteItemPages.setCurrentItem(1, true);
			}
		}
	};

	// 高亮显示二级标题栏
	private void highlightBtnBaseOnCurrPage(int current) {
		// Only pages 0 and 1 exist, and any other value leaves the colours unchanged.
		if (current == 0) {
			mPlaylistText.setTextColor(getResources().getColor(R.color.local_download_title_hl));
			mOnlineText.setTextColor(getResources().getColor(R.color.local_download_title));
			mPlaylistMark.setVisibility(View.VISIBLE);
			mOnlineMark.setVisibility(View.INVISIBLE);
		} else if (current == 1) {
			mPlaylistText.setTextColor(getResources().getColor(R.color.local_download_title));
			mOnlineText.setTextColor(getResources().getColor(R.color.local_download_title_hl));
			mPlaylistMark.setVisibility(View.INVISIBLE);
			mOnlineMark.setVisibility(View.VISIBLE);
		}
	}
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Keeps the tab colours and marks in step with swipes as well as tab taps.
			highlightBtnBaseOnCurrPage(arg0);
			
			//Update Menu
			invalidateOptionsMenu();
		}
	};
	
	private void initOnlineListView() {

		mOnlineAdapter = new OnlineGroupListAdapter(this, mOnlineList, mListTag, mListImage, mOnlineListCheck);
		if (MediaPlaybackService.IS_INTERNATIONAL) {

			mOnlineListView.setVisibility(View.GONE);
		} else {
			mOnlineListView.setAdapter(mOnlineAdapter);
	
			mOnlineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
					// Rows are matched by label suffix against the string resources. Each match
					// opens its screen with an "item" extra equal to the label, which
					// OnlineTopicActivity takes as an add-flow launch. The new-song row matches
					// none of these branches; its own click listener in OnlineGroupListAdapter
					// handles it.
					if (mOnlineList.get(position).endsWith(getString(R.string.online_compositor))) {
						Intent intent = new Intent(getApplicationContext(), SelectOnlineToplistActivity.class);
						intent.putExtra("item", getString(R.string.online_compositor));
						startActivity(intent);
					} else if (mOnlineList.get(position).endsWith(getString(R.string.online_radio))) {
						Intent intent = new Intent(getApplicationContext(), OnlineRadioActivity.class);
						intent.putExtra("item", getString(R.string.online_radio));
						startActivity(intent);
					} else if (mOnlineList.get(position).endsWith(getString(R.string.online_artist))) {
						Intent intent = new Intent(getApplicationContext(), OnlineSingerActivity.class);
						intent.putExtra("item", getString(R.string.online_artist));
						startActivity(intent);
					} else if (mOnlineList.get(position).endsWith(getString(R.string.online_newalbum))) {
						Intent intent = new Intent(getApplicationContext(), OnlineNewAlbumActivity.class);
						intent.putExtra("item", getString(R.string.online_newalbum));
						startActivity(intent);
					} else if (mOnlineList.get(position).endsWith(getString(R.string.online_topic))) {
						Intent intent = new Intent(getApplicationContext(), OnlineTopicActivity.class);
						intent.putExtra("item", getString(R.string.online_topic));
						startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * Must run after initLists, because it fills the lists the adapters already hold.
	 */
	public void setData() {
		initPlaylist();

		mOnlineList.add(getString(R.string.online_compositor));
		mOnlineList.add(getString(R.string.online_radio));
		mOnlineList.add(getString(R.string.online_artist));
		mOnlineList.add(getString(R.string.online_newalbum));
		mOnlineList.add(getString(R.string.online_topic));
		// The new-song label goes into both the row list and the check list, which makes it the
		// online check row.
		mOnlineList.add(getString(R.string.online_newsong));
		mOnlineListCheck.add(getString(R.string.online_newsong));
	}

	/**
	 * Chooses a row layout by which list holds the string, testing tag, then image, then check,
	 * then plain; a string in several lists takes the first match. Each call inflates a new view
	 * and never reuses convertView.
	 */
	private class GroupListAdapter extends ArrayAdapter<String> {
		private List<String> listTag = null;
		private List<String> listImage = null;
		private List<String> listCheck = null;

		public GroupListAdapter(Context context, List<String> objects, List<String> tags, List<String> images, List<String> checks) {
			super(context, 0, objects);
			listTag = tags;
			listImage = images;
			listCheck = checks;
		}

		@Override
		public boolean isEnabled(int position) {
			// Tag rows, such as the no-playlists placeholder, can't be selected.
			return listTag.contains(getItem(position)) ? false : super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String item = getItem(position);
			
			View view;
			if (listTag.contains(getItem(position))) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.group_list_item_tag, null);
			} else if (listImage.contains(getItem(position))) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.group_list_item_image, null);
			} else if (listCheck.contains(getItem(position))) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.group_list_item_check, null);
				final ImageView check = (ImageView) view.findViewById(R.id.check_box);
				// The position indexes mIDlist directly. This works because mList and mIDlist are
				// filled in the same loop and only playlists become check rows. For example, with
				// playlists A (id 5) and B (id 9), position 1 gives B and "9".
				final String id = mIDlist.get(position);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// onCheckItem returns the new state, so the icon flips on each tap.
						if (onCheckItem(item, id)) {
							check.setImageResource(R.drawable.check_on);
						} else {
							check.setImageResource(R.drawable.check_off);
						}
					}
				});
		

				// The first icon comes from mCheckItemList, so the state survives when a row is
				// rebuilt while scrolling.
				if (containIDinCheckIDList(id)) {
					check.setImageResource(R.drawable.check_on);
				} else {
					check.setImageResource(R.drawable.check_off);
				}
			} else {
				view = LayoutInflater.from(getContext()).inflate(R.layout.group_list_item, null);
			}
			TextView textView = (TextView) view.findViewById(R.id.group_list_item_text);
			textView.setText(getItem(position));

			return view;
		}
	}
	
	/**
	 * Same layout choice as GroupListAdapter, but the single check row uses the fixed ID "newsong"
	 * instead of a position lookup, because online rows have no MediaStore ID.
	 */
	private class OnlineGroupListAdapter extends ArrayAdapter<String> {
		private List<String> listTag = null;
		private List<String> listImage = null;
		private List<String> listCheck = null;

		public OnlineGroupListAdapter(Context context, List<String> objects, List<String> tags, List<String> images, List<String> checks) {
			super(context, 0, objects);
			listTag = tags;
			listImage = images;
			listCheck = checks;
		}

		@Override
		public boolean isEnabled(int position) {
			return listTag.contains(getItem(position)) ? false : super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String item = getItem(position);
			View view;
			if (listTag.contains(getItem(position))) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.group_list_item_tag, null);
			} else if (listImage.contains(getItem(position))) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.group_list_item_image, null);
			} else if (listCheck.contains(getItem(position))) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.group_list_item_check, null);
				final ImageView check = (ImageView) view.findViewById(R.id.check_box);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onCheckItem(item, "newsong")) {
							check.setImageResource(R.drawable.check_on);
						} else {
							check.setImageResource(R.drawable.check_off);
						}
					}
				});

				if (containIDinCheckIDList("newsong")) {
					check.setImageResource(R.drawable.check_on);
				} else {
					check.setImageResource(R.drawable.check_off);
				}
			}else {
				view = LayoutInflater.from(getContext()).inflate(R.layout.group_list_item, null);
			}
			TextView textView = (TextView) view.findViewById(R.id.group_list_item_text);
			textView.setText(getItem(position));
			return view;
		}
	}

	private void initPlaylist() {
		mQueryHandler = new QueryHandler(getContentResolver());
		// With no handler, getPlaylistCursor queries at once and returns the cursor. With no
		// filter it returns every playlist with a non-empty name, sorted by name.
		mListCursor = getPlaylistCursor(null, null);
		if (mListCursor != null) {
			mListCursor.moveToFirst();
		}
		// A null cursor skips the loop and falls through to the empty case below.
		while (mListCursor != null && !mListCursor.isAfterLast()) {
			String name = mListCursor.getString(mListCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
			String id = mListCursor.getString(mListCursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
			mIDlist.add(id);
			mListCheck.add(name);
			mList.add(name);
			mListCursor.moveToNext();
		}

		// With no playlists, a placeholder tag row takes their place; it is disabled and has no
		// ID.
		if (mListCheck.size() == 0) {
			mListTag.add(getString(R.string.no_playlists_title));
			mList.add(getString(R.string.no_playlists_title));
		}
		if (mListCursor != null) {
			mListCursor.close();
		}
	}
	
	class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(ContentResolver res) {
			super(res);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			mListCursor = cursor;
		}
	}
	
	/**
	 * Builds a WHERE clause of non-empty names plus one "NAME LIKE ?" per space-separated word,
	 * each bound as %word%. For example, "rock live" gives two LIKE terms bound to %rock% and
	 * %live%. With a handler the query starts asynchronously and null is returned; otherwise the
	 * cursor is returned, sorted by name.
	 */
	private Cursor getPlaylistCursor(AsyncQueryHandler async, String filterstring) {
		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Audio.Playlists.NAME + " != ''");
		String[] keywords = null;
		if (filterstring != null) {
			String[] searchWords = filterstring.split(" ");
			keywords = new String[searchWords.length];
			Collator col = Collator.getInstance();
			col.setStrength(Collator.PRIMARY);
			for (int i = 0; i < searchWords.length; i++) {
				keywords[i] = '%' + searchWords[i] + '%';
			}
			for (int i = 0; i < searchWords.length; i++) {
				where.append(" AND ");
				where.append(MediaStore.Audio.Playlists.NAME + " LIKE ?");
			}
		}
		String whereclause = where.toString();
		final String[] mCols = new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };
		Cursor ret = null;
		if (async != null) {
			async.startQuery(0, null, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, mCols, whereclause, keywords, MediaStore.Audio.Playlists.NAME);
		} else {
			ret = MusicUtils.query(this.getApplicationContext(), MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, mCols, whereclause, keywords, MediaStore.Audio.Playlists.NAME);
		}
		return ret;
	}

	/**
	 * Toggles the id in mCheckItemList and mirrors the change to the data manager under
	 * playList_type, with an item built from the label and the id. It returns true when the row is
	 * now checked. The online new-song row also comes through here, with the id "newsong".
	 */
	public boolean onCheckItem(String data, String id) {

		boolean isChecked = true;
		MusicLog.e(TAG, "onCheckItem   id = " + id);
		MyMusicItemData musicitemdata = new MyMusicItemData(data, "playList_type", id, 1, null, "");
		if (mCheckItemList.contains(id)) {
			isChecked = false;
			mCheckItemList.remove(id);
			mDataManager.removeData("playList_type", musicitemdata);
		} else {
			mCheckItemList.add(id);
			mDataManager.addData("playList_type", musicitemdata);
		}
		return isChecked;

	}

	private boolean containIDinCheckIDList(String id) {
		return mCheckItemList.contains(id);
	}

	/**
	 * Each stored item's getMyMusicUrl value is taken as an ID and later compared with playlist
	 * IDs and "newsong" by containIDinCheckIDList. A null list leaves nothing checked.
	 */
	private void initCheckedItemList() {
		List<MyMusicItemData> list = mDataManager.getSelectedIem("playList_type");
		if (list != null) {
			Iterator<MyMusicItemData> iter = list.iterator();
			while (iter.hasNext()) {
				MyMusicItemData item = iter.next();
				mCheckItemList.add(item.getMyMusicUrl());
			}
		}
	}
}
