/*
 * Shows a paged list of online topics, fetched asynchronously through TopicManager, with a "more"
 * footer that loads the next page on a tap or when scrolling stops at the end. onGetTopicList
 * either builds the adapter for page 1 or appends later pages to the shared mItems list, and
 * updateFootview uses mItems' size and mPageNo to decide whether another page may exist. In normal
 * mode a tap opens a detail screen for the topic's code. In add mode, read from the hosting
 * OnlineTopicActivity, a tap toggles the topic in mCheckItemList and in MyMusicDataManager under
 * "topic_type". mLoadingMore stops a second page request while one is pending.
 */
package com.melrolia.music.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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

import com.baidu.music.manager.Image;
import com.baidu.music.manager.ImageManager;
import com.baidu.music.model.Topic;
import com.baidu.music.model.TopicList;
import com.baidu.music.onlinedata.OnlineManagerEngine;
import com.baidu.music.onlinedata.TopicManager;
import com.melrolia.music.R;
import com.melrolia.music.model.MyMusicDataManager;
import com.melrolia.music.provider.MyMusicItemData;
import com.melrolia.music.ui.activities.OnlineCustomDataDetailActivity;
import com.melrolia.music.ui.activities.OnlineTopicActivity;
import com.melrolia.music.utls.MusicLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OnlineCustomDataFragment extends SubFragment implements TopicManager.TopicListener,
        AbsListView.OnScrollListener {
	private static final String TAG = "onlineCustomDataFragment";
	/**
	 * Used both as the request size and to judge whether a full page came back, which is what
	 * keeps the footer shown.
	 */
	private static int PAGE_SIZE = 15;
	private Context mContext;
	private Topic mItem;
	private ListView mCustomList;
	private List<Topic> mItems;
	private CustomDataListAdapter mAdapter;
	/**
	 * One-based page counter; it is incremented before the next page is requested, and
	 * onGetTopicList compares it with 1 to choose between replacing and appending.
	 */
	private int mPageNo = 1;
	private TextView mMoreTextView;
	private ProgressBar mMoreCircular;
	/**
	 * Written by onScroll and read by onScrollStateChanged.
	 */
	private boolean mLastItemVisible;
	private boolean mLoadingMore;
	private View mFootViewForMore;

	private boolean mIsForAdd = false;	
	/**
	 * Codes of checked topics, seeded from the data manager in onCreate and kept in step with it
	 * by onCheckItem.
	 */
	private ArrayList<String> mCheckItemList = new ArrayList<String>();
	private MyMusicDataManager mDataManager;
	
	private AdapterView.OnItemClickListener mOnListItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mIsForAdd) {
				CustomDataListAdapter.ViewHolder2 vHollder = (CustomDataListAdapter.ViewHolder2) view.getTag();
				// Positions outside the adapter's list, such as the footer row, are logged instead
				// of indexed.
				if (position >= mAdapter.mSingerListItems.size()) {
					MusicLog.e(TAG, "onItemClick error position:" + position
							+ " mSingerListItems size:" + mAdapter.mSingerListItems.size());
				} else {
					Topic data = (Topic) mAdapter.mSingerListItems.get(position);
					// onCheckItem returns the new state, so only this row's icon is switched
					// rather than redrawing the list.
					if (onCheckItem(data)) {
						vHollder.mCheckBox.setImageResource(R.drawable.check_on);
					} else {
						vHollder.mCheckBox.setImageResource(R.drawable.check_off);
					}
				}
			} else {
				int shift = mItems.size();
				// With 15 items and no header, position 15 is the footer row, which asks for the
				// next page.
				if (position >= shift + mCustomList.getHeaderViewsCount()) {
					if (!mLoadingMore) {
						// Same steps as the scroll path in onScrollStateChanged; the flag is
						// cleared again in onGetTopicList.
						mPageNo ++;
						OnlineManagerEngine.getInstance(mContext).getTopicManager(mContext).getTopicListAsync(
								mContext, mPageNo, PAGE_SIZE, OnlineCustomDataFragment.this);
						showMoreLoading(true);
						mLoadingMore = true;
					}
				} else if (position >= 0 && position < mCustomList.getAdapter().getCount()) {
					Topic rcs = (Topic)mCustomList.getAdapter().getItem(position);
					Intent intent = new Intent(getActivity().getApplicationContext(), OnlineCustomDataDetailActivity.class);
					// The detail screen receives only the topic's code.
					intent.putExtra("ONLINE_CUSTOMDETAIL_DETAIL", rcs.mCode);
					startActivity(intent);
				} else {
					MusicLog.e(TAG, "onItemClick error position:" + position
							+ " mCustomList count:" + mCustomList.getAdapter().getCount());
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity().getApplicationContext();
		// The first page is requested before any view exists; the result arrives in
		// onGetTopicList.
		getCustomDatalistItem();
		
		// The host must be an OnlineTopicActivity or this cast throws.
		mIsForAdd = ((OnlineTopicActivity)getActivity()).mIsFromAdd;
		if (mIsForAdd) {
			mDataManager = MyMusicDataManager.getInstance(mContext);
			// Fills the checked codes before getView first draws the check boxes.
			initCheckedItemList();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.online_toplist_detail, container,
				false);
		mCustomList = (ListView) view.findViewById(R.id.online_list);
		mCustomList.setOnItemClickListener(mOnListItemClick);
		mCustomList.setOnScrollListener(this);

		// Inflated without a parent; it joins the list only through showFooterView.
		mFootViewForMore = LayoutInflater.from(mContext).inflate(
				R.layout.online_listitem_footview, null);
		mMoreCircular = (ProgressBar) mFootViewForMore
				.findViewById(R.id.online_foot_circular);
		mMoreTextView = (TextView) mFootViewForMore
				.findViewById(R.id.online_foot_text);
		mMoreTextView.setText(R.string.more_information);
		// After the view is rebuilt this restores footer state from the loaded items; while mItems
		// is null it does nothing.
		updateFootview();
		if (mAdapter == null) {
			// The waiting dialog is shown only before the first load and is dismissed in
			// onGetTopicList.
			postShowWaitingDialogMsg();
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A rebuilt ListView needs the existing adapter set again; with no adapter yet, the
		// current page is requested again.
		if (mAdapter != null) {
			mCustomList.setAdapter(mAdapter);
		} else {
			getCustomDatalistItem();
		}

	}

	private void showMoreLoading(boolean show) {
		// Both branches hide the spinner; only the footer text differs.
		if (show) {
			if (mMoreCircular != null) {
				mMoreCircular.setIndeterminate(false);
				mMoreCircular.setVisibility(View.GONE);
				mMoreTextView
						.setText(R.string.more_information_loading);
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
		// The footer count check keeps the footer from being added twice.
		if (mCustomList != null && mCustomList.getFooterViewsCount() == 0) {
			mCustomList.addFooterView(mFootViewForMore);
			Log.e(TAG, "addFooterView");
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
		if (mFootViewForMore != null
				&& mCustomList.getFooterViewsCount() != 0) {
			mCustomList.removeFooterView(mFootViewForMore);
		}
	}

	/**
	 * The footer stays only while every loaded page was full: on page 1, 15 items show it and 14
	 * hide it; on page 3 at least 45 items are needed.
	 */
	private void updateFootview() {
		if (mItems != null) {
			int count = mItems.size();
			if (mPageNo == 1) {
				if (count > 0 && count >= PAGE_SIZE) {
					showFooterView();
					if (mMoreTextView != null) {
						mMoreTextView.setText(R.string.more_information);
					}					
				} else {
					unShowFooterView();
				}
			} else {
				if (count >= mPageNo * PAGE_SIZE) {
					showFooterView();
					if (mMoreTextView != null) {
						mMoreTextView.setText(R.string.more_information);
					}					
				} else {
					unShowFooterView();
				}
			}
		}
	}

	/**
	 * Always returns true; the data comes back later through onGetTopicList.
	 */
	private boolean getCustomDatalistItem() {
		OnlineManagerEngine.getInstance(mContext).getTopicManager(mContext).getTopicListAsync(
				mContext, mPageNo, PAGE_SIZE, this);
		return true;
	}

	@Override
	public void onGetTopic(Topic data) {

	}

	@Override
	public void onGetTopicList(TopicList topiclist) {
		// A non-empty page is shown; an empty page only rechecks the footer, which then hides it
		// once earlier pages exist; a null list or null items leaves the list as it was.
		if (topiclist != null && topiclist.getItems() != null&& topiclist.getItems().size() > 0) {
			if (mPageNo == 1) {
				// The adapter is given this same list object, so later pages added here appear
				// after notifyDataSetChanged.
				mItems = topiclist.getItems();
				mAdapter = new CustomDataListAdapter(mContext,
						R.layout.online_singerlistitem_layout, 0, mItems);
				updateFootview();
				mCustomList.setAdapter(mAdapter);
			} else {
				if (mItems != null) {
					mItems.addAll(topiclist.getItems());
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				updateFootview();
			}
		} else if (topiclist != null && topiclist.getItems() != null) {
			updateFootview();
		}

		// Runs for every callback, even an empty or null result, so the pending flag and waiting
		// dialog are always cleared.
		showMoreLoading(false);
		mLoadingMore = false;
		postDismissWaitingDialogMsg();
	}

	/**
	 * Custom List ListView's Adapter class
	 */
	class CustomDataListAdapter extends ArrayAdapter<Topic> {
		LayoutInflater mInflater;
		private Context mContext;
		/**
		 * The same list as mItems; onItemClick reads it directly in add mode.
		 */
		private List<Topic> mSingerListItems;
		private int mLayoutID;
		
		public CustomDataListAdapter(Context context, int resource,
				int textViewResourceId, List<Topic> objects) {
			super(context, resource, textViewResourceId, objects);
			mContext = context;
			mSingerListItems = objects;
			mLayoutID = resource;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Topic singer;
			singer = mSingerListItems.get(position);

			ViewHolder2 tag = null;
			View view = convertView;

			// Recycled rows reuse the holder stored in the view's tag, so the lookups run only for
			// new rows.
			if (view == null) {
				view = mInflater.inflate(mLayoutID, parent, false);
				tag = new ViewHolder2(); // tag视图对象赋值
				tag.mIcon = (ImageView) view.findViewById(R.id.albumitem_img);
				tag.mLine1Text = (TextView) view.findViewById(R.id.line1);
				tag.mViewBtn = (ImageView) view.findViewById(R.id.listitem_view_btn);
				tag.mCheckBox = (ImageView) view
						.findViewById(R.id.check_box);
				view.setTag(tag);
			} else {
				tag = (ViewHolder2) view.getTag();
			}

			String name = singer.mName;
			if (TextUtils.isEmpty(name)) { // 判断字符串是否有效
				tag.mLine1Text.setText(R.string.unknown_album_name);
			} else {
				tag.mLine1Text.setText(name);
			}
			
			// Outside add mode the check box visibility is left as the layout sets it.
			if (mIsForAdd) {
				tag.mCheckBox.setVisibility(View.VISIBLE);
				if (containIDinCheckIDList(singer.mCode)) {
					tag.mCheckBox.setImageResource(R.drawable.check_on);
				} else {
					tag.mCheckBox.setImageResource(R.drawable.check_off);
				}
			}

			final ImageView icon = tag.mIcon;
			final String imageUrl = singer.mPicture;
			final ViewHolder2 holder = tag;
			holder.mImageUrl = imageUrl;

			// The icon's tag holds the URL of the bitmap it last displayed, so a row already
			// showing this image skips the request.
			final Object tmp = icon.getTag();
			if (tmp == null || !tmp.equals(imageUrl)) {
				icon.setImageResource(R.drawable.albumart_mp_unknown_list);
				ImageManager.request(imageUrl, new ImageManager.IImageLoadCallback() {

					@Override
					public void onLoad(String url, Image bitmap) {
						// A recycled row gets a new mImageUrl, so a late callback for the old URL
						// is dropped rather than painting the wrong picture.
						if (bitmap != null && TextUtils.equals(imageUrl, holder.mImageUrl)) {
							icon.setImageBitmap(bitmap.getBitmap());
							icon.setTag(url);
						}
					}
				}, 150, 150, 0, true, true);
			}
			tag.mViewBtn.setImageResource(R.drawable.listitem_arrow);
			return view;
		}

		class ViewHolder2 {
			public ImageView mIcon;
			public ImageView mCheckBox;
			public TextView mLine1Text;
			public ImageView mViewBtn;
			public String mImageUrl;
		}
	}
	
	/**
	 * Toggles the topic: a present code is removed from the list and the data manager, an absent
	 * one is added to both; the return is the new checked state.
	 */
	public boolean onCheckItem(Topic data) {
		boolean isCheck = false;
		// The topic code goes in the slot that initCheckedItemList reads back through
		// getMyMusicUrl, so stored selections map back to codes.
		MyMusicItemData musicData = new MyMusicItemData(data.mName, "topic_type", data.mCode,
				1, null, "");
		if (mCheckItemList.contains(data.mCode)) {
			mCheckItemList.remove(data.mCode);
			mDataManager.removeData("topic_type", musicData);
			isCheck = false;
		} else {
			mCheckItemList.add(data.mCode);
			mDataManager.addData("topic_type", musicData);
			isCheck = true;
		}
		return isCheck;
	}
	
	/**
	 * Returns the live list, so later toggles show in it.
	 */
	public ArrayList<String> getCheckedItems() {
		return mCheckItemList;
	}
	
	private boolean containIDinCheckIDList(String id) {
		
		return mCheckItemList.contains(id);
	}
	
	private void initCheckedItemList() {
		// Earlier stored topic selections are loaded so they appear checked.
		List<MyMusicItemData> list = mDataManager
				.getSelectedIem("topic_type");
		if (list != null) {
			Iterator<MyMusicItemData> iterator = list.iterator();
			while (iterator.hasNext()) {
				MyMusicItemData data = iterator.next();
				mCheckItemList.add(data.getMyMusicUrl());
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int state) {
		if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// The next page is requested only once scrolling settles with the last row in view, the
			// more footer shown and no request pending. mLoadingMore stays true until onGetTopicList clears it.
			if (mLastItemVisible && !mLoadingMore && mCustomList.getFooterViewsCount() > 0) {
				mPageNo ++;
				getCustomDatalistItem();
				showMoreLoading(true);
				mLoadingMore = true;
			}
		}
	}

	@Override
	public void onScroll(AbsListView arg0, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True when the last row, footer included, is on screen: first 10, 6 visible and 16 in
		// total gives 16 >= 16.
		mLastItemVisible = (totalItemCount > 0)
				&& ((firstVisibleItem + visibleItemCount >= totalItemCount));
	}

}
