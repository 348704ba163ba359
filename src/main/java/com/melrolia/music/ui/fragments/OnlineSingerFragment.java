/*
 * Pages through the hot-artist list PAGE_SIZE rows at a time and either opens an artist's detail
 * screen or toggles the artist as a saved "artis_type" item. onResume requests the first page when
 * no adapter exists yet. onGetHotArtistList builds the adapter from the first non-empty page and
 * appends later pages into the same mItems list. updateFootview adds or removes the "more" footer
 * by comparing the server total with the pages loaded. The next page is fetched either by tapping
 * the footer or by scrolling to the end while idle. mLoadingMore blocks a second request until the
 * callback clears it. In add mode a tap toggles the artist's id in mCheckItemList and in
 * MyMusicDataManager.
 */
package com.melrolia.music.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.music.manager.ImageManager;
import com.baidu.music.model.AlbumList;
import com.baidu.music.model.Artist;
import com.baidu.music.model.ArtistList;
import com.baidu.music.model.MusicList;
import com.baidu.music.onlinedata.ArtistManager;
import com.baidu.music.onlinedata.OnlineManagerEngine;
import com.melrolia.music.R;
import com.melrolia.music.model.MyMusicDataManager;
import com.melrolia.music.provider.MyMusicItemData;
import com.melrolia.music.ui.activities.OnlineSingerActivity;
import com.melrolia.music.ui.activities.OnlineSingerDetailActivity;
import com.melrolia.music.utls.MusicLog;

import java.util.ArrayList;
import java.util.List;

public class OnlineSingerFragment extends SubFragment implements
		ArtistManager.ArtistListener, AbsListView.OnScrollListener {

	private static final String TAG = "Music@OnlineSingerFragment";
	private SingerListAdapter mAdapter;
	private ListView mSingerList;
	private Artist mItem;
	private Context mContext;
	/**
	 * Also the threshold used on page 1 to decide whether a footer is worth showing.
	 */
	private static int PAGE_SIZE = 15;
	/**
	 * One-based; callers increment it before getSingerlistItem, which sends the current value.
	 */
	private int mPageNo = 1;
	/**
	 * The server's total count, compared with mPageNo * PAGE_SIZE in updateFootview.
	 */
	private int mTotalAritistOnServer;
	private View mFootViewForMore;
	private TextView mMoreTextView;
	private ProgressBar mMoreCircular;
	/**
	 * Updated by onScroll and read by onScrollStateChanged.
	 */
	private boolean mLastItemVisible;
	/**
	 * Stays true from the moment a next page is requested until onGetHotArtistList runs.
	 */
	private boolean mLoadingMore;
	private boolean mIsForAdd = false;
	private ArrayList<String> mCheckItemList = new ArrayList<String>();
	private MyMusicDataManager mDataManager;
	/**
	 * The list the adapter wraps; later pages are added to it in place.
	 */
	private List<Artist> mItems;

	private AdapterView.OnItemClickListener mOnListItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			if (mIsForAdd) {
				SingerListAdapter.ViewHolder2 holder = (SingerListAdapter.ViewHolder2) (v
						.getTag());
				// The footer row lies past the last artist, and in add mode a tap on it is only
				// logged.
				if (position >= mAdapter.mSingerListItems.size()) {
					MusicLog.e(TAG, "onItemClick error position:" + position
							+ " mSingerListItems size:"
							+ mAdapter.mSingerListItems.size());
					return;
				}
				Artist item = mAdapter.mSingerListItems.get(position);
				if (onCheckItem(item)) {
					holder.mCheckBox.setImageResource(R.drawable.check_on);
				} else {
					holder.mCheckBox.setImageResource(R.drawable.check_off);
				}
			} else {
				int dataSize = mItems.size();
				// Rows past the header rows plus data are the footer; with no header and 15
				// artists, position 15 loads the next page.
				if (position >= mSingerList.getHeaderViewsCount() + dataSize) {
					if (mLoadingMore == false) {
						mPageNo++;
						getSingerlistItem();
						showMoreLoading(true);
						mLoadingMore = true;
					}
				} else if (position < 0
						|| position >= mSingerList.getAdapter().getCount()) {
					MusicLog.e(TAG, "onItemClick error position:" + position
							+ " mSingerListItems count:"
							+ mSingerList.getAdapter().getCount());
				} else {
					Artist item = (Artist) mSingerList.getAdapter().getItem(position);
					Intent intent = new Intent(OnlineSingerFragment.this.getActivity()
							.getApplicationContext(),
							OnlineSingerDetailActivity.class);
					// id comes from getItemId, which is the parsed artist id, or -1 when the id is
					// empty.
					intent.putExtra("singer_id", String.valueOf(id));
					intent.putExtra("singer_name", item.mName);
					startActivity(intent);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity().getApplicationContext();
		// The host must be an OnlineSingerActivity, or this cast throws ClassCastException.
		mIsForAdd = ((OnlineSingerActivity) this.getActivity()).mIsFromAdd;
		if (mIsForAdd) {
			mDataManager = MyMusicDataManager.getInstance(mContext);
			initCheckedItemList();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.online_toplist_detail, container, false);
		mSingerList = (ListView) view.findViewById(R.id.online_list);
		mSingerList.setOnItemClickListener(mOnListItemClick);
		mSingerList.setOnScrollListener(this);
		// The footer is built once, unattached; updateFootview adds it to the list or removes it.
		mFootViewForMore = LayoutInflater.from(mContext).inflate(
				R.layout.online_listitem_footview, null);
		mMoreCircular = (ProgressBar) mFootViewForMore
				.findViewById(R.id.online_foot_circular);
		mMoreTextView = (TextView) mFootViewForMore
				.findViewById(R.id.online_foot_text);
		mMoreTextView.setText(R.string.more_information);
		// On the first creation mItems is null and nothing changes; when the view is rebuilt, the
		// footer is restored from the loaded data.
		updateFootview();
		if (mAdapter == null) {
			postShowWaitingDialogMsg();
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A rebuilt view gets the existing adapter back; with no adapter yet, page mPageNo is
		// requested.
		if (mAdapter != null) {
			mSingerList.setAdapter(mAdapter);
		} else {
			getSingerlistItem();
		}
	}

	/**
	 * Both branches hide the spinner and differ only in the footer text.
	 */
	private void showMoreLoading(boolean visible) {
		if (visible) {
			if (mMoreCircular != null) {
				mMoreCircular.setIndeterminate(false);
				mMoreCircular.setVisibility(View.GONE);
				mMoreTextView.setText(R.string.more_information_loading);
			}
		} else {
			if (mMoreCircular != null) {
				mMoreCircular.setIndeterminate(false);
				mMoreCircular.setVisibility(View.GONE);
				mMoreTextView.setText(R.string.more_information);
			}
		}
	}

	private void showFooterView() {
		// Checks the footer count so the footer is never added twice.
		if (mSingerList.getFooterViewsCount() == 0) {
			mSingerList.addFooterView(mFootViewForMore);
		}
		if (mMoreCircular != null) {
			mMoreCircular.setIndeterminate(false);
			mMoreCircular.setVisibility(View.GONE);
		}
	}

	private void unShowFooterView() {
		if (mMoreCircular != null) {
			mMoreCircular.setIndeterminate(false);
			mMoreCircular.setVisibility(View.INVISIBLE);
		}
		// delete footview
		if ((mFootViewForMore != null) && (mSingerList.getFooterViewsCount() != 0)) {
			mSingerList.removeFooterView(mFootViewForMore);
		}
	}

	/**
	 * For example, with a total of 40, page 2 shows the footer (40 > 30) and page 3 hides it (40
	 * <= 45).
	 */
	private void updateFootview() {
		if (mItems != null) {
			int totalCount = mItems.size();
			// On page 1, a full page of PAGE_SIZE rows is taken as a sign that more may exist.
			if (mPageNo == 1) {
				if (totalCount > 0 && totalCount >= PAGE_SIZE) {
					// show footer for more information
					showFooterView();
					mMoreTextView.setText(R.string.more_information);
				} else {
					unShowFooterView();
				}
			} else {
				if (mTotalAritistOnServer <= mPageNo * PAGE_SIZE) {
					// no more
					unShowFooterView();
				} else {
					showFooterView();
					mMoreTextView.setText(R.string.more_information);

				}
			}
		}
	}

	class SingerListAdapter extends ArrayAdapter<Artist> {
		LayoutInflater mInflater;
		private List<Artist> mSingerListItems;
		private int mLayoutID;
		private Context mContext;

		public SingerListAdapter(Context context, int resource,
				int textViewResourceId, List<Artist> objects) {
			super(context, resource, textViewResourceId, objects);
			mContext = context;
			mSingerListItems = objects;
			mLayoutID = resource;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Artist item = mSingerListItems.get(position);
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(mLayoutID, parent, false);
				ViewHolder2 holder = new ViewHolder2();
				holder.mIcon = (ImageView) view
						.findViewById(R.id.albumitem_img);
				holder.mLine1Text = (TextView) view.findViewById(R.id.line1);
				holder.mViewBtn = (ImageView) view
						.findViewById(R.id.listitem_view_btn);
				holder.mCheckBox = (ImageView) view
						.findViewById(R.id.check_box);
				view.setTag(holder);
				MusicLog.e("Music@OnlineSingerFragment", "view == null");
			} else {
				MusicLog.e("Music@OnlineSingerFragment", "view != null");
			}
			ViewHolder2 holder = (ViewHolder2) view.getTag();
			TextView title = holder.mLine1Text;

			if (TextUtils.isEmpty(item.mName)) {
				title.setText(R.string.unknown_artist_name);
			} else {
				title.setText(item.mName);
			}

			if (mIsForAdd) {
				holder.mCheckBox.setVisibility(View.VISIBLE);
				// Unlike the radio list, the check state here is keyed by artist id.
				if (containIDinCheckIDList(item.mArtistId)) {
					holder.mCheckBox.setImageResource(R.drawable.check_on);
				} else {
					holder.mCheckBox.setImageResource(R.drawable.check_off);
				}
			}
			
			// When there is no big avatar, null is passed and the renderer falls back to the
			// default drawable.
			String albumName = null;
			if (!TextUtils.isEmpty(item.mAvatarBig)) {
				albumName = item.mAvatarBig;
			}
			ImageManager.render(albumName, (ListView) parent, holder.mIcon, 150, 150, 0, true, true, R.drawable.albumart_mp_unknown_list);
			
			return view;
		}

		@Override
		public long getItemId(int position) {
			Artist artist = mSingerListItems.get(position);
			long id = -1;
			// An empty artist id gives -1, which then reaches the detail intent as "-1".
			if (!TextUtils.isEmpty(artist.mArtistId)) {
				id = Long.parseLong(artist.mArtistId);
			} else {
				id = -1;
			}
			return id;
		}

		class ViewHolder2 {
			public ImageView mIcon;
			public TextView mLine1Text;
			public ImageView mViewBtn;
			public ImageView mCheckBox;
		}

	}

	/**
	 * Always returns true; the rows arrive later through onGetHotArtistList.
	 */
	private boolean getSingerlistItem() {
		OnlineManagerEngine.getInstance(mContext).getArtistManager(mContext)
				.getHotArtistListAsync(mContext, mPageNo, PAGE_SIZE, this);
		return true;
	}

	@Override
	public void onGetArtist(Artist artist) {
	}

	@Override
	public void onGetArtistAlbumList(AlbumList albumList) {
	}

	@Override
	public void onGetArtistMusicList(MusicList musicList) {
	}

	@Override
	public void onGetHotArtistList(ArtistList singerList) {
		// An empty or null page changes no rows, but the loading state is still cleared and the
		// dialog dismissed. An empty page also updates the footer, so paging past the end stops.
		if (null != singerList && null != singerList.getItems()
				&& singerList.getItems().size() > 0) {
			mTotalAritistOnServer = singerList.getTotalCount();
			// updateFootview runs before setAdapter, so the footer is attached before the adapter
			// is set.
			if (mAdapter == null) {
				mItems = singerList.getItems();
				mAdapter = new SingerListAdapter(mContext,
						R.layout.online_singerlistitem_layout, 0, mItems);
				updateFootview();
				mSingerList.setAdapter(mAdapter);
			} else {
				// The new rows go into the same list the adapter wraps, so notifyDataSetChanged is
				// enough to show them.
				mItems.addAll(singerList.getItems());
				mAdapter.notifyDataSetChanged();
				updateFootview();
			}
		} else if (null != singerList && null != singerList.getItems()) {
			updateFootview();
		}
		showMoreLoading(false);
		mLoadingMore = false;
		postDismissWaitingDialogMsg();
	}

	public boolean onCheckItem(Artist data) {
		MyMusicItemData mData = new MyMusicItemData(
				data.mName,
				"artis_type",
				data.mArtistId,
				1,null,"");
		// Toggles by artist id: the record is removed from the "artis_type" data and the list, or
		// added to both. The return value is the new checked state.
		if (mCheckItemList.contains(data.mArtistId)) {
			mDataManager.removeData("artis_type",
					mData);
			mCheckItemList.remove(data.mArtistId);
			return false;
		} else {
			mCheckItemList.add(data.mArtistId);
			mDataManager.addData("artis_type",
					mData);
			return true;
		}
	}

	/**
	 * Returns the live list, so callers see later toggles.
	 */
	public ArrayList<String> getCheckedItems() {
		return mCheckItemList;
	}

	private boolean containIDinCheckIDList(String id) {
		return mCheckItemList.contains(id);
	}

	private void initCheckedItemList() {
		List<MyMusicItemData> temp = mDataManager
				.getSelectedIem("artis_type");
		if (temp != null) {
			for (MyMusicItemData data : temp) {
				// Fills the list from getMyMusicUrl of each saved item, and getView compares these
				// values with artist ids.
				mCheckItemList.add(data.getMyMusicUrl());
			}
		}
	}

	/**
	 * The next page is requested only once the list is idle with its last row visible, the more
	 * footer shown and no request pending. mLoadingMore is cleared in onGetHotArtistList.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// pull up to the end
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& mLastItemVisible && mLoadingMore == false
				&& mSingerList.getFooterViewsCount() > 0) {
			// The same sequence as a footer tap: advance the page, request it, show the loading
			// text, then block repeats.
			mPageNo++;
			getSingerlistItem();
			showMoreLoading(true);
			mLoadingMore = true;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// totalItemCount includes header and footer rows. With first 10, visible 6 and total 16,
		// 10 + 6 >= 16, so the last row counts as visible.
		mLastItemVisible = (totalItemCount > 0)
				&& (firstVisibleItem + visibleItemCount >= totalItemCount);
	}
}
