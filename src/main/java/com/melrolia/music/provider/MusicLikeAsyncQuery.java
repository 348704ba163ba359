/*
 * Looks up a like flag for each song key on a background thread and then sets the favorite icon of
 * the ImageView that asked for it. handleRequest records which view wants which key and pushes the
 * key onto the query thread's stack. That thread queries every pending key through
 * MusicLikeListUtil.checkSongLikeStatus and stores the answers in a shared cache. It then walks
 * the waiting views and posts one message per cached view to the main-thread handler, which sets
 * the drawable. pause only stops uncached keys from being queued again during that walk, resume
 * restarts draining, and finish quits the thread and clears both maps.
 */
package com.melrolia.music.provider;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import com.melrolia.music.R;
import com.melrolia.music.utls.MusicLog;

import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public class MusicLikeAsyncQuery implements Handler.Callback {
    
    private static final String TAG = "Music@MusicLikeAsyncQuery";
    private static final int MSG_FINISH_QUREY = 0x1;
    /**
     * Views still waiting for a result, keyed by view, so a reused view waits only for the last
     * key it was given; an entry is removed once its result is posted.
     */
    private ConcurrentHashMap<ImageView, String> mViewKeyMap;
    /**
     * Like flag per key exactly as checkSongLikeStatus returned it: 1, 0 or -1, where -1 also
     * covers a key with no row.
     */
    private ConcurrentHashMap<String, Integer> mCacheMap;
    private Handler mMainThreadHandler;
    private QueryThread mQueryThread;
    private Context mContext;
    private int mMaxViewCount = 60;
    private boolean mPause;

    public MusicLikeAsyncQuery(Context context) {
        mContext = context;
        mViewKeyMap = new ConcurrentHashMap<ImageView, String>(mMaxViewCount);
        mCacheMap = new ConcurrentHashMap<String, Integer>(mMaxViewCount);
        // Handler(this) binds to the looper of the constructing thread, and setImageView runs
        // there, so the object must be created on the UI thread.
        mMainThreadHandler = new Handler(this);
        mQueryThread = new QueryThread();
        // The thread must be started before requestLoading runs, because requestLoading builds its
        // handler from getLooper.
        mQueryThread.start();
    }
    
    /**
     * Toggles a cached flag so the next paint shows the new state without a query: 1 becomes 0,
     * and both 0 and -1 become 1. An uncached key is left alone, and iv is not used.
     */
    public void updataLike(ImageView iv, String key) {
        Integer like = mCacheMap.get(key);
        if (like != null) {
            mCacheMap.put(key, like == 1 ? 0 : 1);
        }
    }
    
    public Integer getLikeCache(ImageView iv, String key) {
        return mCacheMap.get(key);
    }

    /**
     * A second request for the same view replaces its key, so only the newest key is ever painted
     * into it.
     */
    public void handleRequest(ImageView iv, String key) {
        mViewKeyMap.put(iv, key);
        mQueryThread.requestLoading(key);
    }
    
    public void pause() {
        mPause = true;
    }
    
    public void resume() {
        mPause = false;
        // Passing null queues nothing new but still sends a drain message if keys are waiting, so
        // keys pushed while paused get processed.
        mQueryThread.requestLoading(null);
    }
    
    public void finish() {
        // Pending messages are discarded, so views still in the map are never painted.
        mQueryThread.quit();
        mCacheMap.clear();
        mViewKeyMap.clear();
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        // Only MSG_FINISH_QUREY results from setResult arrive here, on the main thread.
        if (msg.what == MSG_FINISH_QUREY) {
            ViewHolder vh = (ViewHolder) msg.obj;
            vh.setImageView();
        }
        
        return true;
    }

    private class QueryThread extends HandlerThread implements Handler.Callback {
        private static final String THREAD_NAME = "let's query";
        private Handler mQueryThreadHandler;
        /**
         * Last in, first out, so the most recent request is queried first; the contains check in
         * requestLoading keeps each key on the stack at most once.
         */
        private Stack<String> mQureyRequestStack;
        
        public QueryThread() {
            this(THREAD_NAME);
            mQureyRequestStack = new Stack<String>();
        }
        
        private QueryThread(String name) {
            super(name);
        }

        public void removeRequest(String key) {
            mQureyRequestStack.removeElement(key);
        }

        public void requestLoading(String key) {
            // The handler is created lazily on the first request, on whatever thread calls it, and
            // targets this thread's looper.
            if (mQueryThreadHandler == null) {
                mQueryThreadHandler = new Handler(getLooper(), this);
            }

            if (key != null && !mQureyRequestStack.contains(key)) {
                mQureyRequestStack.push(key);
            }

            if (!mQureyRequestStack.isEmpty()) {
                // Several requests can send several messages, but the first message drains the
                // whole stack, so later ones find it empty and only rerun updateViews.
                mQueryThreadHandler.sendEmptyMessage(0);
            }
        }
        
        @Override
        public boolean handleMessage(Message msg) {
            // Runs on the query thread, so the database reads happen off the UI thread.
            while (!mQureyRequestStack.isEmpty()) {
                String key = mQureyRequestStack.pop();
                if (key != null) {
                    // For example, a path with no row in the like table comes back as -1 and is
                    // cached as -1, so its view later gets the same drawable as a 0.
                    int like = MusicLikeListUtil.checkSongLikeStatus(mContext, key);
                    mCacheMap.put(key, like);
                }
            }
            updateViews();
            return true;
        }

        private void updateViews() {
            // ConcurrentHashMap iteration tolerates the remove below inside the loop.
            for (ImageView view : mViewKeyMap.keySet()) {
                String key = mViewKeyMap.get(view);
                if (key == null) {
                    break;
                }
                Integer like = mCacheMap.get(key);
                if (like == null) {
                    // An uncached key is pushed again unless paused, which sends another message,
                    // so the walk repeats after that key is queried.
                    if (!mPause) {
                        mQueryThread.requestLoading(key);
                    }
                    continue;
                }
                setResult(view, like, key);
                // The view is removed only after its result is posted, so each request paints a
                // view once.
                mViewKeyMap.remove(view);
            }
        }
        
        public void setResult(ImageView iv, Integer like, String key) {
            Message msg = mMainThreadHandler.obtainMessage(MSG_FINISH_QUREY);
            // ViewHolder carries the view, flag and key across to the main thread in one message.
            msg.obj = new ViewHolder(iv, like, key);
            mMainThreadHandler.sendMessage(msg);
        }
    }
    
    private class ViewHolder {
        int like;
        ImageView iv;
        String key;

        public ViewHolder(ImageView iv, int like, String key) {
            this.like = like;
            this.iv = iv;
            this.key = key;
        }

        public void setImageView() {
            MusicLog.e(TAG, "setImageView like=" + like + "; key=" + key);
            // Only 1 selects favorite_normal; 0 and -1 both select favorite_hl.
            if (like == 1){
                iv.setImageResource(R.drawable.ic_music_song_favorite_normal);
            } else {
                iv.setImageResource(R.drawable.ic_music_song_favorite_hl);
            }
        }
        
    }
      
}
