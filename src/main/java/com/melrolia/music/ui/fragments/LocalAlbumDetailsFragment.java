package com.melrolia.music.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.melrolia.music.MusicUtils;

/**
 * The songs of one album in track order, limited to one artist when an artist id (>= 0) is given.
 */
public class LocalAlbumDetailsFragment extends LocalSongsFragment {
    private static final String KEY_ALBUM_ID = "album_id";
    private static final String KEY_ARTIST_ID = "artist_id";

    public LocalAlbumDetailsFragment() {
    }

    /**
     * The ids are decimal strings; they are kept in the arguments so a restored page keeps them.
     */
    public LocalAlbumDetailsFragment(String albumId, String artistId) {
        Bundle args = new Bundle();
        args.putString(KEY_ALBUM_ID, albumId);
        args.putString(KEY_ARTIST_ID, artistId);
        setArguments(args);
    }

    public long getAlbumId() {
        return Long.parseLong(getArguments().getString(KEY_ALBUM_ID));
    }

    @Override
    protected Cursor query() {
        String where = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.ALBUM_ID + "=?";
        String artistId = getArguments().getString(KEY_ARTIST_ID);
        String[] args = new String[] {
                String.valueOf(getAlbumId())
        };
        if (Long.parseLong(artistId) >= 0) {
            where += " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?";
            args = new String[] {
                    args[0], artistId
            };
        }
        return MusicUtils.query(getActivity(), MEDIA_URI, MEDIA_COLS, where, args,
                MediaStore.Audio.Media.TRACK);
    }
}
