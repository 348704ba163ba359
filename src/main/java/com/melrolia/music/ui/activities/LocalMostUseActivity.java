/*
 * Hosts the most-used songs list in a LocalMostUseFragment under a fixed action bar title. Unlike
 * the detail screens, this activity does not build the autoplay list itself. The autoplay item is
 * passed on to the fragment, so the fragment reference has to be valid both after a fresh start
 * and after recreation.
 */
package com.melrolia.music.ui.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.melrolia.music.R;
import com.melrolia.music.ui.fragments.LocalMostUseFragment;

public class LocalMostUseActivity extends ControllBarActivity{
    private ActionBar mActionBar;
    private String mId;
    private Fragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as a field so the autoplay item can be forwarded to it.
        // On recreation the fragment manager restores the earlier fragment.
        if (savedInstanceState == null) {
            mFragment = new LocalMostUseFragment();
            addFragment(mFragment);
        } else {
            mFragment = getFragmentManager().findFragmentById(R.id.part_fragment);
        }
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(R.string.tab_name_recent);
	}
	
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.menu_autoplay:
     	    // The fragment's own return value is ignored, and the item is reported as handled
     	    // either way.
     	    mFragment.onOptionsItemSelected(item);
        	return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

}
