package com.melrolia.music.ui.activities;

import android.os.Bundle;

import com.melrolia.music.R;
import com.melrolia.music.ui.fragments.OnlineSearchFragment;

/**
 * The online search; an album picked from the results opens on this screen's fragment stack.
 */
public class OnlineSearchActivity extends OnlineMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            addFragment(new OnlineSearchFragment());
        }
        mActionBar.setTitle(R.string.online_search);
    }
}
