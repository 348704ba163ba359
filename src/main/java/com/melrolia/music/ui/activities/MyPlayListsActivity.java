/*
 * Shows the local playlists fragment under an action bar with a playlist title and an up arrow
 * that closes the activity. The fragment is added only on first creation, because the fragment
 * manager restores it on recreation. The autoplay item collects every song id through MusicUtils
 * and starts random playback of that list.
 */
package com.melrolia.music.ui.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.ui.fragments.LocalPlaylistsFragment;

public class MyPlayListsActivity extends ControllBarActivity {
    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the earlier fragment.
        if (savedInstanceState == null) {
            addFragment(new LocalPlaylistsFragment());
        }
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(R.string.my_music_playlit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_autoplay:
                // Every song is used, not only the tracks in playlists.
                long list[] = MusicUtils.getAllSongs(getApplicationContext());
                MusicUtils.startRandomPlay(list);
                break;
        }
        // Each item, whether handled above or not, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
