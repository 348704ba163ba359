/*
 * Shows one online singer's details, taking the id and name from the "singer_id" and "singer_name"
 * extras. With no id it finishes at once. Otherwise it adds OnlineSingerDetailFragment on first
 * creation, titles the action bar with the name and closes on the up arrow.
 */
package com.melrolia.music.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.melrolia.music.ui.fragments.OnlineSingerDetailFragment;

public class OnlineSingerDetailActivity extends OnlineMainActivity {

    /**
     * Declared here, so it hides the inherited mActionBar; only this field is set below.
     */
    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mintent = getIntent();
        String mId = mintent.getStringExtra("singer_id");
        String mName = mintent.getStringExtra("singer_name");
        if (mId != null) {
            if (savedInstanceState == null) {
                // The id must be a decimal integer string; Integer.valueOf throws
                // NumberFormatException for anything else, such as "abc".
                OnlineSingerDetailFragment fragment = new OnlineSingerDetailFragment(Integer.valueOf(mId), mName);
                addFragment(fragment);
            }
            mActionBar = getActionBar();
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle(mName);

        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here; every item still reaches the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
