package com.melrolia.music.cache;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Base for loaders that turn a key into a Bitmap; it holds the context and the target width and
 * height that subclasses use when decoding.
 */
public abstract class BitmapLoader<K>{
	protected Context mContext;
	protected Integer mWidth;
	protected Integer mHight;
	
	public BitmapLoader(Context context){
		mContext = context;
	}
	
	public BitmapLoader(Context context,int width,int hight){
		this(context);
		mWidth = width;
		mHight = hight;
	}

	public void setWidthAndHeight(int width,int hight){
		mWidth = width;
		mHight = hight;
	}
	
	public abstract Bitmap load(K key) ;
}
