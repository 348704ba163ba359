/*
 * Backs a ViewPager with views built in advance. instantiateItem adds the list's view for a
 * position to the container and returns that same view as the page key. isViewFromObject matches
 * that key by identity, and destroyItem takes the view out again.
 */
package com.melrolia.music.ui.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages a fixed list of views: page i is views.get(i), attached while the pager keeps it.
 */
public class ViewsPageAdapter extends PagerAdapter {
    private final List<View> mViews;

    public ViewsPageAdapter(List<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = mViews.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is only detached, not discarded, so instantiateItem can add the same view back
        // when the page returns.
        container.removeView((View) object);
    }
}
