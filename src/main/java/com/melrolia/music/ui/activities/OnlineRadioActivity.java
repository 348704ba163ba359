/*
 * Opens the online radio channel list: it adds OnlineRadioFragment on first creation and sets the
 * action bar title. An "item" extra with any value marks the launch as part of adding entries to
 * My Music, and only then is MyMusicDataManager fetched. Here Back lets the superclass run first
 * and then calls finishChange. setDatebase walks mChannelList, stores each channel as a radio
 * entry, then saves the shared preferences.
 */
package com.melrolia.music.ui.activities;

import android.os.Bundle;

import com.baidu.music.model.Channel;
import com.melrolia.music.R;
import com.melrolia.music.model.MyMusicDataManager;
import com.melrolia.music.provider.MyMusicDatebaseUtil;
import com.melrolia.music.provider.MyMusicSharePreference;
import com.melrolia.music.ui.fragments.OnlineRadioFragment;

import java.util.ArrayList;
import java.util.Iterator;

public class OnlineRadioActivity extends OnlineMainActivity {
    private OnlineRadioFragment mOnRadioFra;
    private ArrayList<Channel> mChannelList;
    /**
     * Public, and set only in onCreate from the "item" extra. It also decides whether mDataManager
     * is assigned.
     */
    public boolean mIsFromAdd = false;
    private MyMusicDataManager mDataManager;

    public OnlineRadioActivity() {
        // Built in the constructor and added only when there is no saved state; after recreation
        // the restored fragment is shown instead.
        mOnRadioFra = new OnlineRadioFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String isadd = this.getIntent().getStringExtra("item");
        if (isadd != null) {
            mIsFromAdd = true;
        }
        if (savedInstanceState == null) {
            addFragment(mOnRadioFra);
        }
        if (mIsFromAdd) {
            mDataManager = MyMusicDataManager.getInstance(getApplicationContext());
        }
        mActionBar.setTitle(R.string.online_radio);
    }

    @Override
    public void onBackPressed() {
        // The superclass handles Back first, and then the data manager is told the change is
        // finished; the mIsFromAdd guard matters because mDataManager is assigned only in that
        // case.
        super.onBackPressed();
        if (mIsFromAdd) {
            mDataManager.finishChange();
        }
    }

    private void setDatebase() {
        Iterator<Channel> it = mChannelList.iterator();
        while (it.hasNext()) {
            Channel channel = it.next();
            // Each channel is stored with type "radio_type", its channel id, the value 1 and its
            // thumbnail.
            MyMusicDatebaseUtil.addAllToMyMuiscDatebase(this, channel.mName, "radio_type",
                    channel.mChannelId, 1, channel.mThumb, "");
        }

        MyMusicSharePreference myMusicSP = new MyMusicSharePreference(getApplicationContext());
        if (myMusicSP != null) {
            // The preferences are saved once, after every channel is written.
            myMusicSP.savedata();
        }
    }

}
