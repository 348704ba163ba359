/*
 * Hosts the recently added songs in a LocalRecentAddPlaylistDetailFragment, titled with the
 * last-added string. Autoplay is not handled here but forwarded to that fragment. That is why the
 * fragment is created and added on a first start, or fetched back from the fragment manager after
 * recreation.
 */
package com.melrolia.music.ui.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.melrolia.music.R;
import com.melrolia.music.ui.fragments.LocalRecentAddPlaylistDetailFragment;

public class LocalRecentAddPlaylistDetailActivity extends ControllBarActivity{
    private ActionBar mActionBar;
    private String mId;
    private Fragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Held as a field so the autoplay item can be forwarded to it.
        // On recreation the fragment manager restores the earlier fragment.
        if (savedInstanceState == null) {
            mFragment = new LocalRecentAddPlaylistDetailFragment();
            addFragment(mFragment);
        } else {
            mFragment = getFragmentManager().findFragmentById(R.id.part_fragment);
        }
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(R.string.lastadded);
	}
	
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.menu_autoplay:
    	    // Whatever the fragment returns, the activity reports the item as handled, so the
    	    // superclass never sees it.
    	    mFragment.onOptionsItemSelected(item);
        	return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
}
