/*
 * Opens the online new-album list: it adds OnlineNewAlbumFragment on first creation and sets the
 * action bar title. An "item" extra with any value marks the launch as part of adding entries to
 * My Music. Only then is MyMusicDataManager fetched, and Back tells it the change is finished
 * before leaving. setDatebase writes each album in mAlbumList to the My Music database as an album
 * entry, then saves the shared preferences.
 */
package com.melrolia.music.ui.activities;

import android.os.Bundle;

import com.baidu.music.model.Album;
import com.melrolia.music.R;
import com.melrolia.music.model.MyMusicDataManager;
import com.melrolia.music.provider.MyMusicDatebaseUtil;
import com.melrolia.music.provider.MyMusicSharePreference;
import com.melrolia.music.ui.fragments.OnlineNewAlbumFragment;

import java.util.ArrayList;

public class OnlineNewAlbumActivity extends OnlineMainActivity {

    private OnlineNewAlbumFragment mOnNewAlbumFra;
    private ArrayList<Album> mAlbumList;
    /**
     * Public, and set only in onCreate from the "item" extra. It also decides whether mDataManager
     * is assigned.
     */
    public boolean mIsFromAdd = false;
    private MyMusicDataManager mDataManager;

    public OnlineNewAlbumActivity() {
        // Built in the constructor so this instance is added on first creation. After recreation
        // the fragment manager restores the earlier fragment, and this new one is never added.
        mOnNewAlbumFra = new OnlineNewAlbumFragment();
        mAlbumList = new ArrayList<Album>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String isadd = this.getIntent().getStringExtra("item");
        if (isadd != null) {
            mIsFromAdd = true;
        }
        if (savedInstanceState == null) {
            addFragment(mOnNewAlbumFra);
        }
        if (mIsFromAdd) {
            mDataManager = MyMusicDataManager.getInstance(getApplicationContext());
        }
        mActionBar.setTitle(R.string.online_newalbum);
    }

    @Override
    public void onBackPressed() {
        if (mIsFromAdd) {
            // finishChange runs before the superclass handles Back. The mIsFromAdd guard matters
            // because mDataManager is assigned only in that case.
            mDataManager.finishChange();
        }
        super.onBackPressed();
    }

    private void setDatebase() {
        for (int i = 0; i < mAlbumList.size(); i++) {
            Album album = mAlbumList.get(i);
            // Each album is stored with type "album_type", its album id, the value 1 and its small
            // picture URL.
            MyMusicDatebaseUtil.addAllToMyMuiscDatebase(this, album.mTitle, "album_type",
                    album.mAlbumId, 1, album.mPicSmall, "");
        }

        MyMusicSharePreference myMusicSP = new MyMusicSharePreference(getApplicationContext());
        if (myMusicSP != null) {
            // The preferences are saved once, after all albums are written.
            myMusicSP.savedata();
        }
    }
}
