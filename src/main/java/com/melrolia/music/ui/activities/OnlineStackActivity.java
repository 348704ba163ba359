/*
 * Starts the online fragment stack with OnlineMainFragment and pushes an album detail fragment on
 * request. It reuses the one tagged TAG_ALBUM when that fragment shows the same album.
 */
package com.melrolia.music.ui.activities;

import android.os.Bundle;

import com.melrolia.music.ui.fragments.OnlineMainFragment;
import com.melrolia.music.ui.fragments.OnlineNewAlbumDetailFragment;

public class OnlineStackActivity extends BaseActivity {

    private static final String TAG = "Music@OnlineStackActivity";
    public static final String TAG_ALBUM = "fragment_ol_album";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added without checking savedInstanceState, so this runs on every creation.
        addFragment(new OnlineMainFragment());
    }

    public void navigateToAlbum(long albumId) {
        OnlineNewAlbumDetailFragment details = (OnlineNewAlbumDetailFragment) getFragmentManager().findFragmentByTag(
                TAG_ALBUM);
        // A new fragment is built only when none is tagged or the tagged one holds another album;
        // the id is narrowed to int for its constructor.
        if (details == null || albumId != details.getAlbumId()) {
            details = new OnlineNewAlbumDetailFragment((int) albumId);
        }
        // An already attached fragment for this album is not pushed again.
        if (!details.isAdded()) {
            navigateTo(details, TAG_ALBUM);
        }
    }
}
