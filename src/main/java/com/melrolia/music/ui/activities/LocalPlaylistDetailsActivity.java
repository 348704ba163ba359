/*
 * Shows one playlist. The playlist id string from the intent drives both a
 * LocalPlaylistDetailsFragment and a MediaStore lookup of the playlist's name for the action bar
 * title. Autoplay loads the playlist's song ids through MusicUtils and starts random play, and Up
 * finishes the activity.
 */
package com.melrolia.music.ui.activities;

import android.app.ActionBar;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;

import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.ui.fragments.LocalPlaylistDetailsFragment;

public class LocalPlaylistDetailsActivity extends ControllBarActivity {
	private ActionBar mActionBar;
	private String mId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mId = getIntent().getStringExtra("PLAYLIST_DETAILS_ID");
		LocalPlaylistDetailsFragment listDetailsFragment = new LocalPlaylistDetailsFragment(mId);
		addFragment(listDetailsFragment);
		String name = getPlaylistname(mId);
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(name);
	}
	
	/**
	 * Finds the playlist row by appending the id to the external playlists URI and reads only its
	 * NAME column. It returns null when the query gives no cursor or no rows, and it closes any
	 * cursor it receives.
	 */
	private String getPlaylistname(String mId) {
		String playlistname = null;
		String[] cols = new String[] {
				MediaStore.Audio.PlaylistsColumns.NAME
		};
		Cursor tempcursor = MusicUtils.query(getApplicationContext(), ContentUris.withAppendedId(
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, Long.valueOf(mId)), cols, null, null, null);
		if (tempcursor != null) {
			if (tempcursor.getCount() != 0) {
				tempcursor.moveToFirst();
				playlistname = tempcursor.getString(0);
			}
			tempcursor.close();
		}
		return playlistname;
	}
	
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.menu_autoplay:
        	long[] list = MusicUtils.getSongListForPlaylist(this, Long.parseLong(mId));
            MusicUtils.startRandomPlay(list);
        	return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
}
