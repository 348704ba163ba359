/*
 * Shows the lyrics of the playing song in a floating TextView window that sits above other apps
 * and can be dragged up and down. A Timer task runs every 100 ms on its own thread. It reads the
 * playback position from the service, picks the current pair of sentences from a copied lyric
 * list, stores them with that time, and posts a redraw, so onDraw can paint two lines with a
 * karaoke-style fill. initView adds the window. getLyricList sets hasLrc, which starts or stops
 * the task, and setVisible decides whether it may run at all. Vertical drags move the window
 * within the screen height, and taps are passed to the listener.
 */
package com.melrolia.music.lyric;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.melrolia.music.MediaPlaybackService;
import com.melrolia.music.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DeskLrcView extends TextView {

    private static final String TAG = "DeskLrcView";
    private Paint mPaint;
    private TimerTask mTask;
    private ArrayList<LyricSentence> mFihLyricSentenceList;
    private LyricSentence mFihLyricSentenceForFront;
    private LyricSentence mFihLyricSentenceForLater;
    private MediaPlaybackService mService;
    private LyricLoader mLoadSongLyric;
    private boolean mIsPlaying;
    /**
     * Layout params of the overlay window; y is the vertical offset from the top that dragging and
     * rotation change.
     */
    public WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
    private WindowManager mWindowManager;
    /**
     * Playback position last read by the timer thread, and used by onDraw to compute how far each
     * line is filled.
     */
    private long mNowTime;
    private boolean mHasLrc;
    /**
     * Half of (padding top + base text size + padding bottom), using integer division, for example
     * (10 + 40 + 10) / 2 = 30. It serves both as the lyric text size and as the gap between the
     * two lines.
     */
    private int mLrcTextSize;
    private boolean mIsVisiable = true;
    private boolean mMovable = true;
    private Timer mTimer = null;

    /**
     * Subtracted from each sentence's duration so the fill reaches the end a little early: with
     * begin 0 and end 1100, the fraction is already 1.0 at time 1000.
     */
    private final long TIME_FIX = 100;
    interface MyOnDeskLrcEventListener{
        void onConfigurationChanged();
        void onClick();
    }
    private MyOnDeskLrcEventListener mListener;

    public DeskLrcView(Context context) {
        super(context);
        mWindowManager = (WindowManager) getContext().getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        // The context must be the MediaPlaybackService itself; any other context makes this cast
        // throw.
        mService = (MediaPlaybackService) context;
        setOnTouchListener(mOnTouchListener);
        setOnClickListener(mOnClickListener);
        int noLyricSize = getResources().getDimensionPixelSize(R.dimen.desklrc_text_size);
        setTextSize(0, noLyricSize);
        mLrcTextSize = (int) (getPaddingTop() + noLyricSize + getPaddingBottom())/2;
        Log.d(TAG,"@DeskLrcView noLyricSize = "+noLyricSize+" ,paddingTop = "+getPaddingTop()
                +" ,paddingBottom = "+getPaddingBottom());
        // The alpha byte of this colour is zero, so the background is fully transparent.
        setBackgroundColor(0xFFFF);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        mLoadSongLyric = LyricLoader.getInstance(getContext().getApplicationContext());
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    private float mLastY;
    private int mStatusBarHeight;
    private int mDecorViewHeight;
    private int mHeight;
    private int mWidth2;

    /**
     * Works out the usable height for the current orientation, from the screen's long and short
     * sides minus the status bar height; a dimen id of 0 means no status bar.
     */
    public DeskLrcView(Context context, int statusBarHeightDimenId) {
        this(context);
        mStatusBarHeight = statusBarHeightDimenId == 0 ? 0
                : context.getResources().getDimensionPixelSize(statusBarHeightDimenId);
        // The long and short sides are taken with max/min, so both values stay the same whatever
        // orientation the device has at construction.
        mHeight = Math.max(getResources().getDisplayMetrics().heightPixels,
                getResources().getDisplayMetrics().widthPixels);
        mWidth2 = Math.min(getResources().getDisplayMetrics().heightPixels,
                getResources().getDisplayMetrics().widthPixels);
        Log.d(TAG,"@DeskLrcView statusBarHeight = "+mStatusBarHeight);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mDecorViewHeight = mHeight - mStatusBarHeight;
        } else {
            mDecorViewHeight = mWidth2 - mStatusBarHeight;
        }
        Log.d(TAG,"@DeskLrcView mDecorViewHeight = "+mDecorViewHeight);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG,"@onConfigurationChanged newConfig = "+newConfig);
        // Keeps the window at the same relative height across a rotation: y 500 of 1000 gives 0.5,
        // so in a 600-high landscape area y becomes 300. Landscape also clamps y so the view does
        // not go off the bottom.
        float heightPercent = (float)mParams.y/mDecorViewHeight;
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            mDecorViewHeight = mHeight - mStatusBarHeight;
            mParams.y = Math.round(mDecorViewHeight*heightPercent);
        }else{
            mDecorViewHeight = mWidth2 - mStatusBarHeight;
            int height = Math.round(mDecorViewHeight*heightPercent);
            mParams.y = height > mDecorViewHeight - getHeight() ? mDecorViewHeight - getHeight():height;
        }
        // The window update and the listener callback are posted to the UI queue, so they run
        // after the configuration change has been handled.
        post(new Runnable() {
            
            @Override
            public void run() {
                mWindowManager.updateViewLayout(DeskLrcView.this, mParams);
                if(mListener != null){
                    mListener.onConfigurationChanged();
                }
            }
        });
        Log.d(TAG,"@DeskLrcView mDecorViewHeight = "+mDecorViewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(isVisiable()){
            if (hasLrc()) {
                mPaint.setTypeface(Typeface.DEFAULT_BOLD);
                mPaint.setTextSize(mLrcTextSize);
                // Baseline of the first line is the text size plus padding top; the second line is
                // drawn one text size lower.
                drawKalaok(canvas, mFihLyricSentenceForFront, mFihLyricSentenceForLater, 0,
                        mLrcTextSize + getPaddingTop(), mNowTime);
            } else {
                // Only the no-lyric path draws the TextView's own text; the lyric path paints
                // straight onto the canvas and skips super.onDraw.
                setText(R.string.lyric_not_found);
                super.onDraw(canvas);
            }
        }
    }

    /**
     * Every touch goes to the gesture detector; because onDown returns true, taps are handled
     * through onSingleTapUp.
     */
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mDetector.onTouchEvent(event);
        }
    };

    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.d(TAG, "mOnClickListener->onClick");
            if(mListener != null){
                mListener.onClick();
            }
        }
    };

    /**
     * Field initializers run after super(context), so getContext() is already available here.
     */
    GestureDetector mDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    if(mListener != null){
                        mListener.onClick();
                    }
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                        float distanceY) {
                    if (isMovable()) {
                        // Moves by the change in raw screen Y since the last event, and ignores
                        // the detector's distanceY.
                        updatePosition(e2.getRawY() - mLastY);
                        mLastY = e2.getRawY();
                    }
                    return true;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    if (isMovable()) {
                        mLastY = e.getRawY();
                    }
                    return true;
                }
            });

    /**
     * Keeps y within [0, usable height − view height]. For example, with height 1000, view 100, y
     * 880 and an offset of +50, tempY is 930, which is clamped to 900. Already sitting at an edge
     * and moving outward returns early, with no window update.
     */
    private void updatePosition(float offsetY) {
        if ((mParams.y == 0 && offsetY < 0) || (mParams.y == mDecorViewHeight - getHeight() && offsetY > 0)) {
            return;
        }
        int tempY = mParams.y + Math.round(offsetY);
        mParams.y = tempY >= 0 ? tempY : 0;
        if (tempY >= 0 && tempY <= mDecorViewHeight - getHeight()) {
            mParams.y = tempY;
        } else if (tempY < 0) { // restrict view in screen
            mParams.y = 0;
        } else if (tempY > mDecorViewHeight - getHeight()) {
            mParams.y = mDecorViewHeight - getHeight();
        }
        mWindowManager.updateViewLayout(this, mParams);
    }
    
    /**
     * Compares the attached window's y offset with half the usable height.
     */
    public boolean isInLowHalfScreen(){
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        return params.y > mDecorViewHeight/2;
    }

    /**
     * Paints the front line at y and the later line one text size below it. Each line gets a
     * gradient with two equal stops at its progress fraction, which makes a hard split: the first
     * colour before the fraction and the second after it. CLAMP keeps the edge colours when the
     * fraction is below 0 or above 1.
     */
    private void drawKalaok(Canvas canvas, LyricSentence front, LyricSentence later, int x, int y, long time) {
        // set color
        if (x == 0) {
            x = 1;
        }
        if (front != null) {
            float precentforFront = (time - front.getBeginTime()) * 1.0f
                    / (front.getEndTime() - front.getBeginTime()-TIME_FIX);
            float frontSentenceWidth = mPaint.measureText(front.getContent());
            // 3/4的距离开始变化
            float tempFrontX = x;
            // A line wider than the view scrolls once its filled part reaches 3/4 of the width, so
            // the fill edge stays at 3/4. With width 400, a sentence 800 wide and fraction 0.5:
            // 400 ≥ 300 and the remaining 400 ≥ 100, so x = 300 − 400 = −100. Near the end, the
            // line's right end is aligned with the view's right edge.
            if (frontSentenceWidth > getWidth()
                    && precentforFront * frontSentenceWidth >= getWidth() * 3 / 4) {
                if ((1 - precentforFront) * frontSentenceWidth >= getWidth() / 4) {
                    tempFrontX = getWidth() * 3 / 4 - precentforFront * frontSentenceWidth;
                } else {
                    tempFrontX = getWidth() - frontSentenceWidth;
                }
            }
            mPaint.setShader(new LinearGradient(tempFrontX, y, tempFrontX + frontSentenceWidth, y,
                    new int[] {
                            0xFFFFFF00, 0xFF00FFFF
                    }, new float[] {
                            precentforFront, precentforFront
                    }, Shader.TileMode.CLAMP));
            canvas.drawText(front.getContent(), tempFrontX, y, mPaint);
            if (later != null) {
                // 是否要滚动
                float precentforLater = (time - later.getBeginTime()) * 1.0f
                        / (later.getEndTime() - later.getBeginTime()-TIME_FIX);
                float laterSentenceWidth = mPaint.measureText(later.getContent());
                // By default the later line is right-aligned. A wide line that has not started
                // scrolling starts at x instead, and in its last quarter it keeps the
                // right-aligned default.
                float tempLaterX = getWidth() - laterSentenceWidth;
                if (laterSentenceWidth > getWidth()
                        && precentforLater * laterSentenceWidth >= getWidth() * 3 / 4) {
                    if ((1 - precentforLater) * laterSentenceWidth >= getWidth() / 4) {
                        tempLaterX = getWidth() * 3 / 4 - precentforLater * laterSentenceWidth;
                    }
                } else {
                    if (laterSentenceWidth > getWidth()) {
                        tempLaterX = x;
                    }
                }

                mPaint.setShader(new LinearGradient(tempLaterX, y, tempLaterX + laterSentenceWidth,
                        y, new int[] {
                                0xFFFFFF00, 0xFF00FFFF
                        }, new float[] {
                                precentforLater, precentforLater
                        }, Shader.TileMode.CLAMP));
                canvas.drawText(later.getContent(), tempLaterX, mLrcTextSize + y, mPaint);
                mPaint.setShader(null);
            }
        }
    }

    /**
     * Copies the loader's list, so the timer iterates over its own snapshot. If the loader has no
     * list, the previous copy is kept. An empty or missing list turns lyrics off, which pauses the
     * timer.
     */
    public void getLyricList() {
        Log.i(TAG, "+getLyricList");
        if (mLoadSongLyric != null && mLoadSongLyric.getLyricList() != null) {
            mFihLyricSentenceList = new ArrayList<LyricSentence>(mLoadSongLyric.getLyricList());
        }
        if (mFihLyricSentenceList == null || mFihLyricSentenceList.size() == 0) {
            setHasLrc(false);
        } else {
            setHasLrc(true);
        }
    }

    /**
     * Needs three things: not already playing, visible, and lyrics present. The Timer is created
     * once and reused; only the task is replaced, starting at once and repeating every 100 ms.
     */
    public void play() {
        if (!mIsPlaying && isVisiable() && hasLrc()) {
            Log.i(TAG, "@play start isVisiable = "+mIsVisiable);
            if (mTimer == null) {
                mTimer = new Timer();
            }
            if (mTask == null) {
                mTask = new UpdateLrcViewTask();
                mTimer.schedule(mTask, 0, 100);
            }
            mIsPlaying = true;
        }
    }

    /**
     * Cancels only the task, so play() can schedule a new one on the same Timer.
     */
    public void pause() {
        if (mIsPlaying) {
            if (mTask != null) {
                mTask.cancel();
                mTask = null;
            }
            mIsPlaying = false;
        }
    }

    /**
     * Runs on the Timer thread, which is why it redraws through postInvalidate.
     */
    private class UpdateLrcViewTask extends TimerTask {
        @Override
        public void run() {
            // Reads the field once, so swapping the list during the loop does not affect this
            // pass.
            ArrayList<LyricSentence> list = mFihLyricSentenceList;
            if(list == null || !isVisiable()){
                return;
            }
            long time = getCurrentTime(); 
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isInTime(time)) {
                    // Even indices go to the top line and odd ones to the bottom, so the two lines
                    // alternate: when 2 is current, 3 shows below; when 3 is current, 4 replaces
                    // the top line. If no sentence matches the time, the previous pair stays.
                    if (i % 2 == 0) {
                        mFihLyricSentenceForFront = list.get(i);
                        if (i + 1 < list.size()) {
                            mFihLyricSentenceForLater = list.get(i + 1);
                        }
                    } else {
                        mFihLyricSentenceForLater = list.get(i);
                        if (i + 1 < list.size()) {
                            mFihLyricSentenceForFront = list.get(i + 1);
                        }
                    }
                    break;
                }
            }
            mNowTime = time;
            postInvalidate();
        }
    }

    public long getCurrentTime() {
        // Returns 0 when there is no service.
        return mService != null ? mService.position() : 0;
    }

    public void setPlayService(MediaPlaybackService service) {
        mService = service;
    }

    public void setVisible(boolean isVisiable) {
        if (isVisiable) {
            // Shows the view only in desk-lyric mode, while the music app is not in the foreground
            // and the service is playing. Otherwise the flag is cleared without changing
            // visibility, so play() will not start the timer.
            if(DeskLrcController.isDeskLrcMode(mService) && !MediaPlaybackService.isMusicForeground() && mService.isPlaying()){
                setVisibility(View.VISIBLE);
                mIsVisiable = true;
            }else{
                mIsVisiable = false;
            }
            Log.d(TAG,"@setVisiable visiable hasLrc = "+mHasLrc);
            if (hasLrc()) {
                play();
            } else {
                invalidate();
            }
        } else {
            setVisibility(View.GONE);
            pause();
            mIsVisiable = false;
        }
    }

    public boolean isVisiable() {
        return mIsVisiable;
    }

    /**
     * Setting this starts or stops the update task as a side effect.
     */
    public void setHasLrc(boolean hasLrc) {
        Log.d(TAG, "+setHasLrc hasLrc = " + hasLrc);
        mHasLrc = hasLrc;
        if (mHasLrc) {
            play();
        } else {
            pause();
        }
    }

    public boolean hasLrc() {
        return mHasLrc;
    }

    public WindowManager.LayoutParams getParams() {
        return mParams;
    }

    /**
     * Sets up an overlay window that never takes focus, lets touches outside it pass to other
     * windows, is full width and as tall as its content, and is placed from the top-left. It
     * starts hidden. This must run before updatePosition or onConfigurationChanged, because both
     * update the layout of an attached view.
     */
    public void initView() {
        WindowManager.LayoutParams params = getParams();
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        params.format = PixelFormat.RGBA_8888;

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        params.y = 0;
        setVisible(false);
        mWindowManager.addView(this, params);
    }
    
    public void setListener(MyOnDeskLrcEventListener listener){
        mListener = listener;
    }
    
    public MyOnDeskLrcEventListener getListener(){
        return mListener;
    }
    
    /**
     * When false, drags are ignored but taps still reach the listener.
     */
    public void setMovable(boolean movable){
        mMovable = movable;
    }
    
    public boolean isMovable(){
        return mMovable;
    }
}
