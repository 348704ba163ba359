/*
 * Opens the online topic page. On a fresh start it adds an OnlineCustomDataDetailFragment made
 * from the intent's topic code, then sets the topic title on the action bar.
 */
package com.melrolia.music.ui.activities;

import android.os.Bundle;

import com.melrolia.music.R;
import com.melrolia.music.ui.fragments.OnlineCustomDataDetailFragment;

/**
 * The songs of the online topic whose code is the extra "ONLINE_CUSTOMDETAIL_DETAIL".
 */
public class OnlineCustomDataDetailActivity extends OnlineMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen already gets its fragment back, so adding one here would stack a
        // second copy.
        if (savedInstanceState == null) {
            addFragment(new OnlineCustomDataDetailFragment(getIntent().getStringExtra("ONLINE_CUSTOMDETAIL_DETAIL")));
        }
        mActionBar.setTitle(R.string.online_topic);
    }
}
