/*
 * Builds the folder list from the file paths of all music. onLoaded counts songs per parent folder
 * in a sorted map, then turns each entry into a row of name, count text and full path. These rows
 * fill mFolders, the list that backs a SimpleAdapter. Because that adapter is not a CursorAdapter,
 * onLoaded is overridden and only reads the cursor. A tap sends the chosen folder to
 * LocalFolderDetailActivity.
 */
package com.melrolia.music.ui.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.ui.activities.LocalFolderDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The folders that hold local songs, by path, each with its song count; a tap opens the folder.
 */
public class LocalFolderFragment extends LocalListFragment {
    private static final String KEY_NAME = "name";
    private static final String KEY_COUNT = "count";
    private static final String KEY_PATH = "path";
    /**
     * The adapter holds this same list object. Each load therefore clears and refills it in place
     * rather than replacing it.
     */
    private final List<Map<String, String>> mFolders = new ArrayList<Map<String, String>>();
    private SimpleAdapter mAdapter;

    @Override
    protected Cursor query() {
        // Only the file path is fetched, with no sort order. The TreeMap in onLoaded sorts the
        // folders by path.
        return MusicUtils.query(getActivity(), MEDIA_URI, new String[] {
                MediaStore.Audio.Media.DATA
        }, MediaStore.Audio.Media.IS_MUSIC + "=1", null, null);
    }

    @Override
    protected ListAdapter createAdapter() {
        mAdapter = new SimpleAdapter(getActivity(), mFolders, R.layout.folder_listitem, new String[] {
                KEY_NAME, KEY_COUNT, KEY_PATH
        }, new int[] {
                R.id.foldername, R.id.songcount, R.id.folderpath
        });
        return mAdapter;
    }

    @Override
    protected void onLoaded(Cursor cursor) {
        // Songs counted per parent folder, e.g. "/sdcard/Music/a.mp3" counts for "/sdcard/Music".
        TreeMap<String, Integer> counts = new TreeMap<String, Integer>();
        // The cursor is null when onDestroyView calls onLoaded(null). Then nothing is counted and
        // the list empties.
        while (cursor != null && cursor.moveToNext()) {
            String folder = MusicUtils.getParentFolder(cursor.getString(0));
            // An empty parent folder is left out, so it never shows as a row.
            if (folder.length() > 0) {
                Integer n = counts.get(folder);
                counts.put(folder, n == null ? 1 : n + 1);
            }
        }
        mFolders.clear();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            Map<String, String> row = new HashMap<String, String>();
            row.put(KEY_PATH, e.getKey());
            // The shown name is the last path segment, e.g. "/sdcard/Music" gives "Music". A path
            // without '/' gives -1 + 1 = 0, so the whole path is used.
            row.put(KEY_NAME, e.getKey().substring(e.getKey().lastIndexOf('/') + 1));
            // The count is passed twice: once to pick the plural form and once as the format
            // argument, e.g. 3 gives the "3 songs" form.
            row.put(KEY_COUNT, getResources().getQuantityString(R.plurals.Nsongs, e.getValue(), e.getValue()));
            mFolders.add(row);
        }
        // The list was changed in place, so the adapter must be told before the view redraws.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), LocalFolderDetailActivity.class);
        // With the trailing slash, the detail screen's title (the path up to its last '/') is the
        // folder itself.
        intent.putExtra("LOCAL_FOLDER_DETAIL_PATH", mFolders.get(position).get(KEY_PATH) + "/");
        startActivity(intent);
    }
}
