/*
 * Opens the online singer list: it adds OnlineSingerFragment on first creation and sets the action
 * bar title. An "item" extra with any value marks the launch as part of adding entries to My
 * Music, and only then is MyMusicDataManager fetched. Back lets the superclass run first and then
 * calls finishChange. setDatebase walks mArtistList, stores each artist as an entry of type
 * "artis_type", then saves the shared preferences.
 */
package com.melrolia.music.ui.activities;

import android.os.Bundle;

import com.baidu.music.model.Artist;
import com.melrolia.music.R;
import com.melrolia.music.model.MyMusicDataManager;
import com.melrolia.music.provider.MyMusicDatebaseUtil;
import com.melrolia.music.provider.MyMusicSharePreference;
import com.melrolia.music.ui.fragments.OnlineSingerFragment;

import java.util.ArrayList;
import java.util.Iterator;

public class OnlineSingerActivity extends OnlineMainActivity {

    private OnlineSingerFragment mOnSingerFra;
    private ArrayList<Artist> mArtistList;
    /**
     * Public, and set only in onCreate from the "item" extra. It also decides whether mDataManager
     * is assigned.
     */
    public boolean mIsFromAdd = false;
    private MyMusicDataManager mDataManager;

    public OnlineSingerActivity() {
        // Built in the constructor and added only when there is no saved state; after recreation
        // the restored fragment is shown instead.
        mOnSingerFra = new OnlineSingerFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String isadd = this.getIntent().getStringExtra("item");
        if (isadd != null) {
            mIsFromAdd = true;
        }
        if (savedInstanceState == null) {
            addFragment(mOnSingerFra);
        }
        if (mIsFromAdd) {
            mDataManager = MyMusicDataManager.getInstance(getApplicationContext());
        }
        mActionBar.setTitle(R.string.online_artist);
    }

    @Override
    public void onBackPressed() {
        // Back is handled by the superclass before the data manager is told the change is
        // finished; the guard matters because mDataManager is assigned only when mIsFromAdd is
        // true.
        super.onBackPressed();
        if (mIsFromAdd) {
            mDataManager.finishChange();
        }
    }

    private void setDatebase() {
        Iterator<Artist> it = mArtistList.iterator();
        while (it.hasNext()) {
            Artist artist = it.next();
            // Each artist is stored with its name, artist id, the value 1 and its small avatar.
            MyMusicDatebaseUtil.addAllToMyMuiscDatebase(this, artist.mName, "artis_type",
                    artist.mArtistId, 1, artist.mAvatarSmall, "");
        }

        MyMusicSharePreference myMusicSP = new MyMusicSharePreference(getApplicationContext());
        if (myMusicSP != null) {
            // The preferences are saved once, after all artists are written.
            myMusicSP.savedata();
        }
    }
}
