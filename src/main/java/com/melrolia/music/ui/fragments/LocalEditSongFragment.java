package com.melrolia.music.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.melrolia.music.DeleteSongsDialog;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;

/**
 * Every local song with a check box; the checked songs are deleted together after the user
 * confirms in DeleteSongsDialog.
 */
public class LocalEditSongFragment extends SubFragment {
    private static final int MENU_SELECT_ALL = Menu.FIRST;
    private static final int MENU_DELETE = Menu.FIRST + 1;
    private ListView mListView;
    private SimpleCursorAdapter mAdapter;

    /**
     * DeleteSongsDialog reports the finished deletion here, from its worker thread.
     */
    private Handler mDeletedHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            load();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = new ListView(getActivity());
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, null,
                new String[] {
                        MediaStore.Audio.Media.TITLE
                }, new int[] {
                        android.R.id.text1
                }, 0);
        mListView.setAdapter(mAdapter);
        load();
        return mListView;
    }

    @Override
    public void onDestroyView() {
        mAdapter.changeCursor(null);
        super.onDestroyView();
    }

    private void load() {
        if (getActivity() == null) {
            return;
        }
        mListView.clearChoices();
        mAdapter.changeCursor(MusicUtils.query(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE
                }, MediaStore.Audio.Media.IS_MUSIC + "=1", null, MediaStore.Audio.Media.TITLE));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, MENU_SELECT_ALL, 0, android.R.string.selectAll);
        menu.add(0, MENU_DELETE, 0, R.string.delete_item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SELECT_ALL) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mListView.setItemChecked(i, true);
            }
            return true;
        } else if (item.getItemId() == MENU_DELETE) {
            long[] ids = mListView.getCheckedItemIds();
            if (ids.length > 0) {
                DeleteSongsDialog.newInstance(getActivity(), ids, String.valueOf(ids.length), mDeletedHandler)
                        .show(getFragmentManager(), "delete");
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
