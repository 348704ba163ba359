/*
 * Shows a fixed list of online chart names with check marks and lets the user pick which ones to
 * keep in the data manager under the "toplist_type" category. onCreate inflates the chart layout
 * into the inherited part_fragment container and fills the names and the saved selection before
 * the adapter is built, so the first render already shows stored picks. mCheckItemList is the
 * selection state shared by the click listener, which changes it, and the adapter, which reads it
 * when drawing rows. Each toggle is written to the data manager at once, and finishChange is
 * called when the user leaves with the back key.
 */
package com.melrolia.music.ui.activities;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.music.R;
import com.melrolia.music.model.MyMusicDataManager;
import com.melrolia.music.provider.MyMusicItemData;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择要添加到我的音乐中的在线排行榜
 */
public class SelectOnlineToplistActivity extends OnlineMainActivity {

	public boolean mIsFromAdd = false;

	private ActionBar mActionBar;
	private MyMusicDataManager mDataManager;
	private GroupListAdapter mAdapter = null;
	private ListView mListView = null;
	private List<String> mList = new ArrayList<String>();

	/**
	 * Holds the chart ids from mTopListType that are currently selected; initCheckedItemList fills
	 * it from getMyMusicUrl of saved items, so those values must equal these ids for saved picks
	 * to show as checked.
	 */
	private ArrayList<String> mCheckItemList = new ArrayList<String>();
	
	/**
	 * Matched to mList by index: position 0 (new_songs) maps to "1" and position 2 (rock_songs)
	 * maps to "11", so the two lists must keep the same order and length.
	 */
	private String[] mTopListType = {"1", "2", "11", "12", "14", "7", "8","16","17","18"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout l = (LinearLayout) findViewById(R.id.part_fragment);
		LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.online_toplist_detail, l);

		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(R.string.online_compositor);
		mDataManager = MyMusicDataManager.getInstance(getApplicationContext());
		// Both calls must run before the adapter is built; setData only appends, so calling it
		// again would show every name twice.
		setData();
		initCheckedItemList();
		mAdapter = new GroupListAdapter(this, mList);
		
		mListView = (ListView) findViewById(R.id.online_list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mOnListItemClick);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the base class handles the back key, so the data manager's finishChange
		// happens on every back exit.
		mDataManager.finishChange();
	}

	private AdapterView.OnItemClickListener mOnListItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String name = mAdapter.getItem(position);

			// The id is taken from the same position as the name, relying on the index match with
			// mList.
			String title = mTopListType[position];

			// getView stores the row's check ImageView as the tag, so the icon can be switched
			// here without redrawing the list.
			ImageView check = (ImageView) view.getTag();
			if (onCheckItem(name, title)) {
				check.setImageResource(R.drawable.check_on);
			} else {
				check.setImageResource(R.drawable.check_off);
			}
		}
	};

	public void setData() {
		mList.add(getString(R.string.new_songs));
		mList.add(getString(R.string.hot_songs));
		mList.add(getString(R.string.rock_songs));
		mList.add(getString(R.string.jaz_songs));
		mList.add(getString(R.string.film_songs));
		mList.add(getString(R.string.mtv_songs));
		mList.add(getString(R.string.billboard_songs));
		mList.add(getString(R.string.up_fast_chinese_songs));
		mList.add(getString(R.string.up_fast_westen_songs));
		mList.add(getString(R.string.hitto_chinese_songs));
	}

	/**
	 * Toggles one chart: if "11" is not selected it is added to mCheckItemList and to the data
	 * manager, returning true; a second click removes it from both and returns false.
	 */
	public boolean onCheckItem(String name, String title) {
		boolean isChecked = false;
		MyMusicItemData dataItem = new MyMusicItemData(name, "toplist_type", title, 1, null, "");
		if (containIDinCheckIDList(title)) {
			mCheckItemList.remove(title);// 判断该数据是否已经选中
			mDataManager.removeData("toplist_type", dataItem);
			isChecked = false;
		} else {
			mCheckItemList.add(title);
			mDataManager.addData("toplist_type", dataItem);
			isChecked = true;
		}
		return isChecked;
	}

	private boolean containIDinCheckIDList(String id) {
		if (mCheckItemList.contains(id)) {
			return true;
		} else {
			return false;
		}
	}

	private void initCheckedItemList() {
		// A null result leaves the selection empty; duplicate saved entries are added as they
		// come.
		List<MyMusicItemData> list = mDataManager
				.getSelectedIem("toplist_type");
		if (list != null) {
			for (MyMusicItemData data : list) {
				mCheckItemList.add(data.getMyMusicUrl());
			}
		}
	}

	class GroupListAdapter extends ArrayAdapter<String> {
		ImageView mCheck;

		public GroupListAdapter(Context context, List<String> list) {
			// Resource 0 is passed because getView inflates its own row layout.
			super(context, 0, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so each row gets its
			// own check ImageView as its tag.
			View view = LayoutInflater.from(getContext()).inflate(
					R.layout.group_list_item_check, null);
			mCheck = (ImageView) view.findViewById(R.id.check_box);
			view.setTag(mCheck);
			mCheck.setVisibility(View.VISIBLE);

			if (containIDinCheckIDList(mTopListType[position])) {
				mCheck.setImageResource(R.drawable.check_on);
			} else {
				mCheck.setImageResource(R.drawable.check_off);
			}
			
			TextView name = (TextView) view
					.findViewById(R.id.group_list_item_text);
			name.setText(getItem(position));
			return view;
		}
	}
}
