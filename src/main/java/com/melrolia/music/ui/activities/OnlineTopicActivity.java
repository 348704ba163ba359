/*
 * Shows the online topic screen by adding a custom-data fragment and titling the action bar. When
 * it is started with an "item" extra, it fetches the shared data manager and calls finishChange on
 * it after the default back handling.
 */
package com.melrolia.music.ui.activities;

import android.os.Bundle;

import com.baidu.music.model.Topic;
import com.melrolia.music.R;
import com.melrolia.music.model.MyMusicDataManager;
import com.melrolia.music.provider.MyMusicDatebaseUtil;
import com.melrolia.music.provider.MyMusicSharePreference;
import com.melrolia.music.ui.fragments.OnlineCustomDataFragment;

import java.util.ArrayList;

public class OnlineTopicActivity extends OnlineMainActivity {

	private OnlineCustomDataFragment mOnCustomDataFra = new OnlineCustomDataFragment();
	private ArrayList<Topic> mTopicList;

	private MyMusicDataManager mDataManager;

	public boolean mIsFromAdd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// SelectAddItemActivity puts this extra when it opens the topic row, so any non-null value
		// marks a launch from the add flow. Only then is mDataManager set and used in
		// onBackPressed.
		String item = getIntent().getStringExtra("item");
		if (item != null) {
			mIsFromAdd = true;
		}

		// A restored activity already gets its fragments back, so the fragment is added only on
		// first creation.
		if (savedInstanceState == null) {
			addFragment(mOnCustomDataFra);
		}
		if (mIsFromAdd) {
			mDataManager = MyMusicDataManager.getInstance(getApplicationContext());
		}
		mActionBar.setTitle(R.string.online_topic);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (mIsFromAdd) {
			mDataManager.finishChange();
		}
	}

	@SuppressWarnings("unused")
	private void setDatebase() {
		for (Topic topic : mTopicList) {
			MyMusicDatebaseUtil.addAllToMyMuiscDatebase(this, topic.mName, "topic_type", topic.mCode, 1, topic.mPicture, "");
		}
		MyMusicSharePreference myMusicSP = new MyMusicSharePreference(this.getApplicationContext());
		if (myMusicSP != null) {
			myMusicSP.savedata();
		}
	}

}
