/*
 * Lists the media store's playlists through the query and onLoaded hooks of LocalListFragment.
 * query returns the playlists that have a name, sorted by name. onLoaded rebuilds mRows with three
 * fixed rows followed by one row per cursor row, and the SimpleAdapter from createAdapter draws
 * mRows. Any list position at or past FIXED_ROWS maps back to a cursor row by subtracting
 * FIXED_ROWS; both the tap handler and the long-press handlers depend on that through playlistId.
 * Rename and delete write straight to the same playlists URI that getWatchedUri reports.
 */
package com.melrolia.music.ui.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.model.MyMusicDataManager;
import com.melrolia.music.ui.activities.LocalMostUseActivity;
import com.melrolia.music.ui.activities.LocalPlaylistDetailsActivity;
import com.melrolia.music.ui.activities.LocalRecentAddPlaylistDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The playlists: first the entries to create one, the recently added songs and the most played,
 * then the user's playlists by name. A playlist opens on tap; a long press renames or deletes it.
 */
public class LocalPlaylistsFragment extends LocalListFragment {
    /**
     * Every query, update and delete here uses this one playlists table on external storage.
     */
    private static final Uri PLAYLISTS_URI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    /**
     * The single key in each row map and the only column that the SimpleAdapter binds.
     */
    private static final String KEY_TITLE = "title";
    /**
     * POS_NEW, POS_RECENT_ADDED and POS_MOST_USED must match the order of the first three addRow
     * calls in onLoaded.
     */
    private static final int POS_NEW = 0;
    private static final int POS_RECENT_ADDED = 1;
    private static final int POS_MOST_USED = 2;
    /**
     * Rows before the user's playlists.
     */
    private static final int FIXED_ROWS = 3;
    /**
     * The menu ids that onContextItemSelected handles itself; it passes any other id to super.
     */
    private static final int MENU_RENAME = 1;
    private static final int MENU_DELETE = 2;
    /**
     * The SimpleAdapter keeps this list, so onLoaded refills it in place and never replaces it.
     */
    private final List<Map<String, String>> mRows = new ArrayList<Map<String, String>>();
    private SimpleAdapter mAdapter;

    @Override
    protected Cursor query() {
        // Column 0 is the id that playlistId reads and column 1 is the name that onLoaded shows.
        // The selection drops playlists whose name is empty.
        return MusicUtils.query(getActivity(), PLAYLISTS_URI, new String[] {
                MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME
        }, MediaStore.Audio.Playlists.NAME + " != ''", null, MediaStore.Audio.Playlists.NAME);
    }

    @Override
    protected Uri getWatchedUri() {
        return PLAYLISTS_URI;
    }

    @Override
    protected ListAdapter createAdapter() {
        mAdapter = new SimpleAdapter(getActivity(), mRows, R.layout.group_list_item, new String[] {
                KEY_TITLE
        }, new int[] {
                R.id.group_list_item_text
        });
        mList.registerContextMenu(this);
        return mAdapter;
    }

    @Override
    protected void onLoaded(Cursor cursor) {
        // Clearing first keeps a reload from adding a second copy of every row.
        mRows.clear();
        // With a null cursor the list stays empty, without even the fixed rows, so playlistId is
        // never reached.
        if (cursor != null) {
            addRow(getString(R.string.new_playlist));
            addRow(getString(R.string.lastadded));
            addRow(getString(R.string.tab_name_recent));
            // Cursor row i becomes list row i + 3. For example, the first playlist by name shows
            // at position 3.
            while (cursor.moveToNext()) {
                addRow(cursor.getString(1));
            }
        }
        // The adapter reads mRows directly, so it must be told once the list has been rebuilt.
        mAdapter.notifyDataSetChanged();
    }

    private void addRow(String title) {
        Map<String, String> row = new HashMap<String, String>();
        row.put(KEY_TITLE, title);
        mRows.add(row);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == POS_NEW) {
            // The empty id array creates a playlist with no songs in it.
            MusicUtils.showNewPlaylist(getActivity(), new long[0], false);
        } else if (position == POS_RECENT_ADDED) {
            startActivity(new Intent(getActivity(), LocalRecentAddPlaylistDetailActivity.class));
        } else if (position == POS_MOST_USED) {
            startActivity(new Intent(getActivity(), LocalMostUseActivity.class));
        } else {
            Intent intent = new Intent(getActivity(), LocalPlaylistDetailsActivity.class);
            // The details screen receives the playlist id as a decimal string under this key.
            intent.putExtra("PLAYLIST_DETAILS_ID", String.valueOf(playlistId(position)));
            startActivity(intent);
        }
    }

    private long playlistId(int position) {
        // Undoes the offset from onLoaded: position 3 moves to cursor row 0. This holds only for
        // positions >= FIXED_ROWS and only while mCursor is the cursor the rows were built from.
        mCursor.moveToPosition(position - FIXED_ROWS);
        return mCursor.getLong(0);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The fixed rows get no items, so no menu shows for them. The handler below therefore only
        // sees positions of real playlists.
        if (((AdapterView.AdapterContextMenuInfo) menuInfo).position >= FIXED_ROWS) {
            menu.add(0, MENU_RENAME, 0, R.string.rename_playlist_menu);
            menu.add(0, MENU_DELETE, 0, R.string.delete_item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A context item from another source, with some other id, goes to the base class.
        if (item.getItemId() != MENU_RENAME && item.getItemId() != MENU_DELETE) {
            return super.onContextItemSelected(item);
        }
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        // The id is read now, while position still matches the cursor. The final array is captured
        // by both dialog callbacks and bound to the "=?" in their selections.
        final String[] where = new String[] {
                String.valueOf(playlistId(position))
        };
        // The name comes from the same row index in mRows. It fills the rename box and the delete
        // message.
        final String name = mRows.get(position).get(KEY_TITLE);
        if (item.getItemId() == MENU_RENAME) {
            final EditText edit = new EditText(getActivity());
            edit.setText(name);
            new AlertDialog.Builder(getActivity()).setTitle(R.string.rename_playlist_menu).setView(edit)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The typed text is trimmed, so a blank or whitespace-only name leaves
                            // the playlist unchanged.
                            String newName = edit.getText().toString().trim();
                            if (!TextUtils.isEmpty(newName)) {
                                ContentValues values = new ContentValues(1);
                                values.put(MediaStore.Audio.Playlists.NAME, newName);
                                // The "_ID=?" selection with the captured id limits the update to
                                // the one playlist.
                                getActivity().getContentResolver().update(PLAYLISTS_URI, values,
                                        MediaStore.Audio.Playlists._ID + "=?", where);
                                // The playlist's My Music tile, if it has one, takes the name too.
                                MyMusicDataManager.getInstance(getActivity()).updateMusicItem(getActivity(),
                                        newName, where[0]);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        } else {
            new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.delete_playlist_desc, name))
                    .setPositiveButton(R.string.delete_confirm_button_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes only the playlist row with the captured id.
                            getActivity().getContentResolver().delete(PLAYLISTS_URI,
                                    MediaStore.Audio.Playlists._ID + "=?", where);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        }
        // Both rename and delete consume the selection, whether or not the dialog is later
        // confirmed.
        return true;
    }
}
