/*
 * Wraps a ListView, a loading indicator and an empty-state view, all inflated from one layout, and
 * forwards adapter, click, context-menu and scroll calls to the inner list. The list shows or
 * hides the empty view itself based on its adapter, while the loading view is switched only by
 * setIsLoading, so the two are independent and can be visible together.
 */
package com.melrolia.music.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.music.R;

public class DataList extends LinearLayout {

    private ListView mListView;
    private View mLoadingView;
    private View mEmptyView;
    private TextView mEmptyTv;

    public DataList(Context context) {
        this(context, null);
    }

    public DataList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DataList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating with attachToRoot true makes the layout's views children of this LinearLayout;
        // this must come before the findViewById lookups below, which search only this view's own
        // children.
        LayoutInflater.from(context).inflate(R.layout.data_list, this, true);

        mListView = (ListView) findViewById(R.id.list);
        mLoadingView = findViewById(R.id.progress_layout);
        mEmptyView = findViewById(R.id.empty_list);
        mEmptyTv = (TextView) findViewById(R.id.empty_text);
        // From here on the ListView toggles the empty view itself, showing it whenever its adapter
        // is null or reports no items.
        mListView.setEmptyView(mEmptyView);
    }

    public void setListAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    /**
     * Has the same effect as registerContextMenu but with no null check on the list.
     */
    public void setListContextMenuListener(OnCreateContextMenuListener menuListener) {
        mListView.setOnCreateContextMenuListener(menuListener);
    }

    /**
     * Compares references, not equality, so this is true only for the exact ListView instance
     * inside this layout.
     */
    public boolean isMyList(ListView listView) {
        return listView == mListView;
    }

    /**
     * GONE rather than INVISIBLE, so the hidden indicator takes no layout space.
     */
    public void setIsLoading(boolean isLoading) {
        if (isLoading) {
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a string resource id, not a character count or view id.
     */
    public void setEmptyText(int id) {
        mEmptyTv.setText(id);
    }

    public void setEmptyText(CharSequence text) {
        mEmptyTv.setText(text);
    }

    /**
     * @see android.widget.ListView#setOnItemClickListener(OnItemClickListener)
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }

    /**
     * Sets the context menu listener on the inner list, if it exists.
     *
     * @param listener the listener that creates the context menu
     */
    public void registerContextMenu(View.OnCreateContextMenuListener listener) {
        if (mListView != null) {
            mListView.setOnCreateContextMenuListener(listener);
        }
    }

    /**
     * @see android.widget.ListView#smoothScrollToPosition(int)
     */
    public void smoothScrollToPosition(int position) {
        mListView.smoothScrollToPosition(position);
    }

    /**
     * @see android.widget.AbsListView#getLastVisiblePosition()
     */
    public int getLastVisiblePosition() {
        return mListView.getLastVisiblePosition();
    }
}
