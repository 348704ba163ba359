/*
 * Shows the song list of one radio source, chosen by a channel id or an FM artist id from the
 * intent, with the FM name as title. Without either id the activity finishes at once. With one, it
 * adds OnlineRadioSongListFragment on first creation, shows an up arrow and closes on it.
 */
package com.melrolia.music.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.melrolia.music.ui.fragments.OnlineRadioSongListFragment;

public class OnlineRadioSongListActivity extends OnlineMainActivity {

    /**
     * Declared here, so it hides the inherited mActionBar; this class assigns only its own field.
     */
    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mintent = getIntent();
        String mFMname = mintent.getStringExtra("FM_name");
        String mchannel = mintent.getStringExtra("Channel_Id");
        String mFMArtist = mintent.getStringExtra("FM_Artist_Id");
        // Goes ahead when either id is a non-empty string. For example, Channel_Id "" with
        // FM_Artist_Id "12" passes, and both missing leads to finish. Both ids go to the fragment,
        // so one of them may be null.
        if ((mchannel != null && !TextUtils.isEmpty(mchannel)) || (mFMArtist != null && !TextUtils.isEmpty(mFMArtist))) {
            if (savedInstanceState == null) {
                OnlineRadioSongListFragment fragment = new OnlineRadioSongListFragment(mchannel, mFMArtist);
                addFragment(fragment);
            }
            mActionBar = getActionBar();
            mActionBar.setDisplayHomeAsUpEnabled(true);
            // A missing FM_name gives a null title.
            mActionBar.setTitle(mFMname);
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here; every item then reaches the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
