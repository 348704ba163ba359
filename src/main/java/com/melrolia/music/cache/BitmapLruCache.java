package com.melrolia.music.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 
 * this implements android LruCache's sizeOf, which the size of the value is in ByteCount
 */
public class BitmapLruCache extends LruCache<Long, Bitmap> {
	private Bitmap mDefaultBitmap;
	public BitmapLruCache(int maxSize,Bitmap defaultBitmap) {
		super(maxSize);
		mDefaultBitmap = defaultBitmap;
	}
	
	@Override
	protected Bitmap create(Long key) {
		return super.create(key);
	}

	@Override
	protected void entryRemoved(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
		// Only evictions recycle, and never the shared default icon, which many keys may map to.
		// Replaced or removed values are left alone.
		if(oldValue != mDefaultBitmap && evicted && !oldValue.isRecycled()){
			oldValue.recycle();
		}
	}
	
	@Override
	protected int sizeOf(Long key, Bitmap value) {
		// Cost in bytes, matching the byte limit given to the constructor.
		return value.getByteCount();
	}
}
