/*
 * Requests one page of new albums from the online AlbumManager and lists them with title, artist
 * and cover; tapping a row opens that album's detail fragment. The request starts in onCreate, and
 * its callback may arrive before or after the view exists, so onCreateView and onGetNewAlbumList
 * each attach the adapter when the other side is ready. mLoading stops a second request while one
 * is pending, and mItems is the list shared by the adapter and the click listener. The first
 * non-empty result creates the adapter; later results are appended to the same list.
 */
package com.melrolia.music.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.manager.ImageManager;
import com.baidu.music.model.Album;
import com.baidu.music.model.AlbumList;
import com.baidu.music.onlinedata.AlbumManager;
import com.baidu.music.onlinedata.OnlineManagerEngine;
import com.melrolia.music.R;
import com.melrolia.music.ui.activities.BaseActivity;
import com.melrolia.music.ui.view.TitleBar;

import java.util.List;

public class AddOnlieNewAlbumFragment extends SubFragment implements
		AlbumManager.AlbumListener {
	private final static String TAG = "AddOnlieNewAlbumFragment";

	/**
	 * Number of albums asked for in each request.
	 */
	private static int PAGE_SIZE = 50;

	private TitleBar mTitleBar;

	private Context mContext;

	private NewAlbumListAdapter mAdapter;
	private ListView mAlbumList;

	private List<Album> mItems;

	/**
	 * True from the moment a request is sent until onGetNewAlbumList runs.
	 */
	private boolean mLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is kept because it is used by the async request and the adapter,
		// which can outlive the activity.
		mContext = getActivity().getApplicationContext();
		getNewAlbumlistItem();
	}

	private boolean getNewAlbumlistItem() {
		AlbumManager mAlbumMan = OnlineManagerEngine.getInstance(mContext)
				.getAlbumManager(mContext);
		// Set before the call so that a callback delivered at once still leaves the flag cleared.
		mLoading = true;
		mAlbumMan.getNewAlbumListAsync(mContext, PAGE_SIZE, this);

		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.online_toplist_detail, container,
				false);

		mAlbumList = (ListView) view.findViewById(R.id.online_list);
		mAlbumList.setOnItemClickListener(mOnListItemClick);
		// The adapter already exists when the data arrived before this view was created, for
		// example when the view is rebuilt after returning from another fragment.
		if (mAdapter != null) {
			mAlbumList.setAdapter(mAdapter);
		}

		mTitleBar = (TitleBar) view.findViewById(R.id.title_bar);
		mTitleBar.showBaiduIcon(true);
		mTitleBar.setTitle(R.string.online_newalbum);
		mTitleBar.setOnBackClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				postReturnMsg();
			}
		});

		// No data yet, so show the waiting dialog and ask again if no request is running.
		// onGetNewAlbumList dismisses it whatever the result.
		if (mAdapter == null) {
			if (!mLoading) {
				getNewAlbumlistItem();
			}
			postShowWaitingDialogMsg();
		}

		return view;
	}

	private AdapterView.OnItemClickListener mOnListItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// With 50 albums and no header views, positions 0 to 49 pass the check below.
			int adpCount = mItems.size();
			// 点击在数据项之外时不处理
			if (position >= adpCount + mAlbumList.getHeaderViewsCount()) {
				return;
			}

			// The item comes from the list's adapter, which accounts for any header views.
			Album album = (Album) mAlbumList.getAdapter().getItem(position);
			OnlineNewAlbumDetailFragment newAlbum = new OnlineNewAlbumDetailFragment(album);
			BaseActivity activity = (BaseActivity) getActivity();
			// The selected album is passed into the detail fragment, which is shown under the tag
			// "fragment_ol_album".
			activity.navigateTo(newAlbum, "fragment_ol_album");
		}
	};

	@Override
	public void onGetNewAlbumList(AlbumList albumlist) {
		mLoading = false;
		if (albumlist != null) {
			List<Album> list = albumlist.getItems();
			if (list != null && list.size() > 0) {
				if (mAdapter == null) {
					// The adapter keeps this same list object, so the addAll on later results is
					// shown after notifyDataSetChanged without rebuilding the adapter.
					mItems = albumlist.getItems();
					mAdapter = new NewAlbumListAdapter(mContext,
							R.layout.albumlist_item, 0, mItems);
					// mAlbumList is null when the view has not been created yet; onCreateView
					// attaches the adapter then.
					if (mAlbumList != null) {
						mAlbumList.setAdapter(mAdapter);
					}
					mAdapter.notifyDataSetChanged();
				} else {
					mItems.addAll(albumlist.getItems());
					mAdapter.notifyDataSetChanged();
				}
			}
		}

		postDismissWaitingDialogMsg();
	}

	/**
	 * Not used by this screen, which only requests the new-album list.
	 */
	@Override
	public void onGetAlbum(Album album) {
	}

	@Override
	public void onGetAlbumList(AlbumList albumList) {
	}

	/**
	 * Row adapter for albums; getCount reads the list it was given rather than the base class
	 * copy.
	 */
	private class NewAlbumListAdapter extends ArrayAdapter<Album> {

		private Context mContext;
		private List<Album> songsList;
		private int mLayoutID;
		private class ViewHolder {
			public TextView mLine1Text;
			public TextView mLine2Text;
			public ImageView mViewBtn;
			public ImageView mIcon;
		}

		LayoutInflater inflater;

		public NewAlbumListAdapter(Context context, int resource,
				int textViewResourceId, List<Album> list) {
			super(context, resource, textViewResourceId, list);
			mContext = context;
			songsList = list;
			mLayoutID = resource;
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// A null list yields zero rows instead of an exception.
			return (songsList == null) ? 0 : songsList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;
			ViewHolder viewHolder;

			// Only new rows are inflated; recycled rows keep their views in a ViewHolder tag, so
			// findViewById runs once per row view.
			if (rowView == null) {
				rowView = inflater.inflate(mLayoutID, null);
				viewHolder = new ViewHolder();

				viewHolder.mLine1Text = (TextView) rowView
						.findViewById(R.id.line1);
				viewHolder.mLine2Text = (TextView) rowView
						.findViewById(R.id.line2);
				viewHolder.mIcon = (ImageView) rowView
						.findViewById(R.id.albumitem_img);
				viewHolder.mViewBtn = (ImageView) rowView
						.findViewById(R.id.listitem_view_btn);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}

			// 填充数据
			Album listItem = songsList.get(position);

			SpannableString songTitle = new SpannableString(listItem.mTitle);
			SpannableString artistName = new SpannableString(listItem.mArtist);
			Log.d(TAG, "getTopListDescSync" + "  songTitle =  " + songTitle
					+ "," + "artistName = " + artistName);

			// An empty title or artist is shown as the unknown string instead of a blank line.
			if (TextUtils.isEmpty(songTitle.toString())) {
				viewHolder.mLine1Text.setText(R.string.unknown);
			} else {
				viewHolder.mLine1Text.setText(songTitle);
			}

			if (TextUtils.isEmpty(artistName.toString())) {
				viewHolder.mLine2Text.setText(R.string.unknown);
			} else {
				viewHolder.mLine2Text.setText(artistName);
			}

			String path = listItem.mPicSmall;

			// The cover is requested at 150 by 150, cropped and scaled, with the unknown-album
			// drawable passed as the default image.
			int picWidth = 150;
			int picHight = 150;
			int defaultPic = R.drawable.albumart_mp_unknown_list;
			boolean isNeedsScaled = true;
			boolean isNeedsCropped = true;

			// parent is cast to ListView, so this adapter must only be attached to a ListView.
			ImageManager.render(path, (ListView) parent, viewHolder.mIcon,
					picWidth, picHight, 0, isNeedsCropped, isNeedsScaled,
					defaultPic);

			viewHolder.mViewBtn.setImageResource(R.drawable.listitem_arrow);
			return rowView;
		}
	}
}
