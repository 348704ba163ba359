package com.melrolia.music.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.melrolia.music.MusicUtils;

/**
 * 
 * given the album id as a key,return the cover of this album.
 */
public class AlbumCoverLoader extends BitmapLoader<Long>{

	/**
	 * The key is the album id; the cover is scaled to this loader's width and height.
	 */
	public AlbumCoverLoader(Context context) {
		super(context);
	}
	
	public AlbumCoverLoader(Context context,int width,int hight) {
		super(context,width,hight);
	}

	@Override
	public Bitmap load(Long key) {
		return MusicUtils.getArtworkQuick(mContext, key, mWidth, mHight);
	}
}
