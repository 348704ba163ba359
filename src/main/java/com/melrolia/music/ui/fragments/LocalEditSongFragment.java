package com.melrolia.music.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.melrolia.music.DeleteSongsDialog;
import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;

/**
 * Every local song with a check box; the checked songs are deleted together after the user
 * confirms in DeleteSongsDialog. The page is shown inside a tab, whose activity has no action
 * bar, so select all and delete are buttons above the list.
 */
public class LocalEditSongFragment extends SubFragment {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_song_fragment, container, false);
        mListView = (ListView) view.findViewById(R.id.songs_list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, null,
                new String[] {
                        MediaStore.Audio.Media.TITLE
                }, new int[] {
                        android.R.id.text1
                }, 0);
        mListView.setAdapter(mAdapter);
        view.findViewById(R.id.common_select).setOnClickListener(mButtonListener);
        view.findViewById(R.id.delete).setOnClickListener(mButtonListener);
        load();
        return view;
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

    private View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.common_select) {
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    mListView.setItemChecked(i, true);
                }
            } else {
                long[] ids = mListView.getCheckedItemIds();
                if (ids.length > 0) {
                    // On the back stack, as the dialog's cancel pops it.
                    DeleteSongsDialog.newInstance(getActivity(), ids, String.valueOf(ids.length), mDeletedHandler)
                            .show(getFragmentManager().beginTransaction().addToBackStack(null), "delete");
                }
            }
        }
    };
}
