/*
 * Shows bitmaps in ImageViews, loads the missing ones on a background HandlerThread, and caches
 * them by Long key in an LRU cache with a byte limit. On the main thread, loadImage either sets a
 * cached bitmap at once or shows the default icon, records the key the view wants in
 * mViewKeyRelationMap, and pushes that key onto the loader thread's stack. The loader thread pops
 * and loads the keys and caches each result. It then walks the map and posts a message for each
 * view whose key is now cached, and handleMessage sets the bitmap only if the view still wants
 * that key. pause stops new keys from being queued, resume starts a new pass, and finish quits the
 * thread and empties the cache.
 */
package com.melrolia.music.cache;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public class BitmapCacheLoadService implements Handler.Callback {
	private static final String TAG = "Music@BitmapCacheLoader";
	/**
	 * Turns on the debug logging in every method.
	 */
	private static final boolean D = true;
	/**
	 * Used only as the map's initial capacity; it does not cap how many views can wait.
	 */
	private int mMaxViewCount = 30;
	private static final int MSG_FINISH_LOADING = 1010;
	private BitmapLoader<Long> mLoader;
	private BitmapLruCache mCache;
	private Bitmap mDefaultAlbumIcon;
	/**
	 * Holds the latest key for each waiting view; the main thread writes it and the loader thread
	 * reads it.
	 */
	private ConcurrentHashMap<ImageView, Long> mViewKeyRelationMap;
	private Handler mMainThreadHandler;
	private LoaderThread mLoaderThread;
	private boolean mPause;

	public BitmapCacheLoadService(Bitmap defaultAlbumIcon, BitmapLoader<Long> loader) {
		mDefaultAlbumIcon = defaultAlbumIcon;
		mLoader = loader;
		// Loaded bitmaps are sized to the default icon, so this icon must already be decoded.
		mLoader.setWidthAndHeight(defaultAlbumIcon.getWidth(), defaultAlbumIcon.getHeight());
		// The cap is 2,097,152 bytes as counted by getByteCount. For example, a 100x100 bitmap at
		// 4 bytes per pixel takes 40,000 bytes, so about 52 such bitmaps fit before the least
		// recently used one is evicted.
		mCache = new BitmapLruCache(1024 * 1024 * 2);
		//存储需要加载的图片对应的ImageView
		mViewKeyRelationMap = new ConcurrentHashMap<ImageView, Long>(mMaxViewCount);
		//切换中加载结果时使用的mHandler
		mMainThreadHandler = new Handler(this);
		//加载线程
		mLoaderThread = new LoaderThread();
		// The thread is started here so that getLooper has a looper to return when the first
		// request builds the thread's handler.
		mLoaderThread.start();
	}

	public void setDefaultBitmap(Bitmap d) {
		mDefaultAlbumIcon = d;
	}

	/**
	 * entry point 
	 * @param view the view need to load a pic
	 * @param key  the image key
	 */
	public void loadImage(ImageView view, Long key) {
		if(D){
			Log.d(TAG, "+loadImage key = " + key);
		}
		Bitmap bitmap = mCache.get(key);
		if (bitmap != null) {
			if(D){
				Log.d(TAG, "@loadImage setImageBitmap use cached bitmap key = " + key);
			}
			view.setImageBitmap(bitmap);
			// Any result still queued for an earlier key of this view is dropped.
			mViewKeyRelationMap.remove(view);
		}else{
			view.setImageBitmap(mDefaultAlbumIcon);
			handleRequest(view, key);
		}
		if(D){
			Log.d(TAG, "-loadImage");
		}
	}
	
	/**
	 * 处理请求，若已经请求过指定的view，替换为新的key重新处理，思想：重复的无需同时处理，取最后一个
	 * @param view
	 * @param key
	 */
	private void handleRequest(ImageView view, Long key){
		if(D){
			Log.d(TAG, "+handleRequest key = " + key);
		}
		if (mViewKeyRelationMap.containsKey(view)) {
			if(D){
				Log.d(TAG, "@handleRequest request contains the view = " + view);
			}
			// A repeat request for the same key is ignored, and the pending request stays as it
			// is.
			if (!key.equals(mViewKeyRelationMap.get(view))) {
				if(D){
					Log.d(TAG, "@handleRequest the image set to view is change");
				}
				view.setImageBitmap(mDefaultAlbumIcon);
				mViewKeyRelationMap.put(view, key);
				// While paused, the key is only recorded in the map and is not pushed onto the
				// stack.
				if (!mPause) {
					mLoaderThread.requestLoading(key);
				}
			}
		} else {
			addRequest(view, key);
			if(D){
				Log.d(TAG, "-handleRequest key = " + key);
			}
		}
	}

	/**
	 * 添加一个加载请求到 mViewKeyRelationMap
	 * @param view
	 * @param key
	 * void
	 */
	private void addRequest(ImageView view, Long key){
		if(D){
			Log.d(TAG, "+addRequest");
		}
		mViewKeyRelationMap.put(view, key);
		if (!mPause) {
			mLoaderThread.requestLoading(key);
		}
		if(D){
			Log.d(TAG, "-addRequest mViewKeyRelationMap size = " +mViewKeyRelationMap.size());
		}
	}

	/**
	 * 暂停图片加载
	 * void
	 */
	public void pause() {
		mPause = true;
	}

	/**
	 * 继续图片加载
	 * void
	 */
	public void resume() {
		mPause = false;
		// A null key adds nothing, so a pass runs only if keys are still pending; that pass's
		// updateViews then requests again any mapped key that is not cached.
		mLoaderThread.requestLoading(null);
	}
	
	/**
	 * 结束处理请求
	 * void
	 */
	public void finish(){
		mLoaderThread.quit();
		// Evicted bitmaps are not recycled, as a view may still draw them; they are left to the
		// garbage collector.
		mCache.evictAll();
	}

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
		case MSG_FINISH_LOADING:
			ViewBitmapHolder holder = (ViewBitmapHolder)message.obj;
			// Only the view's latest key is applied; removing the view ends its request.
			if (mViewKeyRelationMap.remove(holder.iv, holder.key)) {
				holder.setBitmapToImageView();
			}
			break;

		default:
			break;
		}
		return true;
	}

	@SuppressLint("HandlerLeak")
	private class LoaderThread extends HandlerThread implements Handler.Callback{
		private static final String THREAD_NAME = "let's load";
		private Stack<Long> mPendingRequest;
		private Handler mLoaderThreadHandler;
		public LoaderThread(){
			this(THREAD_NAME);
			mPendingRequest = new Stack<Long>();
		}
		private LoaderThread(String name) {
			super(name);
		}

		public void removeRequest(Long key){
			mPendingRequest.removeElement(key);
		}

		public void requestLoading(Long key){
			if (mLoaderThreadHandler == null) {
				// The handler is created on first use; getLooper waits until the thread has
				// started its looper.
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
			if(key!=null && !mPendingRequest.contains(key)){
				// Duplicates are skipped, so a key sits on the stack at most once.
				mPendingRequest.push(key);
			}
			if(!mPendingRequest.isEmpty()){
				// Each call posts one message; a message that finds the stack already empty only
				// runs updateViews again.
				mLoaderThreadHandler.sendEmptyMessage(0);
			}
		}

		@Override
		public boolean handleMessage(Message msg) {
			while(!mPendingRequest.isEmpty()){
				// Because this is a stack, the most recently requested key loads first.
				Long key = mPendingRequest.pop();
				if(key != null){
					Bitmap bm = mLoader.load(key);
					if(bm == null){
						// A failed load is cached as the default icon, so that key is not loaded
						// again while it stays in the cache.
						bm = mDefaultAlbumIcon;
					}
					mCache.put(key,bm);
				}
			}
			updateViews();
			return true;
		}
		
		private void updateViews(){
			if(D){
				Log.d(TAG, "+updateViews mViewKeyRelationMap size = " + mViewKeyRelationMap.size());
			}
			Set<ImageView> set = mViewKeyRelationMap.keySet();
			// ConcurrentHashMap iteration tolerates removals made by the main thread.
			for (Iterator<ImageView> iterator = set.iterator();iterator.hasNext();) {
				ImageView view = iterator.next();
				Long key = mViewKeyRelationMap.get(view);
				if(D){
					Log.d(TAG, "@updateViews key = " + key);
				}
				// The main thread may remove the view between the keySet walk and this get.
				if (key == null) {
					continue;
				}
				Bitmap bm = mCache.get(key);
				if(bm == null){
					if(!mPause){
						// A mapped key that is no longer in the cache, or was never added, is
						// queued again.
						mLoaderThread.requestLoading(key);
					}
				}else{
					if(D){
						Log.d(TAG, "@updateViews bm = " + bm);
					}
					// The main thread removes the view when it applies this key; a later
					// loadImage for it starts fresh.
					setResult(view, key, bm);
				}
			}
			if(D){
				Log.d(TAG, "-updateViews");
			}
		}
		/**
		 * mMainThreadHandler sendMessage
		 * @param view
		 * @param key
		 * @param bitmap
		 * void
		 */
		public void setResult(ImageView view, Long key, Bitmap bitmap){
			Message msg = mMainThreadHandler.obtainMessage(MSG_FINISH_LOADING);
			// The key travels with the bitmap so that handleMessage can check it against the
			// view's current key.
			ViewBitmapHolder holder = new ViewBitmapHolder(view, bitmap);
			holder.key = key;
			msg.obj = holder;
			mMainThreadHandler.sendMessage(msg);
		}
		
	}
	
	private class ViewBitmapHolder{
		ImageView iv;
		Bitmap bitmap;
		Long key;
		public ViewBitmapHolder(ImageView iv,Bitmap bitmap){
			this.bitmap = bitmap;
			this.iv = iv;
		}
		public void setBitmapToImageView(){
			iv.setImageBitmap(bitmap);
		}
	}
}
