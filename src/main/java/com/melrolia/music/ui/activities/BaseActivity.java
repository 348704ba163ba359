package com.melrolia.music.ui.activities;

import android.app.Fragment;
import android.os.Bundle;

import com.melrolia.music.R;

/**
 * Hosts a stack of fragments in one container. The root page is added with addFragment and
 * further pages are pushed with navigateTo; Back pops them again.
 */
public class BaseActivity extends MusicActivity {
    private final int mLayoutId;
    private final int mContainerId;

    public BaseActivity() {
        this(R.layout.base, R.id.base);
    }

    /**
     * Subclasses with another content view name the layout and the container in it.
     */
    protected BaseActivity(int layoutId, int containerId) {
        mLayoutId = layoutId;
        mContainerId = containerId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the subclasses' onCreate goes on, because they add their root page next.
        setContentView(mLayoutId);
    }

    /**
     * Adds the root page, outside the back stack.
     */
    protected void addFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().add(mContainerId, fragment).commit();
    }

    public void navigateTo(Fragment fragment) {
        navigateTo(fragment, null);
    }

    /**
     * Shows fragment in place of the current page and records the step on the back stack. The
     * tag lets the caller find the fragment again with findFragmentByTag.
     */
    public void navigateTo(Fragment fragment, String tag) {
        getFragmentManager().beginTransaction().replace(mContainerId, fragment, tag)
                .addToBackStack(tag).commit();
    }
}
