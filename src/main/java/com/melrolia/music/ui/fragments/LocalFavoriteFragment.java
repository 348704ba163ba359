package com.melrolia.music.ui.fragments;

import android.database.Cursor;
import android.net.Uri;

import com.melrolia.music.MusicUtils;
import com.melrolia.music.provider.MusicProvider;

/**
 * The locally liked songs (the like table's rows marked 1); unliking a row takes it off the list.
 */
public class LocalFavoriteFragment extends LocalSongsFragment {

    @Override
    protected Cursor query() {
        return MusicUtils.query(getActivity(), MusicProvider.ISLIKED_CONTENT_URI, PROVIDER_COLS,
                "isliked=1", null, "title");
    }

    @Override
    protected Uri getWatchedUri() {
        return MusicProvider.ISLIKED_CONTENT_URI;
    }
}
