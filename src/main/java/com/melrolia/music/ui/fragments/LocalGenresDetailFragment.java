package com.melrolia.music.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.melrolia.music.MusicUtils;

/**
 * The songs of one genre, by title.
 */
public class LocalGenresDetailFragment extends LocalSongsFragment {
    private static final String KEY_GENRE_ID = "genre_id";

    public LocalGenresDetailFragment() {
    }

    /**
     * The name is the activity's title; the page needs only the id (a decimal string).
     */
    public LocalGenresDetailFragment(String genreId, String name) {
        Bundle args = new Bundle();
        args.putString(KEY_GENRE_ID, genreId);
        setArguments(args);
    }

    @Override
    protected Cursor query() {
        long genreId = Long.parseLong(getArguments().getString(KEY_GENRE_ID));
        String[] cols = MEDIA_COLS.clone();
        cols[0] = MediaStore.Audio.Genres.Members.AUDIO_ID;
        return MusicUtils.query(getActivity(), MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                cols, null, null, MediaStore.Audio.Media.TITLE);
    }
}
