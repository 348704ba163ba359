package com.melrolia.music.ui.fragments;

import android.database.Cursor;
import android.net.Uri;

import com.melrolia.music.MusicUtils;
import com.melrolia.music.provider.MusicProvider;

/**
 * The play history, most played first; a song can be taken off it without being deleted.
 */
public class LocalMostUseFragment extends LocalSongsFragment {

    @Override
    protected Cursor query() {
        return MusicUtils.query(getActivity(), MusicProvider.CONTENT_URI, PROVIDER_COLS, null, null,
                "playtimes DESC, updatetime DESC");
    }

    @Override
    protected Uri getWatchedUri() {
        return MusicProvider.CONTENT_URI;
    }

    @Override
    protected String getRemovableListId() {
        return "MOST_USE";
    }
}
