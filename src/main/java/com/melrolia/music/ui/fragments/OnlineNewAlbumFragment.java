/*
 * Shows the online new-album list and lets the user open an album's detail screen or, in add mode,
 * tick albums into the user's saved music. onCreate starts an asynchronous fetch of one page of
 * albums, and onGetNewAlbumList later builds or extends the adapter and dismisses the waiting
 * dialog that onCreateView posts. Add mode comes from the hosting OnlineNewAlbumActivity. In add
 * mode, previously saved album IDs are loaded into mCheckItemList, which the row renderer, the
 * click toggle and the data manager all keep in step.
 */
package com.melrolia.music.ui.fragments;

import android.content.Context;
import android.content.Intent;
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
import com.melrolia.music.model.MyMusicDataManager;
import com.melrolia.music.provider.MyMusicItemData;
import com.melrolia.music.ui.activities.OnlineNewAlbumActivity;
import com.melrolia.music.ui.activities.OnlineNewAlbumDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class OnlineNewAlbumFragment extends SubFragment implements com.baidu.music.onlinedata.AlbumManager.AlbumListener {

	private Context mContext;
	private ListView mAlbumList;
	private List<Album> mItems;
	/**
	 * True from the moment a fetch is sent until onGetNewAlbumList runs, so onCreateView does not
	 * send a second request while one is pending.
	 */
	private boolean mLoading;
	private Album mItem;
	private String mUrl;
	private String mName;
	private String mPicture_url;
	private NewAlbumListAdapter mAdapter;
	private boolean mIsForAdd = false;
	private MyMusicDataManager mDataManager;
	/**
	 * Album IDs currently ticked in add mode; every add or remove here is mirrored in the data
	 * manager under "album_type".
	 */
	private ArrayList<String> mCheckItemList = new ArrayList<String>();
	private int mDelete_mark;
	private String mType;
	private final static String TAG = "onlineAlbumFragment";
	/**
	 * Number of albums asked for in each fetch.
	 */
	private static int PAGE_SIZE = 50;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context is kept rather than the activity, so the async request and the
		// adapter do not hold the activity.
		mContext = getActivity().getApplicationContext();
		getNewAlbumlistItem();
		// The cast needs the fragment to be hosted by OnlineNewAlbumActivity.
		mIsForAdd = ((OnlineNewAlbumActivity) getActivity()).mIsFromAdd;
		if(mIsForAdd){
			mDataManager = MyMusicDataManager.getInstance(mContext);
			initCheckedItemList();
		}
	}
	private boolean getNewAlbumlistItem()
	{
		// The flag is set before the request is sent; onGetNewAlbumList clears it.
		mLoading = true;
		OnlineManagerEngine.getInstance(mContext).getAlbumManager(mContext)
				.getNewAlbumListAsync(mContext,PAGE_SIZE,this);
		return true;				
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater
				.inflate(R.layout.online_toplist_detail, container, false);
		mAlbumList = (ListView) v.findViewById(R.id.online_list);
		mAlbumList.setOnItemClickListener(mOnListItemClick);

		// The adapter already exists only if results came in before this view was built, so it is
		// reattached here; otherwise the list is asked for again if no request is running, and
		// the waiting dialog shows until onGetNewAlbumList dismisses it.
		if (mAdapter != null) {
			mAlbumList.setAdapter(mAdapter);
		}
		if (mAdapter == null) {
			if (!mLoading) {
				getNewAlbumlistItem();
			}
			postShowWaitingDialogMsg();
		}
		return v;
	}
	
	
	
	class NewAlbumListAdapter extends ArrayAdapter<Album> {
		private Context mContext;
		private int mLayoutID;
		private List<Album> songsList;
		LayoutInflater inflater;

		public NewAlbumListAdapter(Context context,
				int layoutResourceId, int textViewResourceId,
				List<Album> objects) {
			super(context, layoutResourceId, textViewResourceId, objects);

			mContext = context;
			songsList = objects;
			mLayoutID = layoutResourceId;
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reports zero rows when built with a null list rather than failing.
			return songsList == null ? 0 : songsList.size();
		}

		/**
		 * Holder for the list items.
		 */
		class ViewHolder {
			public ImageView mIcon;
			public TextView mLine1Text;
			public TextView mLine2Text;
			public ImageView mViewBtn;
			public ImageView mCheckBox;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View row = convertView;
			// Only freshly inflated rows look up their child views; recycled rows reuse the holder
			// stored in the tag.
			if (row == null) {
				row = inflater.inflate(mLayoutID, null);
				holder = new ViewHolder();
				holder.mLine1Text = (TextView) row.findViewById(R.id.line1);
				holder.mLine2Text = (TextView) row.findViewById(R.id.line2);
				holder.mIcon = (ImageView) row.findViewById(R.id.albumitem_img);
				holder.mViewBtn = (ImageView) row.findViewById(R.id.listitem_view_btn);
				holder.mCheckBox = (ImageView) row.findViewById(R.id.check_box);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			final Album item = songsList.get(position);
			SpannableString songTitle = new SpannableString(item.mTitle);
			SpannableString artistName = new SpannableString(item.mArtist);

			Log.d(TAG, "getTopListDescSync  songTitle =  " + songTitle
					+ ",artistName = " + artistName);
			// A missing title or artist falls back to the "unknown" string resource.
			if (!TextUtils.isEmpty(songTitle.toString())) {
				holder.mLine1Text.setText(songTitle);
			} else {
				holder.mLine1Text.setText(R.string.unknown);
			}

			if (!TextUtils.isEmpty(artistName.toString())) {
				holder.mLine2Text.setText(artistName);
			} else {
				holder.mLine2Text.setText(R.string.unknown);
			}

			if (mIsForAdd) {
				holder.mCheckBox.setVisibility(View.VISIBLE);
				// The tick state comes from mCheckItemList, so a recycled row shows the right
				// state for its new album.
				if (containIDinCheckIDList(item.mAlbumId)) {
					holder.mCheckBox
							.setImageResource(R.drawable.check_on);
				} else{
					holder.mCheckBox
					.setImageResource(R.drawable.check_off);
				}
					

			}

			String img_url = item.mPicSmall;
			boolean no_cache = true;
			boolean scaling = true;
			ImageManager.render(img_url, (ListView) parent, holder.mIcon, 150,
					150, 0, no_cache, scaling, R.drawable.albumart_mp_unknown_list);

			holder.mViewBtn.setVisibility(View.GONE);

			return row;
		}
	}
	@Override
	public void onGetAlbum(Album album) {
		
	}
	@Override
	public void onGetAlbumList(AlbumList albumlist) {
		
	}
	
	@Override
	public void onGetNewAlbumList(AlbumList newalbumlist) {
		mLoading = false;
		// A null or empty result changes no list but still falls through to dismiss the waiting
		// dialog.
		if(newalbumlist != null && newalbumlist.getItems() != null && newalbumlist.getItems().size()>0)
		{
			if (mAdapter == null) {
				// The adapter is given mItems itself, so later pages appended to mItems show up
				// after notifyDataSetChanged without making a new adapter.
				mItems = newalbumlist.getItems();
				mAdapter = new NewAlbumListAdapter(mContext, R.layout.albumlist_item, 0,
						mItems);
				mAlbumList.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			} else {
				mItems.addAll(newalbumlist.getItems());
				mAdapter.notifyDataSetChanged();
			}
		}
		
		postDismissWaitingDialogMsg();
	}
	
	
	private AdapterView.OnItemClickListener mOnListItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view,
				int position, long id) {

			
			if (mIsForAdd) {
				// The row's holder is used to flip the tick at once, without redrawing the whole
				// list.
				final NewAlbumListAdapter.ViewHolder vHollder = (NewAlbumListAdapter.ViewHolder) view.getTag();

				final Album item = (Album) mAdapter.songsList
						.get(position);
				boolean isCheckOn = onCheckItem(item);
				if (isCheckOn)
					vHollder.mCheckBox
							.setImageResource(R.drawable.check_on);
				else
					vHollder.mCheckBox
							.setImageResource(R.drawable.check_off);
			} else {
				int dataSize = mItems.size();
				// Only clicks on album rows lead on: with no header views and 50 albums, positions
				// 0 to 49 pass this test.
				if (position < mAlbumList.getHeaderViewsCount() + dataSize) {
					Album album = (Album) mAlbumList.getAdapter()
							.getItem(position);

					Intent intent = new Intent(getActivity()
							.getApplicationContext(),
							OnlineNewAlbumDetailActivity.class);
					// The detail screen receives the album ID as an int, so Integer.parseInt
					// throws NumberFormatException unless mAlbumId is numeric text.
					intent.putExtra("ONLINE_ALBUM_DETAIL",
							Integer.parseInt(album.mAlbumId));
					startActivity(intent);

				}
			}

		}
	};
	
	
	/**
	 * Toggles one album and returns its new state. For example, if the album with ID "7" is not
	 * ticked, it is added to the list and the data manager and true is returned. A second call
	 * removes it again and returns false.
	 */
	public boolean onCheckItem(Album data) {
		// The same item data is built for removal and addition, with the album ID as its third
		// argument.
		MyMusicItemData musicitemdata = new MyMusicItemData(data.mTitle, "album_type", data.mAlbumId, 1, null, "");
		boolean isCheckOn = true;
		if (mCheckItemList.contains(data.mAlbumId)) {
			mCheckItemList.remove(data.mAlbumId);
			mDataManager.removeData("album_type",
					musicitemdata);
			isCheckOn = false;
		}else {
			mCheckItemList.add(data.mAlbumId);
			mDataManager.addData("album_type",
					musicitemdata);
			isCheckOn = true;
		}
		return isCheckOn;
	}

	/**
	 * Returns the live list, not a copy, so changes by the caller also change the ticks shown
	 * here.
	 */
	public ArrayList<String> getCheckedItems() {
		return mCheckItemList;
	}

	private boolean containIDinCheckIDList(String albumid) {
		return mCheckItemList.contains(albumid);
	}
	
	
	/**
	 * Seeds the ticks from what the data manager already holds for "album_type". It relies on
	 * getMyMusicUrl of each stored item giving the same string as the album IDs that
	 * containIDinCheckIDList compares against.
	 */
	private void initCheckedItemList() {
		List<MyMusicItemData> list = mDataManager
				.getSelectedIem("album_type");
		if (list != null) {
			for (MyMusicItemData item : list)
				mCheckItemList.add(item.getMyMusicUrl());
		}

	}
	
	
}
