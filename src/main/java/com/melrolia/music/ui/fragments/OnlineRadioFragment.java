/*
 * Shows the online radio channels in a list and either opens a channel's song list or toggles it
 * as a saved "radio_type" item. onCreate starts an asynchronous radio-list request. onGetRadioList
 * flattens every radio's channels into one list, builds the adapter and dismisses the waiting
 * dialog that onCreateView showed. Add mode is read from the host activity. In add mode, a tap
 * toggles the channel's name in mCheckItemList and adds or removes a matching record through
 * MyMusicDataManager; getView reads the same list to draw the check icons.
 */
package com.melrolia.music.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.manager.ImageManager;
import com.baidu.music.model.Channel;
import com.baidu.music.model.Radio;
import com.baidu.music.model.RadioList;
import com.baidu.music.onlinedata.OnlineManagerEngine;
import com.baidu.music.onlinedata.RadioManager;
import com.melrolia.music.R;
import com.melrolia.music.model.MyMusicDataManager;
import com.melrolia.music.provider.MyMusicItemData;
import com.melrolia.music.ui.activities.OnlineRadioActivity;
import com.melrolia.music.ui.activities.OnlineRadioSongListActivity;
import com.melrolia.music.utls.MusicLog;

import java.util.ArrayList;
import java.util.List;

public class OnlineRadioFragment extends SubFragment implements RadioManager.RadioListener {

	private static final String TAG = "Music@OnlineRadioFragment";
	private Context mContext;
	ListView mRadioListView;
	private Channel mItem;
	private RadioItemAdapter mAdapter;
	private boolean mIsForAdd = false;
	/**
	 * Channel names, not ids, are the keys here, so two channels with the same name share one
	 * check state.
	 */
	private ArrayList<String> mCheckItemList = new ArrayList<String>();
	private MyMusicDataManager mDataManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MusicLog.d(TAG, "onCreate");
		this.mContext = getActivity().getApplicationContext();
		// The result comes back through onGetRadioList and not through this call.
		OnlineManagerEngine.getInstance(mContext).getRadioManager(this.mContext)
				.getRadioListAsync(this);
		// The host must be an OnlineRadioActivity, or this cast throws ClassCastException.
		mIsForAdd = ((OnlineRadioActivity) this.getActivity()).mIsFromAdd;
		if (mIsForAdd) {
			mDataManager = MyMusicDataManager.getInstance(mContext);
			// mDataManager has to be set before initCheckedItemList, which reads from it.
			initCheckedItemList();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MusicLog.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.online_toplist_detail, container, false);
		initView(view);
		// When the view is rebuilt after the data has arrived, initView has already reattached the
		// adapter, so no dialog is shown.
		if (mAdapter == null) {
			postShowWaitingDialogMsg();
		}
		return view;
	}

	private void initView(View view) {
		mRadioListView = (ListView) view.findViewById(R.id.online_list);
		mRadioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mIsForAdd) {
					// The holder is the tag that getView set on every row it inflated.
					RadioItemAdapter.ViewHolder2 holder = (RadioItemAdapter.ViewHolder2) (view
							.getTag());
					Channel item =  mAdapter.mRadioList
							.get(position);
					// onCheckItem returns the new checked state, and only this row's icon is
					// redrawn, with no notifyDataSetChanged.
					if (onCheckItem(item)) {
						holder.mCheckBox.setImageResource(R.drawable.check_on);
					} else {
						holder.mCheckBox.setImageResource(R.drawable.check_off);
					}

				} else {
					Channel mChannelItem = (Channel) mRadioListView
							.getAdapter().getItem(position);
					MusicLog.d("Music@OnlineRadioFragment",
							"mChannelId == " + mChannelItem.mChannelId);
					MusicLog.d("Music@OnlineRadioFragment",
							"mArtistId == " + mChannelItem.mArtistId);
					Intent radioIntent = new Intent(getActivity()
							.getApplicationContext(),
							OnlineRadioSongListActivity.class);

					// The name extra is left out when the name is empty, while both ids are always
					// sent.
					if (!TextUtils.isEmpty(mChannelItem.mName))
						radioIntent.putExtra("FM_name", mChannelItem.mName);

					radioIntent.putExtra("Channel_Id", mChannelItem.mChannelId);
					radioIntent.putExtra("FM_Artist_Id", mChannelItem.mArtistId);
					startActivity(radioIntent);
				}
			}
		});

		if (mAdapter != null) {
			mRadioListView.setAdapter(mAdapter);
		}
	}

	@Override
	public void onGetArtistChannel(Channel channel) {
		MusicLog.d("Music@OnlineRadioFragment", "yoyo_ onGetArtistChannel");

	}

	@Override
	public void onGetPublicChannel(Channel channel) {
		MusicLog.d("Music@OnlineRadioFragment", "yoyo_ onGetPublicChannel");
	}

	@Override
	public void onGetRadioList(RadioList radioList) {
		// A null list or item list builds nothing, but the waiting dialog below is still
		// dismissed.
		if (radioList != null && radioList.mItems != null) {
			ArrayList<Channel> radioAdapterList = new ArrayList<Channel>();
			MusicLog.d("Music@OnlineRadioFragment", "yoyo_ onGetRadioListComplete");

			List<Radio> radioList2 = radioList.getItems();

			// Each radio's channels are appended in order; radios holding 3 and 0 channels give 3
			// rows.
			for (Radio radiolist : radioList2) {
				List<Channel> channel = radiolist.getItems();
				if (channel != null && channel.size() > 0) {
					radioAdapterList.addAll(channel);
				}
			}
			// With no channels at all, mAdapter stays null and the list stays empty.
			if (radioAdapterList != null && radioAdapterList.size() > 0) {
				mAdapter = new RadioItemAdapter(mContext, radioAdapterList);
				mRadioListView.setAdapter(mAdapter);
				mRadioListView.invalidate();
			}
		}
		postDismissWaitingDialogMsg();

	}

	class RadioItemAdapter extends BaseAdapter {
		private List<Channel> mRadioList;
		private Context mContext;
		LayoutInflater mInflater;

		public RadioItemAdapter(Context context, List<Channel> objects) {
			mContext = context;
			mRadioList = objects;
			mInflater = (LayoutInflater) this.mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			Channel item = mRadioList.get(position);
			mItem = item;
			if (view == null) {
				view = mInflater.inflate(R.layout.online_singerlistitem_layout,
						parent, false);
				ViewHolder2 holder = new ViewHolder2();
				holder.mIcon = (ImageView) view
						.findViewById(R.id.albumitem_img);
				holder.mLine1Text = (TextView) view.findViewById(R.id.line1);
				holder.mViewBtn = (ImageView) view
						.findViewById(R.id.listitem_view_btn);
				holder.mCheckBox = (ImageView) view
						.findViewById(R.id.check_box);
				view.setTag(holder);

			}
			ViewHolder2 holder = (ViewHolder2) view.getTag();
			TextView title = holder.mLine1Text;
			if (TextUtils.isEmpty(item.mName)) {
				title.setText(R.string.unknown);
			} else {
				title.setText(item.mName);
			}
			if (mIsForAdd) {
				holder.mCheckBox.setVisibility(View.VISIBLE);
				// Matching is by channel name, the same key onCheckItem stores.
				if (containIDinCheckIDList(item.mName)) {
					holder.mCheckBox.setImageResource(R.drawable.check_on);
				} else {
					holder.mCheckBox.setImageResource(R.drawable.check_off);
				}
			}
			String albumName = item.mThumb;
			if (!TextUtils.isEmpty(item.mThumb)) {
				albumName = item.mThumb;
			}
			ImageManager.render(albumName, (ListView) parent, holder.mIcon, 150,
					150, 0, true, true, R.drawable.albumart_mp_unknown_list);
			return view;
		}

		@Override
		public int getCount() {
			MusicLog.d("Music@OnlineRadioFragment",
					"yoyo_ getCount==" + mRadioList.size());
			return mRadioList.size();
		}

		@Override
		public Object getItem(int position) {
			MusicLog.d("Music@OnlineRadioFragment",
					"yoyo_ getItem== " + mRadioList.get(position));
			return mRadioList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The channel id wins, then the artist id, otherwise -1. For example, an empty channel
			// id with artist id "12" gives 12.
			long id = -1;
			Channel rcd = mRadioList.get(position);
			if (!TextUtils.isEmpty(rcd.mChannelId)) {
				id = Long.parseLong(rcd.mChannelId);
			} else if (!TextUtils.isEmpty(rcd.mArtistId)) {
				id = Long.parseLong(rcd.mArtistId);
			} else {
				id = -1L;
			}
			MusicLog.d("Music@OnlineRadioFragment", "yoyo_ getItemId == " + id);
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
	 * Toggles by channel name: a name already in the list is removed from it and from the
	 * "radio_type" data, otherwise it is added to both. The return value is the new checked state.
	 */
	public boolean onCheckItem(Channel data) {
		MyMusicItemData mData = new MyMusicItemData(
				data.mName,
				"radio_type",
				data.mChannelId,
				1,
				null,data.mArtistId);
		if (mCheckItemList.contains(data.mName)) {
			mCheckItemList.remove(data.mName);
			mDataManager.removeData("radio_type",
					mData);
			return false;
		} else {
			mCheckItemList.add(data.mName);
			mDataManager.addData("radio_type",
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

	/**
	 * Loads the names of already saved "radio_type" items, so previously saved channels show as
	 * checked.
	 */
	private void initCheckedItemList() {
		List<MyMusicItemData> temp = mDataManager
				.getSelectedIem("radio_type");
		if (temp != null) {
			for (MyMusicItemData data : temp) {
				mCheckItemList.add(data.getName());
			}
		}
	}

}
