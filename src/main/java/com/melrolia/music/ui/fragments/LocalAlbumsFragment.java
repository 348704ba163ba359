/*
 * Lists the media store's albums sorted by album name, binding album and artist text into each row
 * and asking a cover service for each row's image by album id. The cover service is built in
 * onCreate and finished in onDestroy, so it outlives any rebuilt view. Querying and refreshing
 * come from LocalListFragment, whose default onLoaded swaps the cursor into this
 * SimpleCursorAdapter. A tap hands the album id to LocalStackActivity.
 */
package com.melrolia.music.ui.fragments;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.cache.AlbumCoverLoader;
import com.melrolia.music.cache.BitmapCacheLoadService;
import com.melrolia.music.ui.activities.LocalStackActivity;

/**
 * The local albums with their covers; a tap opens the album's songs.
 */
public class LocalAlbumsFragment extends LocalListFragment {
    /**
     * _ID must stay first: bindView reads the cover key with getLong(0), and the cursor adapter
     * takes row ids from _ID, which onItemClick then receives as the album id.
     */
    private static final String[] COLS = new String[] {
            MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST
    };
    private BitmapCacheLoadService mCovers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers load on the service's thread at the size of the default cover.
        mCovers = new BitmapCacheLoadService(BitmapFactory.decodeResource(getResources(),
                R.drawable.albumart_mp_unknown_list), new AlbumCoverLoader(getActivity().getApplicationContext()));
    }

    @Override
    public void onDestroy() {
        mCovers.finish();
        super.onDestroy();
    }

    @Override
    protected Cursor query() {
        return MusicUtils.query(getActivity(), MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, COLS, null, null,
                MediaStore.Audio.Albums.ALBUM);
    }

    @Override
    protected ListAdapter createAdapter() {
        // The cursor starts null and arrives through LocalListFragment's refresh. Flag 0 sets
        // neither auto-requery nor a content observer, so reloading is left to the base class's
        // observer.
        return new SimpleCursorAdapter(getActivity(), R.layout.albumlist_item, null, new String[] {
                MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST
        }, new int[] {
                R.id.line1, R.id.line2
        }, 0) {
            @Override
            public void bindView(View view, android.content.Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
                // The row layout carries a button that album rows don't use. It is hidden on every
                // bind, recycled views included.
                view.findViewById(R.id.listitem_view_btn).setVisibility(View.GONE);
                mCovers.loadImage((ImageView) view.findViewById(R.id.albumitem_img), cursor.getLong(0));
            }

            @Override
            public void setViewText(TextView v, String text) {
                // The media store puts a placeholder string in missing tags. line1 holds the album
                // and line2 the artist, so the placeholder is replaced by the matching
                // unknown-name text.
                if (MediaStore.UNKNOWN_STRING.equals(text)) {
                    text = getString(v.getId() == R.id.line1 ? R.string.unknown_album_name
                            : R.string.unknown_artist_name);
                }
                super.setViewText(v, text);
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any artist's songs on the album (-1).
        ((LocalStackActivity) getActivity()).navigateToAlbum(id, -1);
    }
}
