/*
 * Shows one online chart. The chart type comes from the "PLAYLIST_DETAILS_ID" extra, is handed to
 * OnlineTopDetailFragement, and is mapped to a title string. mTopListType and mTopListNameIds are
 * parallel arrays: the type code at an index pairs with the name resource at the same index.
 */
package com.melrolia.music.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.melrolia.music.R;
import com.melrolia.music.ui.fragments.OnlineTopDetailFragement;

public class OnlineTopDetailActivity extends OnlineMainActivity {
    private OnlineTopDetailFragement mDetailFragment;
    private int[] mTopListNameIds;
    private String[] mTopListType;
    private String mCurrentType;

    public OnlineTopDetailActivity() {
        mDetailFragment = new OnlineTopDetailFragement();
        // Both arrays hold ten entries and must stay in the same order, because findBoardName
        // matches them by index.
        mTopListType = new String[] {
                "1", "2", "11", "12", "14", "7", "8", "16", "17", "18"
        };
        mTopListNameIds = new int[] {
                R.string.new_songs, R.string.hot_songs, R.string.rock_songs, R.string.jaz_songs, R.string.film_songs,
                R.string.mtv_songs, R.string.billboard_songs, R.string.up_fast_chinese_songs,
                R.string.up_fast_westen_songs, R.string.hitto_chinese_songs
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mintent = getIntent();
        if (mintent != null) {
            mCurrentType = mintent.getStringExtra("PLAYLIST_DETAILS_ID");
        }
        // The type is set on the fragment before it is added, and also when a saved state means
        // this new instance is never added.
        mDetailFragment.setPosition(mCurrentType);
        if (savedInstanceState == null) {
            addFragment(mDetailFragment);
        }
        mActionBar.setTitle(findBoardName(mCurrentType));
    }

    /**
     * Scans for the type and returns the name at the same index; for example, "11" is at index 2
     * and gives R.string.rock_songs. An unknown or null type falls back to the first name,
     * R.string.new_songs.
     */
    private int findBoardName(String type) {
        for (int index = 0; index < mTopListType.length; index++) {
            if (mTopListType[index].equals(type)) {
                return mTopListNameIds[index];
            }
        }
        return mTopListNameIds[0];
    }
}
