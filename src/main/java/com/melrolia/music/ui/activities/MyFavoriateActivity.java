/*
 * Shows the user's favorites under an action bar with an up arrow. It starts with a
 * MyFavoriteFragment, and a tab listener can later swap in local or online favorite lists.
 * mFragment is the fragment that menu preparation and the autoplay item are forwarded to; it is
 * set on first creation, or looked up in R.id.part_fragment after recreation. Add-to-playlist and
 * ringtone-type requests become MusicDialogFragment instances built from the track id.
 */
package com.melrolia.music.ui.activities;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melrolia.music.MusicDialogFragment;
import com.melrolia.music.R;
import com.melrolia.music.ui.fragments.LocalFavoriteFragment;
import com.melrolia.music.ui.fragments.MyFavoriteFragment;
import com.melrolia.music.ui.fragments.OnlineFavoriteFragment;
import com.melrolia.music.utls.MusicLog;

public class MyFavoriateActivity extends ControllBarActivity {

    private static final String TAG = "Music@MyFavoriateActivity";
    private ActionBar mActionBar;
    private ActionBar.Tab mLocalFavoriateTab;
    private ActionBar.Tab mOnlineFavoriateTab;
    /**
     * Receives forwarded menu calls. After recreation it comes from the fragment manager, so it is
     * null if nothing sits in R.id.part_fragment.
     */
    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar = getActionBar();
        mActionBar.setTitle(R.string.my_music_favoriate);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the earlier fragment.
        if (savedInstanceState == null) {
            mFragment = new MyFavoriteFragment();
            addFragment(mFragment);
        } else {
            mFragment = getFragmentManager().findFragmentById(R.id.part_fragment);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Lets the current fragment adjust the menu before the activity's own preparation runs.
        mFragment.onPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Autoplay is consumed here once the fragment has handled it, so the superclass never
            // receives it.
            case R.id.menu_autoplay:
                mFragment.onOptionsItemSelected(item);
                return true;
            case android.R.id.home:
                finish();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Picks the list from the action bar's selected navigation index, not from the tab passed in.
     * Index 0 shows local favorites, index 1 shows online favorites, and any other index leaves
     * the current fragment in place. Each selection creates a fresh fragment, so no list state is
     * carried between tab switches.
     */
    private ActionBar.TabListener mTabListener = new ActionBar.TabListener() {

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // This only logs; nothing is removed when a tab loses selection.
            MusicLog.d(TAG, "+ onTabUnSelected");
            int position = tab.getPosition();
            MusicLog.d(TAG, "- onTabUnSelected");
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            MusicLog.d(TAG, "+ onTabSelected");
            int position = tab.getPosition();
            if (mActionBar.getSelectedNavigationIndex() == 0) {

                navigateTo(new LocalFavoriteFragment());
            } else if (mActionBar.getSelectedNavigationIndex() == 1) {
                MusicLog.d(TAG, "- getSelectedNavigationIndex ()==1");
                navigateTo(new OnlineFavoriteFragment());
            }
            MusicLog.d(TAG, "- onTabSelected");
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    };

    public void showAddToPlaylistDialog(long audioid) {
        Bundle arguments = new Bundle();
        // The track id goes in as the one-element array that the add dialog reads under
        // "track_id", as MusicActivity puts it.
        arguments.putLongArray("track_id", new long[] {
            audioid
        });
        DialogFragment addDialog = MusicDialogFragment.newInstance(1, arguments);
        addDialog.show(getFragmentManager(), "add");
    }

    @Override
    public void showSelectRingtoneType(long audioId) {
        Bundle arguments = new Bundle();
        arguments.putLong("track_id", audioId);
        DialogFragment selectDialog = MusicDialogFragment.newInstance(2, arguments);
        selectDialog.show(getFragmentManager(), "select");
    }
}
