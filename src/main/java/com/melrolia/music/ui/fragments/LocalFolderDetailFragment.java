/*
 * Lists one folder's songs by title. The folder path stored in the arguments is turned by
 * MusicUtils.folderArgs into the selection arguments for FOLDER_WHERE, which is joined to the
 * music-only filter.
 */
package com.melrolia.music.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.melrolia.music.MusicUtils;

/**
 * The songs directly in one folder (not in its subfolders), by title.
 */
public class LocalFolderDetailFragment extends LocalSongsFragment {
    private static final String KEY_PATH = "path";

    /**
     * The empty constructor lets the system re-create the page. The path survives in the arguments
     * bundle.
     */
    public LocalFolderDetailFragment() {
    }

    public LocalFolderDetailFragment(String path) {
        Bundle args = new Bundle();
        args.putString(KEY_PATH, path);
        setArguments(args);
    }

    @Override
    protected Cursor query() {
        return MusicUtils.query(getActivity(), MEDIA_URI, MEDIA_COLS, MediaStore.Audio.Media.IS_MUSIC
                + "=1 AND " + MusicUtils.FOLDER_WHERE,
                MusicUtils.folderArgs(getArguments().getString(KEY_PATH)), MediaStore.Audio.Media.TITLE);
    }
}
