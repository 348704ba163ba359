/*
 * Shows the songs of one genre. The genre id and name come from intent extras: the id feeds a
 * LocalGenresDetailFragment and the name becomes the action bar title. Autoplay collects the
 * genre's song ids and hands them to random play, and Up finishes the activity.
 */
package com.melrolia.music.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.ui.fragments.LocalGenresDetailFragment;

public class LocalGenresDetailActivity extends ControllBarActivity {
    private ActionBar mActionBar;
    private String mGenresId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mGenresId = intent.getStringExtra("LOACL_GENRES_DETAIL_CURRENT_ID");
		String name = intent.getStringExtra("LOACL_GENRES_DETAIL_CURRENT_NAME");
		LocalGenresDetailFragment fragment = new LocalGenresDetailFragment(mGenresId,name);
        addFragment(fragment);

        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(name);
	}
	
	 @Override
	 public boolean onOptionsItemSelected(final MenuItem item) {
	       switch (item.getItemId()) {
	       case android.R.id.home:
	           finish();
	           break;
	       case R.id.menu_autoplay:
	    	   	// The id arrives as a string extra, so it is parsed to a long here; a non-numeric
	    	   	// value makes parseLong throw NumberFormatException.
	    	   	long[] list = MusicUtils.getSongListForGenre(this, Long.parseLong(mGenresId));
	            MusicUtils.startRandomPlay(list);
	    	   	return true;
	       default:
	           break;
	       }
	       return super.onOptionsItemSelected(item);
	   }

}
