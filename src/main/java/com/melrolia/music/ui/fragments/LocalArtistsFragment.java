/*
 * Shows artists as the groups of an expandable list. Each group opens to that artist's albums,
 * fetched per artist by getChildrenCursor, and tapping an album opens it limited to that artist.
 * This page builds its own ExpandableListView and tree adapter instead of LocalListFragment's
 * DataList. So createAdapter returns null, and onLoaded feeds the artist cursor straight to the
 * tree adapter. The base class still runs query on start and on media changes, and its null check
 * on mList lets refresh work without a DataList.
 */
package com.melrolia.music.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.ui.activities.LocalStackActivity;

/**
 * The local artists; an artist opens to its albums, and an album opens its songs by that artist.
 */
public class LocalArtistsFragment extends LocalListFragment {
    private SimpleCursorTreeAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ExpandableListView list = new ExpandableListView(getActivity());
        // Groups and children share one row layout and text id. The group cursor starts null and
        // is supplied by onLoaded.
        mAdapter = new SimpleCursorTreeAdapter(getActivity(), null, R.layout.group_list_item, new String[] {
                MediaStore.Audio.Artists.ARTIST
        }, new int[] {
                R.id.group_list_item_text
        }, R.layout.group_list_item, new String[] {
                MediaStore.Audio.Albums.ALBUM
        }, new int[] {
                R.id.group_list_item_text
        }) {
            @Override
            protected Cursor getChildrenCursor(Cursor artist) {
                // Column 0 of the artist cursor is _ID, since query selects it first. The album
                // list comes from that artist's albums URI.
                return MusicUtils.query(getActivity(),
                        MediaStore.Audio.Artists.Albums.getContentUri("external", artist.getLong(0)), new String[] {
                                MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM
                        }, null, null, MediaStore.Audio.Albums.ALBUM);
            }

            @Override
            public void setViewText(TextView v, String text) {
                // One setter serves both levels, so an unknown artist and an unknown album both
                // show the same generic unknown string.
                super.setViewText(v, MediaStore.UNKNOWN_STRING.equals(text) ? getString(R.string.unknown) : text);
            }
        };
        list.setAdapter(mAdapter);
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            // The child id is the album's _ID, and the group id is the artist's _ID. Being >= 0,
            // it makes the album page filter to this artist. Returning true marks the click
            // handled.
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long albumId) {
                ((LocalStackActivity) getActivity()).navigateToAlbum(albumId, mAdapter.getGroupId(group));
                return true;
            }
        });
        return list;
    }

    @Override
    protected Cursor query() {
        return MusicUtils.query(getActivity(), MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[] {
                MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST
        }, null, null, MediaStore.Audio.Artists.ARTIST);
    }

    @Override
    protected ListAdapter createAdapter() {
        // The page builds its own expandable list in onCreateView.
        return null;
    }

    /**
     * mAdapter is always set here, because onCreateView runs before onStart triggers the first
     * refresh. onDestroyView's onLoaded(null) clears it the same way.
     */
    @Override
    protected void onLoaded(Cursor cursor) {
        mAdapter.changeCursor(cursor);
    }
}
