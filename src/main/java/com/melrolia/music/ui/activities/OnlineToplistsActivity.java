package com.melrolia.music.ui.activities;

import android.os.Bundle;

import com.melrolia.music.R;
import com.melrolia.music.ui.fragments.OnlineToplistsFragment;

/**
 * The grid of online charts.
 */
public class OnlineToplistsActivity extends OnlineMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            addFragment(new OnlineToplistsFragment());
        }
        mActionBar.setTitle(R.string.online_compositor);
    }
}
