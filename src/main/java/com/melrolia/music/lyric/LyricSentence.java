package com.melrolia.music.lyric;

import android.graphics.Paint;
import android.graphics.Rect;

/**
 * One lyric line and the time span, in ms, during which it is sung.
 */
public class LyricSentence {

    /** How long, in ms, a finished line takes to fade from the current colour to the past one. */
    private static final long FADE_TIME = 1000;

    private String mContent;
    private long mBeginTime;
    private long mEndTime;

    public LyricSentence(String content, long begin, long end) {
        mContent = content;
        mBeginTime = begin;
        mEndTime = end;
    }

    /**
     * The end is set later, from the begin time of the next line.
     */
    public LyricSentence(String content, long begin) {
        this(content, begin, begin);
    }

    public String getContent() {
        return mContent;
    }

    public long getBeginTime() {
        return mBeginTime;
    }

    public void setBeginTime(long begin) {
        mBeginTime = begin;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long end) {
        mEndTime = end;
    }

    public boolean isInTime(long t) {
        return t >= mBeginTime && t <= mEndTime;
    }

    /** The line starts after t. */
    public boolean after(long t) {
        return mBeginTime > t;
    }

    /** The line has ended before t. */
    public boolean before(long t) {
        return mEndTime < t;
    }

    public int getContentHeight(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        return (int) Math.ceil(fm.descent - fm.ascent);
    }

    public int getContentWidth(Paint p) {
        Rect r = new Rect();
        p.getTextBounds(mContent, 0, mContent.length(), r);
        return r.right - r.left;
    }

    /** Width already sung at time t: 0 at the begin, the whole width at the end. */
    public int getHIncrease(Paint p, long t) {
        return (int) (getContentWidth(p) * progress(t));
    }

    /** Offset of the playing line: one row at the begin, sliding up to 0 at the end. */
    public int getVIncrease(long t, int rowHeight) {
        return (int) (rowHeight * (1 - progress(t)));
    }

    /** Colour of a line just finished: nowColor at its end, preColor FADE_TIME later. */
    public int getBestOutColor(int nowColor, int preColor, long t) {
        float rate = (t - mEndTime) / (float) FADE_TIME;
        return LyricConfig.getGradientColor(nowColor, preColor, Math.max(0, Math.min(1, rate)));
    }

    private float progress(long t) {
        if (mEndTime <= mBeginTime) {
            return t < mBeginTime ? 0 : 1;
        }
        return Math.max(0, Math.min(1, (t - mBeginTime) / (float) (mEndTime - mBeginTime)));
    }

    @Override
    public String toString() {
        return "[" + mBeginTime + "-" + mEndTime + "]" + mContent;
    }
}
