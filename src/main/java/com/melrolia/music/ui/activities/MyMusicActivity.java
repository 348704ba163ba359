/*
 * Hosts MyMusicFragment and tracks whether it is in edit mode. While editing, Back leaves edit
 * mode through MyMusicDataManager, and only outside edit mode does Back close the screen. Scroll
 * requests and onResume are passed on to the fragment.
 */
package com.melrolia.music.ui.activities;

import android.os.Bundle;

import com.melrolia.music.model.MyMusicDataManager;
import com.melrolia.music.ui.fragments.MyMusicFragment;

public class MyMusicActivity extends BaseActivity {
    private MyMusicFragment mMyFragment;
    private MyMusicDataManager mDataManager;
    private boolean mEditState;

    public MyMusicActivity() {
        // Gives mMyFragment a value from construction; onCreate then replaces it with the instance
        // actually added.
        mMyFragment = new MyMusicFragment();
        mEditState = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMyFragment = new MyMusicFragment();
        addFragment(mMyFragment);
        mEditState = false;
        mDataManager = MyMusicDataManager.getInstance(getApplicationContext());
    }

    public void scrollUp() {
        if (mMyFragment != null) {
            mMyFragment.scrollUp();
        }
    }

    public void scrollDown() {
        if (mMyFragment != null) {
            mMyFragment.scrollDown();
        }
    }

    @Override
    protected void onResume() {
        // The fragment's onResume is called directly here, before the activity's own, on top of
        // any call the framework makes to an added fragment.
        mMyFragment.onResume();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // In edit mode Back only clears the flag and tells the data manager to exit edit mode; the
        // activity stays open.
        if (mEditState) {
            mEditState = false;
            mDataManager.exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * onBackPressed relies on this flag, so it must be set true when editing starts and false when
     * editing ends elsewhere.
     */
    public void setMyMusicEditState(boolean edit) {
        mEditState = edit;
    }

    public boolean getMyMusicEditState() {
        return mEditState;
    }
}
