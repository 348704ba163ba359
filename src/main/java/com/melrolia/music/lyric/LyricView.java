/*
 * Displays timed lyric sentences in an abstract TextView that reads playback position and duration
 * from an IMediaPlaybackService, returning 0 when no service is set or a call fails. Sentences
 * come from the application-wide LyricLoader: beginLoadSongLyric starts a load, and
 * getLyricSentencesList copies the result into this view. Before changeOffset is called, that list
 * must have been filled, since changeOffset reads it without a null check. changeOffset shifts a
 * user timing offset, but only while the current position minus the offset stays within the
 * lyric's span. applyOffset then folds the offset into every sentence's times and resets it to
 * zero.
 */
package com.melrolia.music.lyric;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.music.IMediaPlaybackService;
import com.melrolia.music.R;
import com.melrolia.music.utls.MusicLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/** 
 * LyricView: base view for displaying song lyrics. 
 */ 
public abstract class LyricView extends TextView {

	private static final String TAG = "Music@LyricView";

	protected List<LyricSentence> mLyricSentencesList;
	protected IMediaPlaybackService mService = null;
	protected LyricLoader mLyricLoader;
	protected Timer mTimer = null;
	public boolean mIsVisiable = true;
	protected boolean isLoadSucces;//is there lyric
	protected int mOffset = 0;
	private boolean mScrollable = true;
	protected Paint mPaint;
	private Toast mArriveRangeToast;
	
	public LyricView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public LyricView(Context context) {
    	super(context);
	}
	
	public LyricView(Context context, AttributeSet attrs) {
    	super(context, attrs);

		setGravity(Gravity.CENTER);
		setTextColor(Color.GREEN);
		setTextSize(24);
		mLyricLoader = LyricLoader.getInstance(getContext().getApplicationContext());
		// Runs the subclass hook while this constructor is still executing, before any subclass
		// constructor body.
		this.initPaintAttr();
    }
	
	public void setPlayService(IMediaPlaybackService service) {
		mService = service;
	}
	
	public long getCurrentTime() {
		if (mService != null) {
			try {
				// Any exception yields 0, unlike getDuration, which catches only RemoteException.
				return mService.position();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	public long getDuration() {
		if (mService != null) {
			try {
				return mService.duration();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		MusicLog.d(TAG, "+ onDetachedFromWindow");
		// Cancels the timer and drops the service so the detached view stops polling playback.
		release();
		MusicLog.d(TAG, "- onDetachedFromWindow");
	}
	
	/** 
     * release resource. 
     */ 
	public void release() {
		mService = null;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	public void beginLoadSongLyric(){
		 if(mLyricLoader!=null){
			 mLyricLoader.loadLyric();
		 }
	}
	
    /** 
     * copy the lyric sentences from the loader. 
     */
	public void getLyricSentencesList(){
	     if(mLyricLoader!=null){
	     	List<LyricSentence> tempList = mLyricLoader.getLyricList();
	     	if (tempList != null) {
	     		// The copy duplicates references only; the sentence objects themselves are not
	     		// cloned.
	     		mLyricSentencesList = new ArrayList<LyricSentence>(tempList);
	     	}
	     }
	}
	
	public void changeOffset(int changed) {
		// A lyric whose sentences are all empty leaves an empty list, which has no bounds.
		if (mLyricSentencesList.isEmpty() || checkOffsetOutOfBoundary(changed)) {
			return;
		}
	    // For example, mOffset 500 and changed 200 give 700, which is stored and redrawn.
	    int newOffset = mOffset + changed;
	    MusicLog.d(TAG, "@ changeOffset newOffset = " + newOffset);
        this.mOffset = newOffset;
        this.invalidate();
    }
	
	/**
	 * A positive offset moves the virtual time earlier: position 1000 with offset 1200 gives -200,
	 * which lies before a first sentence beginning at 0.
	 */
	private boolean checkOffsetOutOfBoundaryWhenDelay(int newOffset) {
		long virtualTime = getCurrentTime() - newOffset;
		long beginTime = mLyricSentencesList.get(0).getBeginTime();
		MusicLog.d(TAG, "@ checkOffsetOutOfBoundaryWhenBringForward virtualTime = " + virtualTime);
		MusicLog.d(TAG, "@ checkOffsetOutOfBoundaryWhenBringForward beginTime = " + beginTime);
		return virtualTime < beginTime;
	}
	
	/**
	 * A negative offset moves the virtual time later: position 9000 with offset -2000 gives 11000,
	 * past a last sentence ending at 10000.
	 */
	private boolean checkOffsetOutOfBoundaryWhenBringForward(int newOffset) {
		long virtualTime = getCurrentTime() - newOffset;
		int lastIndex = mLyricSentencesList.size() - 1;
		long endTime = mLyricSentencesList.get(lastIndex).getEndTime();
		MusicLog.d(TAG, "@ checkOffsetOutOfBoundaryWhenDelay virtualTime = " + virtualTime);
		MusicLog.d(TAG, "@ checkOffsetOutOfBoundaryWhenDelay endTime = " + endTime);
		return virtualTime > endTime;
	}
	
	private boolean checkOffsetOutOfBoundary(int changed) {
		boolean isOutOfBoundary;
		// A change of zero takes the bring-forward branch.
		if (changed > 0) {
			/*delay*/
			isOutOfBoundary = checkOffsetOutOfBoundaryWhenDelay(mOffset + changed);
			if (isOutOfBoundary) {
				toast(R.string.arrive_top_range);
			}
		} else {
			/*bring forward*/
			isOutOfBoundary = checkOffsetOutOfBoundaryWhenBringForward(mOffset + changed);
			if (isOutOfBoundary) {
				toast(R.string.arrive_bottom_range);
			}
		}
		return isOutOfBoundary;
	}
	
	private void toast(int resId) {
		// Reuses one toast, so repeated presses update its text instead of queueing new toasts.
		if (mArriveRangeToast == null) {
			mArriveRangeToast = Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT);
		} else {
			mArriveRangeToast.setText(resId);
		}
		mArriveRangeToast.show();
	}
    
	/**
	 * reset the lyric offset.
	 * */
    public void resetOffset() {
        mOffset = 0;
        this.invalidate();
    }
	
	/*init paint attr*/
	public abstract void initPaintAttr();

	public abstract void setFlagHasLyric(boolean isHas);

	public int getOffset() {
		return mOffset;
	}
	
	public void setScrollable(boolean scrollable) {
		mScrollable = scrollable;
	}
	
	public boolean isScrollable() {
		return mScrollable;
	}

	public void applyOffset() {
		if (mLyricSentencesList != null) {
			List<LyricSentence> sentences = new ArrayList<LyricSentence>(mLyricSentencesList);
			for (LyricSentence sentence : sentences) {
				long beginTime = sentence.getBeginTime();
				long endTime = sentence.getEndTime();
				// Shifts each sentence object in place, so begin 3000 with offset 500 becomes
				// 3500.
				sentence.setBeginTime(mOffset + beginTime);
				sentence.setEndTime(mOffset + endTime);
			}
			mLyricSentencesList = sentences;
		}
		// Reset so the offset already folded into the sentence times is not applied again.
		mOffset = 0;
	}
}
