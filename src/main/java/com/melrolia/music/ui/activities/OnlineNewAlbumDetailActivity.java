package com.melrolia.music.ui.activities;

import android.os.Bundle;

import com.melrolia.music.R;
import com.melrolia.music.ui.fragments.OnlineNewAlbumDetailFragment;

/**
 * The songs of the online album whose id is the int extra "ONLINE_ALBUM_DETAIL".
 */
public class OnlineNewAlbumDetailActivity extends OnlineMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            addFragment(new OnlineNewAlbumDetailFragment(getIntent().getIntExtra("ONLINE_ALBUM_DETAIL", 0)));
        }
        mActionBar.setTitle(R.string.online_newalbum_detail);
    }
}
