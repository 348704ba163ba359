package com.melrolia.music.ui.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.ui.fragments.LocalSongsFragment;

/**
 * Searches the local songs by title, artist or album as the user types; the results are song
 * rows that play on tap and carry the usual row menu.
 */
public class LocalSearchActivity extends ControllBarActivity {
    private static final String TAG_RESULTS = "search_results";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setTitle(R.string.search_title);
        LinearLayout part = (LinearLayout) findViewById(R.id.part_fragment);
        LayoutInflater.from(this).inflate(R.layout.search, part);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.querylist, new ResultsFragment(), TAG_RESULTS)
                    .commit();
        }
        EditText query = (EditText) findViewById(R.id.local_search);
        query.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                ResultsFragment results = (ResultsFragment) getFragmentManager().findFragmentByTag(TAG_RESULTS);
                results.setFilter(s.toString().trim());
            }
        });
    }

    public static class ResultsFragment extends LocalSongsFragment {
        private String mFilter = "";

        /**
         * The search screen forwards no menu items, so the fragment takes "auto play" itself.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        void setFilter(String filter) {
            mFilter = filter;
            // The empty-list text speaks only once something was searched for.
            mList.setEmptyText(filter.length() == 0 ? "" : getString(R.string.no_search_result));
            refresh();
        }

        /**
         * No rows until something is typed.
         */
        @Override
        protected Cursor query() {
            if (mFilter.length() == 0) {
                return null;
            }
            String like = "%" + mFilter + "%";
            return MusicUtils.query(getActivity(), MEDIA_URI, MEDIA_COLS, MediaStore.Audio.Media.IS_MUSIC
                    + "=1 AND (" + MediaStore.Audio.Media.TITLE + " LIKE ? OR " + MediaStore.Audio.Media.ARTIST
                    + " LIKE ? OR " + MediaStore.Audio.Media.ALBUM + " LIKE ?)", new String[] {
                    like, like, like
            }, MediaStore.Audio.Media.TITLE);
        }
    }
}
