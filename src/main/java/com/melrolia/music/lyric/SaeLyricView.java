/*
 * Draws time-synced lyrics as a vertical column whose current sentence sits on a middle band, and
 * lets a vertical drag preview and seek to another time. setFlagHasLyric(true) posts a load that
 * waits for a non-zero width; getLyricList then sizes the rows, splits over-wide sentences and
 * starts a 200 ms Timer whose ticks post setTime and invalidate onto mHandler. onDraw goes through
 * drawLyric to drawVertical. drawVertical places rows from mTime, or during a drag from mLastY,
 * mLastIndex and mScrolledY, and stores the time under the middle band in mCurPos. On ACTION_UP, a
 * drag that began in the middle third seeks the service to mCurPos; any other drag is animated
 * back through setScrolledY after two seconds.
 */
package com.melrolia.music.lyric;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.melrolia.music.MusicUtils;
import com.melrolia.music.R;
import com.melrolia.music.utls.MusicLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SaeLyricView extends LyricView implements ValueAnimator.AnimatorUpdateListener
{
    private static final String TAG = "Music@SaeLyricView";

    /**
     * Time under the middle band found by the last drawVertical during a drag, or 0 when no row
     * was there; seek() sends it to the service.
     */
    private long mCurPos;
    /**
     * mLastIndex and mLastY hold the index and baseline of the current sentence from the last
     * non-drag frame; rows drawn during a drag are positioned relative to them.
     */
    private int mLastIndex;
    private int mLastY;
    /**
     * The band [mMiddleTopBorder, mMiddleBottomBorder) is one row pitch tall; the row whose
     * baseline lies in it is the one checkMiddle picks for the seek time.
     */
    private float mMiddleBottomBorder;
    private int mMiddleLineY;
    private float mMiddleTopBorder;
    private boolean mScrollMode;
    /**
     * Accumulated drag distance in pixels, positive when rows move up; it is subtracted from row
     * positions and animated back to 0 by startToReturnMiddle.
     */
    private float mScrolledY;
    private int mSentenceContentHight;
    /**
     * Row pitch is the content height plus the gap, and getLyricList sets the gap equal to the
     * content height, so each sentence takes twice its text height.
     */
    private int mSentenceHight;
    private int mSentenceVerticalSpace;
    /**
     * ARGB colors for earlier, current and later sentences.
     */
    private int mPreColor = -10197916;
    private int mNowLyricColor = -13651987;
    private int mPostColor = -10197916;
    /**
     * Horizontal padding in pixels on each side; sentences wider than getWidth() minus twice this
     * are split into several lines.
     */
    private int mSidePadding = 84;

    public SaeLyricView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private boolean mIsSeeking;

    /**
     * Marks the drag as a seek only if it started strictly inside the middle third, e.g. x between
     * 300 and 600 on a 900 px view; the flag is cleared by getLyricList, ACTION_UP and
     * ACTION_CANCEL, not here.
     */
    private void setSeeking(MotionEvent e)
    {
        float width = getWidth();
        float x = e.getX();
        if (x > width / 3 && x < 2 * width / 3)
        {
            mIsSeeking = true;
        }
    }

    /**
     * Playback time in ms as last set through setTime, already clamped by rejustTimeToRange.
     */
    private long mTime = 0;

    @Override
    public void initPaintAttr()
    {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mPaint.setStrokeWidth(1);// 画笔宽度
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.lyric_text_size));
    }

    private boolean mKalaokMode = false;
    private boolean mShowMessageLog = false;
    private int mNowIndex = 0;
    private boolean isLrcMode = true;

    /**
     * Reads getWidth() and getHeight(), so it must run after layout, which mGetLyricList waits
     * for. It resets drag and seek state, reloads sentences, derives row metrics from the first
     * sentence's height, and then either starts the playback timer in LRC mode or requests a
     * single redraw.
     */
    private void getLyricList(boolean isLyc)
    {
        isLrcMode = isLyc; // 保存下状态
        mShowMessageLog = false;
        mScrollMode = false;
        mIsSeeking = false;
        getLyricSentencesList();

        if (mLyricSentencesList != null && mLyricSentencesList.size() != 0)
        {
            mSentenceContentHight = mLyricSentencesList.get(0).getContentHeight(mPaint);// 求一个Item的高

            mSentenceVerticalSpace = mSentenceContentHight;// 求句间空
            mSentenceHight = mSentenceContentHight + mSentenceVerticalSpace;

            reParseForLongContent();

            // Example: content height 40 gives gap 40 and pitch 80; on an 800 px tall view the
            // middle line is 400 and the band is [380, 460).
            mMiddleLineY = getHeight() / 2;

            mMiddleTopBorder = mMiddleLineY - mSentenceVerticalSpace / 2.0f;
            mMiddleBottomBorder = mMiddleLineY + mSentenceVerticalSpace / 2.0f + mSentenceContentHight;

            if (isLrcMode)
            {
                Log.v("Music@SaeLyricView", "set Lyric success");
                // The previous timer is cancelled first so repeated loads never leave two timers
                // posting updates.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                mTimer = new Timer();
                mTimer.schedule(new TimerTask()
                {

                    @Override
                    public void run()
                    {
                        // Ticks are skipped while the view is hidden or before a load succeeded,
                        // but the timer keeps running.
                        if(mIsVisiable && isLoadSucces){
                            final long time = getCurrentTime() - getOffset();
                            // This runs on the Timer thread, so setTime() and invalidate() are
                            // posted to the handler's thread.
                            mHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    setTime(time);
                                    invalidate();
                                }
                            });
                        }
                    }
                },0,200);
            } else
            {
                // Text mode draws no timed position, so it needs no timer; one refresh message
                // triggers a redraw.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                mHandler.sendEmptyMessage(MSG_REFRESH);
            }
        }

    }

    // Splits sentences wider than the view into several lines, sharing the time span by character count
    private void reParseForLongContent()
    {
        // End times are normalised first so the split below shares out each sentence's real span.
        if (mLyricSentencesList != null)
        {
            resetEndTimeToSentences();
            resetLastSentenceEndTime();
            // Iterates a snapshot because the live list is edited inside the loop; indexOf on the
            // live list therefore reflects earlier splits.
            List<LyricSentence> copyOfThings = new ArrayList<>(mLyricSentencesList);
            int lrcWidth = getWidth() - mSidePadding * 2;
            for (LyricSentence sentence : copyOfThings)
            {
                MusicLog.d("Music@SaeLyricView", "@ reParseForLongContent sentence :" + sentence);
                if (sentence.getContentWidth(mPaint) > lrcWidth)
                {
                    int index;
                    try
                    {
                        index = mLyricSentencesList.indexOf(sentence);
                        mLyricSentencesList.remove(index);
                    } catch (ArrayIndexOutOfBoundsException e)
                    {
                        Log.v("Music@SaeLyricView", "" + e.getMessage());
                        continue;
                    } catch (NullPointerException e)
                    {
                        Log.v("Music@SaeLyricView", "" + e.getMessage());
                        continue;
                    }
                    String content = sentence.getContent();
                    int length = content.length();
                    long startTime = sentence.getBeginTime();
                    long endTime = sentence.getEndTime();
                    long total = endTime - startTime;
                    long nowStartTime = startTime;
                    // StaticLayout breaks the text at the same width and with the same paint used
                    // for drawing, so each resulting line fits.
                    StaticLayout myStaticLayout = new StaticLayout(content.subSequence(0, content.length()),
                            new TextPaint(mPaint), lrcWidth, Layout.Alignment.ALIGN_CENTER, 0.0f, 0.0f, false);
                    int count = myStaticLayout.getLineCount();
                    for (int i = 0; i < count; i++)
                    {
                        int start = myStaticLayout.getLineStart(i);
                        int end = myStaticLayout.getLineEnd(i);
                        // Each line gets a share of the span proportional to its character count,
                        // and the last line takes the exact end to absorb integer rounding. E.g.
                        // 30 characters from 10000 to 16000 ms, broken 18/12, become 10000–13600
                        // and 13600–16000.
                        long nowEndTime = nowStartTime + (end - start) * total / length;
                        if (i == count - 1)
                        {
                            nowEndTime = endTime;
                        }
                        LyricSentence nowSentence = new LyricSentence(content.substring(start, end), nowStartTime,
                                nowEndTime);
                        if (mLyricSentencesList != null)
                        {
                            try
                            {
                                // Inserting at index + i keeps the pieces in order where the
                                // original sentence stood.
                                mLyricSentencesList.add(index + i, nowSentence);
                            } catch (IndexOutOfBoundsException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        nowStartTime = nowEndTime;
                    }
                }
            }
            copyOfThings.clear();
        }
    }

    /**
     * Sets the last sentence's end to the service duration, but never earlier than its own begin
     * time; any failure, including a remote one, is only logged.
     */
    private void resetLastSentenceEndTime()
    {
        if (mLyricSentencesList.size() > 0 && mService != null)
        {
            try
            {
                long duration = mService.duration();
                LyricSentence sentence = mLyricSentencesList.get(mLyricSentencesList.size() - 1);
                long beginTime = sentence.getBeginTime();
                if (duration <= beginTime)
                {
                    duration = beginTime;
                }
                sentence.setEndTime(duration);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends each sentence 1 ms before the next one begins; the last sentence keeps its end time
     * here.
     */
    private void resetEndTimeToSentences()
    {
        for (int i = 0; i < mLyricSentencesList.size(); i++)
        {
            LyricSentence next = null;
            if (i + 1 < mLyricSentencesList.size())
            {
                next = mLyricSentencesList.get(i + 1);
            }
            LyricSentence now = mLyricSentencesList.get(i);
            if (next != null)
            {
                now.setEndTime(next.getBeginTime() - 1);
            }
        }
    }

    private static final int MSG_REFRESH = 1;
    private static final int MSG_RETURN_MIDDLE = 2;
    /**
     * Only onScroll and onDown act; the other callbacks do nothing.
     */
    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener()
    {

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            boolean retVal = false;
            // A drag cancels any running return animation and pending return message so they don't
            // fight the finger.
            if (isScrollable() && isLoadSucces)
            {
                mScrollMode = true;
                if (mAnim != null)
                {
                    mAnim.cancel();

                }
                mHandler.removeMessages(MSG_RETURN_MIDDLE);
                setSeeking(e1);
                // distanceY is the previous y minus the current y, so dragging up grows mScrolledY
                // and moves the rows up.
                mScrolledY += distanceY;
                invalidate();
                retVal =  true;
            }
            return retVal;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            return false;
        }

        // Returning true makes the detector report DOWN as handled, so the view receives the rest
        // of the gesture.
        @Override
        public boolean onDown(MotionEvent e)
        {
            return true;
        }
    };
    /**
     * Built without a Looper argument, so it runs on the looper of the thread that creates the
     * view; the timer and touch code use it to get work onto that thread.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MSG_REFRESH)
            {
                invalidate();
            } else if (msg.what == MSG_RETURN_MIDDLE)
            {
                startToReturnMiddle();
            }
        }

    };
    private boolean mHasLyric = false;
    /**
     * Retries every 30 ms until the view has a width, because row metrics and line splitting
     * depend on it.
     */
    private Runnable mGetLyricList = new Runnable()
    {
        @Override
        public void run()
        {
            if (getWidth() > 0)
            {
                getLyricList(true);
            } else
            {
                postDelayed(mGetLyricList, 30);
            }
        }
    };
    private GestureDetector mGestureDetector = new GestureDetector(getContext(), mGestureListener, null, true);

    /**
     * Hidden views draw nothing; before a successful load the parent's drawing is used.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        if (mIsVisiable)
        {
            if (!isLoadSucces)
            {
                super.onDraw(canvas);
            } else
            {
                drawLyric(canvas);
            }
        }
    }

    /**
     * Measures tight glyph bounds, which can be narrower than the advance width that getRowX
     * centers with.
     */
    public int getContentWidth(Paint p, String content)
    {
        Rect myRect = new Rect();// 做矩形
        p.getTextBounds(content, 0, content.length(), myRect);// 做矩形
        return myRect.right - myRect.left;
    }

    /**
     * In karaoke mode the current line is shaded from the current color at x to white at x plus
     * the width from getHIncrease, and CLAMP keeps it white beyond that. The shader is cleared
     * afterwards so later rows use plain colors.
     */
    private void drawKalaok(Canvas canvas, LyricSentence now, int x, int y, long t)
    {
        if (mKalaokMode)
        {
            float p = (t - now.getBeginTime()) * 1f / (now.getEndTime() - now.getBeginTime());

            float threld = 0.98f;
            if (p > threld)
            {
            }
            if (x == 0)
            {
                x = 1; // when x ==0 or y==0 will not draw color
            }

            int nowWidth = now.getHIncrease(mPaint, t);
            mPaint.setShader(new LinearGradient(x, y, x + nowWidth, y, mNowLyricColor, 0xFFFFFFFF, Shader.TileMode.CLAMP));
        } else
        {
            mPaint.setColor(mNowLyricColor);
        }
        canvas.drawText(now.getContent(), x, y, mPaint);
        mPaint.setShader(null);
    }

    /**
     * Draws earlier rows upward and later rows downward from the current sentence, one pitch
     * apart. The time is taken from whichever row's baseline falls in the middle band.
     */
    private void drawVertical(Canvas canvas)
    {
        long curPos = 0;
        if (mLyricSentencesList != null)
        {
            int index = getNowSentenceIndex(mTime);// 获取当前play到的句子的索引
            if (index != -1 && !mShowMessageLog)
            {
                LyricSentence now = mLyricSentencesList.get(index);

                int y = 0;
                int middleLineVericalOffset = 0;
                // During a drag the current row moves from its last resting y by the drag
                // distance, plus one pitch per sentence that playback has advanced since, so rows
                // don't jump when the line changes.
                if (mScrollMode)
                {
                    y = (int) (mLastY - mScrolledY);
                    int dist = index - mLastIndex;
                    y += (dist) * mSentenceHight;

                    int max = computeMaxY(index);
                    int min = computeMinY(index);

                    // Clamping also rewrites mScrolledY, so dragging past either end doesn't pile
                    // up distance that would have to be undone before the rows move back.
                    if (y > max)
                    {
                        y = max;
                        mScrolledY = mLastY + dist * mSentenceHight - max;
                    }

                    if (y < min)
                    {
                        y = min;
                        mScrolledY = mLastY + dist * mSentenceHight - min;
                    }
                    if (checkMiddle(y))
                    {
                        curPos = convertAndRecordCurrentTime(index, y);
                    }
                } else
                {
                    // Outside a drag the row sits below the band top by the getVIncrease offset,
                    // clamped to [0, pitch]; mScrolledY is still subtracted so the return
                    // animation is visible.
                    middleLineVericalOffset = now.getVIncrease(mTime, mSentenceHight);
                    if (middleLineVericalOffset < 0)
                    {
                        middleLineVericalOffset = 0;
                    }
                    if (middleLineVericalOffset > mSentenceHight)
                    {
                        middleLineVericalOffset = mSentenceHight;
                    }
                    y = mMiddleLineY - mSentenceVerticalSpace / 2 + middleLineVericalOffset;
                    mLastY = y;
                    y = (int) (y - mScrolledY);
                    mLastIndex = index;
                }

                drawKalaok(canvas, now, getRowX(now), y, mTime);
                mPaint.setColor(mPreColor);
                int tempY = y;
                // Stops once a row would lie fully above the top edge; the row just before the
                // current one gets its color from getBestOutColor, and the rest get the earlier
                // color.
                for (int i = index - 1; i >= 0; i--)
                {
                    LyricSentence sen = mLyricSentencesList.get(i);

                    tempY = tempY - mSentenceContentHight - mSentenceVerticalSpace;
                    if (tempY <= -mSentenceContentHight - 1)
                    {
                        break;
                    }
                    if (i == index - 1)
                    {
                        mPaint.setColor(sen.getBestOutColor(mNowLyricColor, mPreColor, mTime));
                    } else
                    {
                        mPaint.setColor(mPreColor);
                    }

                    if (mScrollMode && checkMiddle(tempY))
                    {
                        curPos = convertAndRecordCurrentTime(i, tempY);
                    }

                    canvas.drawText(sen.getContent(), getRowX(sen), tempY, mPaint);
                }

                mPaint.setColor(mPostColor);
                tempY = y;
                for (int i = index + 1; i < mLyricSentencesList.size(); i++)
                {
                    LyricSentence sen = mLyricSentencesList.get(i);// 初始化句子

                    // The bottom check is made before stepping down, so one row past the bottom
                    // edge can still be drawn.
                    if (tempY > getHeight())
                    {
                        break;
                    }

                    tempY = mSentenceContentHight + tempY + mSentenceVerticalSpace;
                    mPaint.setColor(mPostColor);

                    if (mScrollMode && checkMiddle(tempY))
                    {
                        curPos = convertAndRecordCurrentTime(i, tempY);
                    }

                    canvas.drawText(sen.getContent(), getRowX(sen), tempY, mPaint);
                }
                // Stores 0 when not dragging or when no row's baseline was in the band.
                mCurPos = curPos;
                if (mScrollMode & mIsSeeking)
                {
                    drawCurrentLine(canvas, curPos);
                }
            } else
            {
                MusicLog.v("Music@SaeLyricView", "index = " + index + ",mShowMessageLog = " + mShowMessageLog);
            }
        }

    }

    /**
     * Largest y for the current row: it keeps the first sentence no lower than one pitch below the
     * band top.
     */
    private int computeMaxY(int curIndex)
    {
        return mMiddleLineY + (curIndex + 1) * mSentenceHight - mSentenceVerticalSpace / 2;
    }

    /**
     * Smallest y for the current row: it keeps the last sentence at or below the band top. E.g. 10
     * sentences, current index 3, pitch 80 and band top 380 give 380 - 6*80 = -100.
     */
    private int computeMinY(int curIndex)
    {
        return mMiddleLineY - (mLyricSentencesList.size() - 1 - curIndex) * mSentenceHight - mSentenceVerticalSpace / 2;
    }

    /**
     * Maps the row's offset within the band linearly onto its span: at the band top it gives the
     * end time, one pitch lower the begin time. E.g. begin 10000, end 14000, y 420, middle 400,
     * gap 40, pitch 80 give 14000 - 0.5*4000 = 12000.
     */
    private long convertAndRecordCurrentTime(int pos, int tempY)
    {
        LyricSentence sen = mLyricSentencesList.get(pos);
        MusicLog.d("Music@SaeLyricView", "+convertCurrentTime currentMiddleSentence = " + sen);
        long begin = sen.getBeginTime();
        long end = sen.getEndTime();
        long curPos = end - (long) ((tempY + mSentenceVerticalSpace / 2.0f - mMiddleLineY) / mSentenceHight * (end - begin));
        return curPos;
    }

    private boolean checkMiddle(int y)
    {
        // The band is half-open and exactly one pitch tall, so at most one row's baseline falls in
        // it.
        boolean retVal = (y >= mMiddleTopBorder && y < mMiddleBottomBorder);
        return retVal;
    }

    /**
     * Negative times are shown as 0, and the time is passed to makeTimeString in seconds rather
     * than ms.
     */
    private void drawCurrentLine(Canvas canvas, long cur)
    {
        int y = getHeight() / 2;
        mPaint.setColor(mNowLyricColor);
        canvas.drawLine(0, y, getWidth(), y, mPaint);
        cur = cur < 0 ? 0 : cur;
        canvas.drawText(MusicUtils.makeTimeString(getContext(), cur / 1000), 20, y, mPaint);
    }

    /**
     * Returns 0 while playback is before the first sentence, the index of the sentence whose
     * isInTime accepts t, or the last index once t is past it. It returns -1 for a null or empty
     * list, or when t falls where neither of those holds.
     */
    private int getNowSentenceIndex(long t)
    {
        if (mLyricSentencesList != null && !mLyricSentencesList.isEmpty())
        {
            if (!mLyricSentencesList.get(0).after(t))
            {
                for (int i = 0; i < mLyricSentencesList.size(); i++)
                {

                    if (mLyricSentencesList.get(i).isInTime(t))
                    {
                        return i;
                    }
                }
                int last = mLyricSentencesList.size() - 1;
                if (mLyricSentencesList.get(last).before(t))
                {
                    return last;
                }
            } else
                return 0;

        }
        return -1;
    }

    /**
     * Centers a row horizontally; the result is negative when the text is wider than the view.
     */
    private int getRowX(LyricSentence sen)
    {
        return (getWidth() - sen.getContentWidth(mPaint)) / 2;
    }

    public void setTime(long time)
    {

        mTime = rejustTimeToRange(time);
    }

    /**
     * Clamps to [min(first begin, 0), max(last begin, duration)]; e.g. first begin 500, last begin
     * 200000 and duration 180000 give [0, 200000]. With no list, or an empty one, the error is
     * logged and the time is returned unchanged.
     */
    private long rejustTimeToRange(long time)
    {
        try {
            long minTime = mLyricSentencesList.get(0).getBeginTime();
            int lastIndex=mLyricSentencesList.size() - 1;
            long maxTime = mLyricSentencesList.get(lastIndex).getBeginTime();
            long duration = getDuration();
            minTime = minTime < 0 ? minTime : 0;
            maxTime = maxTime > duration ? maxTime : duration;
            if (time < minTime)
            {
                time = minTime;
            }
            if (time > maxTime)
            {
                time = maxTime;
            }
        } catch (Exception e) {
            MusicLog.e(TAG, "rejustTimeToRange error:"+e);
        }
        return time;
    }

    private void drawLyric(Canvas canvas)
    {
        if (isLrcMode)
            drawVertical(canvas);
        else
            drawTxtView(canvas);
    }

    private ObjectAnimator mAnim;

    /**
     * Animates mScrolledY back to 0 at 2 ms per pixel, e.g. 150 px takes 300 ms. The property name
     * "scrolledY" reaches setScrolledY by reflection, and each update triggers a redraw.
     */
    private void startToReturnMiddle()
    {
        mAnim = ObjectAnimator.ofFloat(this, "scrolledY", new float[]
        { mScrolledY, 0 });
        mAnim.setDuration((int) (Math.abs(mScrolledY) * 2));
        mAnim.addUpdateListener(this);
        mAnim.start();
    }

    /**
     * Sweep gradient centred at (150, 25); with no positions given, the four colors are spread
     * evenly around it.
     */
    private static Shader makeSweep()
    {
        Shader s = new SweepGradient(75f * 2, 25f, new int[]
        { Color.RED, Color.GREEN, Color.BLUE, Color.RED }, null);
        return s;
    }

    /**
     * Plain text mode draws white lines from mNowIndex downward, one content height plus 1 pixel
     * apart, and stops at the first baseline past the bottom.
     */
    private void drawTxtView(Canvas canvas)
    {
        int tempY = 0;

        for (int i = mNowIndex; i < mLyricSentencesList.size(); i++)
        {
            LyricSentence sen = mLyricSentencesList.get(i);// 初始化句子
            int x1 = getRowX(sen);
            tempY = mSentenceContentHight + tempY + 1;

            if (tempY > getHeight())
            {
                break;
            }
            mPaint.setColor(Color.WHITE);
            canvas.drawText(sen.getContent(), x1, tempY, mPaint);// 画这行
        }
    }

    /**
     * The ObjectAnimator calls this through the property name "scrolledY", so renaming it breaks
     * the return animation.
     */
    public void setScrolledY(float scrolledY)
    {
        mScrolledY = scrolledY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The detector sees every event first, so onScroll has already updated the state by the
        // time UP is handled here.
        boolean retVal = mGestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && mScrollMode)
        {
            mScrollMode = false;
            // A seek drag jumps to mCurPos at once. A browse drag stays put for 2 s, and a new
            // drag in that time cancels the return.
            if (mIsSeeking)
            {
                mScrolledY = 0;
                seek();
                mIsSeeking = false;
            } else
            {
                Message msg = Message.obtain(mHandler, MSG_RETURN_MIDDLE);
                mHandler.sendMessageDelayed(msg, 2000);
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            // CANCEL drops the drag without seeking or animating back.
            mScrollMode = false;
            mIsSeeking = false;
            mScrolledY = 0;
        }
        return retVal;
    }

    private void seek()
    {
        // Without a service this does nothing; a remote failure is only logged.
        if (mService != null)
        {
            try
            {
                mService.seek(mCurPos);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves the first text-mode row by distance divided by the current first row's height,
     * truncated toward zero, then clamps the result to a valid index.
     */
    private void getFirstIndex(float distance)
    {
        MusicLog.v("Music@SaeLyricView", "getFirstIndex distance=" + distance);
        int offset = (int) (distance / mLyricSentencesList.get(mNowIndex).getContentHeight(mPaint));
        mNowIndex += offset;
        MusicLog.v("Music@SaeLyricView", "getFirstIndex 1nowIndex=" + mNowIndex);
        if (mNowIndex < 0)
        {
            mNowIndex = 0;
        } else if (mNowIndex > (mLyricSentencesList.size() - 1))
        {
            mNowIndex = mLyricSentencesList.size() - 1;
        }
    }

    /**
     * The redraw is requested through the handler, so it happens on the handler's thread.
     */
    public void setKalaokMode(boolean checked)
    {
        mKalaokMode = checked;
        mHandler.sendEmptyMessage(MSG_REFRESH);
    }

    /**
     * true posts the load to the view's queue and marks loading as succeeded; false switches to
     * the message state and redraws, so onDraw falls back to the parent's drawing.
     */
    @Override
    public void setFlagHasLyric(boolean flag)
    {
        MusicLog.d("Music@SaeLyricView", "+setFlagHasLyric flag = " + flag);
        mHasLyric = flag;
        if (mHasLyric)
        {
            post(mGetLyricList);
            mShowMessageLog = false;
            isLoadSucces = true;
        } else
        {
            isLoadSucces = false;
            mShowMessageLog = true;
            invalidate();
        }
    }

    /**
     * Redraws on each animation frame so the changing mScrolledY is shown.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        invalidate();
    }
}
