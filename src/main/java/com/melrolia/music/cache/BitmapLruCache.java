package com.melrolia.music.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 
 * this implements android LruCache's sizeOf, which the size of the value is in ByteCount
 */
public class BitmapLruCache extends LruCache<Long, Bitmap> {
	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}
	
	@Override
	protected Bitmap create(Long key) {
		return super.create(key);
	}

	@Override
	protected int sizeOf(Long key, Bitmap value) {
		// Cost in bytes, matching the byte limit given to the constructor.
		return value.getByteCount();
	}
}
