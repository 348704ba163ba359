/*
 * Looks up an artist's albums in the media store and loads the artwork of the album only when the
 * artist has exactly one. load gets the cursor from getArtistAlbumCursor, reads the album id from
 * it, passes that id to MusicUtils.getArtworkQuick at the loader's size, and then closes the
 * cursor.
 */
package com.melrolia.music.cache;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.Artists;

import com.melrolia.music.MusicUtils;

/**
 * given the artist id as a key,return the cover of this artist's only album.
 */
public class ArtistCoverLoader extends BitmapLoader<Long>{
	public ArtistCoverLoader(Context context) {
		super(context);
	}
	
	public ArtistCoverLoader(Context context, int width, int hight) {
		super(context, width, hight);
	}

	@Override
	public Bitmap load(Long key) {
		Bitmap bm = null;
		final Cursor artistAlbumCursor = getArtistAlbumCursor(mContext, key);
		Long albumId = null;
		// Artists with zero albums or several albums fall through, and callers get null for them.
		if (artistAlbumCursor != null
				&& artistAlbumCursor.getCount() == 1) {
			// The cursor starts before the first row, and this call moves it onto the single row.
			artistAlbumCursor.moveToNext();
			albumId = artistAlbumCursor.getLong(artistAlbumCursor
					.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
			bm = MusicUtils.getArtworkQuick(mContext, albumId, mWidth, mHight);
		} 
		// The cursor is closed whether or not a cover was loaded.
		if (artistAlbumCursor != null) {
			artistAlbumCursor.close();
		}
		return bm;
	}
	
	/**
	 * return the cursor of the albums of the artist
	 * @param mContext
	 * @param id the artist id
	 * @return
	 */
    private Cursor getArtistAlbumCursor(Context mContext ,long id)
    {
        Cursor mCursor = null;
        final String[] ccols = new String[] {
            BaseColumns._ID,
            AlbumColumns.ALBUM,
            AlbumColumns.NUMBER_OF_SONGS,
            AlbumColumns.NUMBER_OF_SONGS_FOR_ARTIST,
            AlbumColumns.ALBUM_ART,
            AlbumColumns.ARTIST
        };
        // An id of -1 skips the query and returns a null cursor, which load treats as no cover.
        if (id != -1) {
            Uri uri = Artists.Albums.getContentUri("external", id);
            // Rows come from the external volume and are sorted by album_key.
            mCursor = MusicUtils.query(mContext, uri,
                ccols, null, null, "album_key");
        }
        return mCursor;
    }
}
