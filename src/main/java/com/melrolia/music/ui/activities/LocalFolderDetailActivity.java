/*
 * Shows the songs of one local folder. onCreate reads the folder path from the launching intent,
 * hosts a LocalFolderDetailFragment built from that path and sets the action bar title. For
 * autoplay, the menu handler fetches the folder's song ids through MusicUtils and starts random
 * play over them.
 */
package com.melrolia.music.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.ui.fragments.LocalFolderDetailFragment;

public class LocalFolderDetailActivity extends ControllBarActivity {
    private ActionBar mActionBar;
    private String mPathname;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mPathname = intent.getStringExtra("LOCAL_FOLDER_DETAIL_PATH");
        LocalFolderDetailFragment fragment = new LocalFolderDetailFragment(mPathname);
        addFragment(fragment);
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        // The title is the path up to, but not including, its last slash, so "/storage/music/rock"
        // gives "/storage/music".
        int index = mPathname.lastIndexOf("/");
        String folderName = mPathname.substring(0, index);
        mActionBar.setTitle(folderName);
	}
	
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.menu_autoplay:
        	long[] list = MusicUtils.getSongListForFolder(this,mPathname);
            MusicUtils.startRandomPlay(list);
        	return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
}
