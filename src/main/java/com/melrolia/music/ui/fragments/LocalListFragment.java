package com.melrolia.music.ui.fragments;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import com.melrolia.music.ui.view.DataList;

/**
 * A local-library page: one query of the media store (or of MusicProvider) shown in a DataList.
 * The query runs again each time the page starts and whenever its URI changes while it shows.
 */
public abstract class LocalListFragment extends SubFragment implements AdapterView.OnItemClickListener {
    protected static final Uri MEDIA_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    protected DataList mList;
    protected Cursor mCursor;
    private ListAdapter mAdapter;
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            refresh();
        }
    };

    /**
     * The rows to show; null counts as none.
     */
    protected abstract Cursor query();

    protected abstract ListAdapter createAdapter();

    /**
     * Hands the new rows to the adapter; the old cursor is closed afterwards. This suits a
     * CursorAdapter; pages with other adapters override it.
     */
    protected void onLoaded(Cursor cursor) {
        ((CursorAdapter) mAdapter).swapCursor(cursor);
    }

    protected Uri getWatchedUri() {
        return MEDIA_URI;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new DataList(getActivity());
        mAdapter = createAdapter();
        mList.setListAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        return mList;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().getContentResolver().registerContentObserver(getWatchedUri(), true, mObserver);
        refresh();
    }

    @Override
    public void onStop() {
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        onLoaded(null);
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    protected void refresh() {
        if (getActivity() == null) {
            return;
        }
        Cursor old = mCursor;
        mCursor = query();
        onLoaded(mCursor);
        if (old != null) {
            old.close();
        }
        if (mList != null) {
            mList.setIsLoading(false);
        }
    }
}
