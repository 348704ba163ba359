/*
 * Lists one playlist's members in play order from the playlist members table, whose URI is both
 * queried and watched for changes. The playlist id is kept as a decimal string in the arguments
 * and is also what getRemovableListId returns.
 */
package com.melrolia.music.ui.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.melrolia.music.MusicUtils;

/**
 * The songs of one playlist in play order; a song can be taken off the playlist or deleted.
 */
public class LocalPlaylistDetailsFragment extends LocalSongsFragment {
    private static final String KEY_PLAYLIST_ID = "playlist_id";

    public LocalPlaylistDetailsFragment() {
    }

    public LocalPlaylistDetailsFragment(String playlistId) {
        Bundle args = new Bundle();
        args.putString(KEY_PLAYLIST_ID, playlistId);
        setArguments(args);
    }

    @Override
    protected Cursor query() {
        // Keeps MEDIA_COLS' order, but the song id comes from AUDIO_ID in place of the member row
        // id, and the member _ID is added last.
        String[] cols = new String[] {
                MediaStore.Audio.Playlists.Members.AUDIO_ID, MEDIA_COLS[1], MEDIA_COLS[2], MEDIA_COLS[3],
                MEDIA_COLS[4], MEDIA_COLS[5], MediaStore.Audio.Playlists.Members._ID
        };
        return MusicUtils.query(getActivity(), getWatchedUri(), cols, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
    }

    @Override
    protected Uri getWatchedUri() {
        // The stored id string is parsed here; an id that isn't a number throws
        // NumberFormatException.
        return MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(getRemovableListId()));
    }

    @Override
    protected String getRemovableListId() {
        return getArguments().getString(KEY_PLAYLIST_ID);
    }
}
