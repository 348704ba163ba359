package com.melrolia.music.ui.fragments;

import android.database.Cursor;
import android.provider.MediaStore;

import com.melrolia.music.MusicUtils;

/**
 * The songs added to the library in the last two weeks, newest first.
 */
public class LocalRecentAddPlaylistDetailFragment extends LocalSongsFragment {
    private static final long RECENT_SECONDS = 14 * 24 * 3600;

    @Override
    protected Cursor query() {
        // DATE_ADDED is in seconds.
        long since = System.currentTimeMillis() / 1000 - RECENT_SECONDS;
        return MusicUtils.query(getActivity(), MEDIA_URI, MEDIA_COLS, MediaStore.Audio.Media.IS_MUSIC
                + "=1 AND " + MediaStore.Audio.Media.DATE_ADDED + ">?", new String[] {
                String.valueOf(since)
        }, MediaStore.Audio.Media.DATE_ADDED + " DESC");
    }
}
