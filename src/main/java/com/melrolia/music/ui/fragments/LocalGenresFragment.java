/*
 * Lists the media store genres by name in a one-line cursor adapter. A tap passes the genre's id
 * and name to LocalGenresDetailActivity. Loading and refreshing come from LocalListFragment.
 */
package com.melrolia.music.ui.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;

import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.ui.activities.LocalGenresDetailActivity;

/**
 * The local genres; a tap opens the genre's songs.
 */
public class LocalGenresFragment extends LocalListFragment {
    private static final String[] COLS = new String[] {
            MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME
    };

    @Override
    protected Cursor query() {
        return MusicUtils.query(getActivity(), MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, COLS, null, null,
                MediaStore.Audio.Genres.NAME);
    }

    @Override
    protected ListAdapter createAdapter() {
        return new SimpleCursorAdapter(getActivity(), R.layout.group_list_item, null, new String[] {
                MediaStore.Audio.Genres.NAME
        }, new int[] {
                R.id.group_list_item_text
        }, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The name is read from the cursor row, so the cursor is first moved to the tapped
        // position. Column 1 is NAME, per COLS. The id is the row's _ID, sent as a string because
        // the detail page parses it with Long.parseLong.
        mCursor.moveToPosition(position);
        Intent intent = new Intent(getActivity(), LocalGenresDetailActivity.class);
        intent.putExtra("LOACL_GENRES_DETAIL_CURRENT_ID", String.valueOf(id));
        intent.putExtra("LOACL_GENRES_DETAIL_CURRENT_NAME", mCursor.getString(1));
        startActivity(intent);
    }
}
