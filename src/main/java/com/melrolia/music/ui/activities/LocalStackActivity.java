/*
 * Starts the local-music fragment stack and routes requests from its fragments. Ringtone selection
 * and play-history removal each become a MusicDialogFragment, built from a type code and a Bundle
 * of track data. Album requests push a LocalAlbumDetailsFragment. Album navigation first looks for
 * the fragment registered under TAG_ALBUM_DETAIL, so that tag links this class to the fragment
 * manager's state.
 */
package com.melrolia.music.ui.activities;

import android.app.DialogFragment;
import android.os.Bundle;

import com.melrolia.music.MusicDialogFragment;
import com.melrolia.music.ui.fragments.LocalAlbumDetailsFragment;
import com.melrolia.music.ui.fragments.LocalMainFragment;
import com.melrolia.music.utls.MusicLog;

/**
 * Hosts the local-music screens as a fragment stack, starting at LocalMainFragment, and opens the
 * ringtone and play-history dialogs for its fragments.
 */
public class LocalStackActivity extends BaseActivity {
    private static final String TAG = "Music@LocalStackActivity";

    private static final int MENU_ID_REFRESH = 0;
    private static final int MENU_ID_SEARCH = 1;
    private static final int MENU_ID_EFFECTSPANEL = 2;
    private static final int MENU_ID_PLAY_MODE = 3;
    private static final int MENU_ID_VERSION = 4;
    private static final int MENU_ID_SETTING = 5;
    private static final int MENU_ID_QUIT = 6;
    private static final int MENU_ID_DELETE = 7;
    /**
     * These are fragment-manager tags; navigateToAlbum finds an existing details fragment only
     * because it pushes new ones under TAG_ALBUM_DETAIL.
     */
    public static final String TAG_DOWNLOAD = "fragment_download";
    public static final String TAG_SONG = "fragment_song";
    public static final String TAG_ALBUM_DETAIL = "fragment_album_detail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added without checking savedInstanceState, so this runs on every creation, recreation
        // included.
        addFragment(new LocalMainFragment());
    }

    @Override
    public void showSelectRingtoneType(long audioId) {
        Bundle arguments = new Bundle();
        // The ringtone and history dialogs get the id as a single long under "track_id", while the
        // add-to-playlist dialogs get a long array under the same key.
        arguments.putLong("track_id", audioId);
        DialogFragment selectDialog = MusicDialogFragment.newInstance(2, arguments);
        selectDialog.show(getFragmentManager(), "select");
    }

    public void showRemovePlayHistory(long audioid, String name) {
        Bundle arguments = new Bundle();
        arguments.putLong("track_id", audioid);
        arguments.putString("track_name", name);
        DialogFragment removeDialog = MusicDialogFragment.newInstance(5, arguments);
        removeDialog.show(getFragmentManager(), "deletehistory");
    }

    public void navigateToAlbum(long albumId, long artistId) {
        MusicLog.d(TAG, "+navigateToAlbum albumId = " + albumId + ",artistId = " + artistId);
        LocalAlbumDetailsFragment details = (LocalAlbumDetailsFragment) getFragmentManager().findFragmentByTag(
                TAG_ALBUM_DETAIL);
        // A tagged fragment is reused only when it holds the same album. For example, asking for
        // album 7 while album 5 is registered builds a new fragment for 7. The ids are passed to
        // it as decimal strings.
        if (details == null || albumId != details.getAlbumId()) {
            details = new LocalAlbumDetailsFragment(albumId + "", artistId + "");
        }
        // If the chosen fragment is already attached, nothing is pushed, so a repeated request for
        // the album on screen does not stack a copy.
        if (!details.isAdded()) {
            navigateTo(details, TAG_ALBUM_DETAIL);
        }
    }
}
