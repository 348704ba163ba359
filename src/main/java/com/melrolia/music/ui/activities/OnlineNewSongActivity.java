/*
 * Opens the newest-songs page. It adds the fragment only on a fresh start, then sets the title.
 */
package com.melrolia.music.ui.activities;

import android.os.Bundle;

import com.melrolia.music.R;
import com.melrolia.music.ui.fragments.OnlineNewSongFragment;

/**
 * The newest online songs.
 */
public class OnlineNewSongActivity extends OnlineMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen restores its own fragment.
        if (savedInstanceState == null) {
            addFragment(new OnlineNewSongFragment());
        }
        mActionBar.setTitle(R.string.online_newsong);
    }
}
