/*
 * Dual-thumb range slider: two button images slide along a background track, and each button's
 * pixel position maps linearly onto a value between mMinVal and mMaxVal (0 to 10000 by default). A
 * drag on either button goes through onTouch, which records the active button in mIsFirst.
 * procTouchEventMove then turns the raw x into a track position clamped to the track ends and to
 * the other button, converts that position to a value and notifies the matching listener, and
 * setViewPosition moves the button, its floating time label and the highlight view's padding.
 * setBeginProgress and setEndProgress run the opposite way, from value to position. Positions
 * depend on mWidth and mScreenWidth, which are only meaningful after measure and layout, so
 * onLayout posts mMoveRunnable to re-place both buttons from the stored values.
 */
package com.melrolia.music.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.music.R;

public class MySeekBar extends LinearLayout implements View.OnTouchListener {

	private final static String TAG = "MySeekBar";

	/**
	 * Receives the begin value after a drag or an accepted setBeginProgress call; the float holds
	 * whole numbers when it comes from a drag.
	 */
	public interface OnBeginValueChangedListener {
		public void valueChanged(float val);
	}

	public interface OnEndValueChangedListener {
		public void valueChanged(float val);
	}

	/**
	 * Fired on ACTION_UP from either button, whether or not the button moved.
	 */
	public interface OnDragEndListener {
		public void dragEnded();
	}

	private Context mContext;

	private LayoutInflater mInflater;

	/** 最大值和最小值 */
	private int mMaxVal, mMinVal;

	/** slider value */
	private float mBeginCurrVal;
	private float mEndCurrVal;

	/** screen width */
	private int mScreenWidth;

	/** seekbar left button and right button */
	private ImageView mLeftBtn;
	private ImageView mRightBtn;

	/** float time for begintime and endtime */
	private TextView mBeginTime, mEndTime;

	/** seekbar background */
	private ImageView mSeekBarBg;

	/** 1 changes the begin button, 2 changes the end button */
	private int mIsFirst;

	/** begintime listener and endtime listener */
	private OnBeginValueChangedListener mBeginValueChangeListener;
	private OnEndValueChangedListener mEndValueChangeListener;

	private OnDragEndListener mDragEndListener;

	/** position for begin button and end button */
	private int mBeginPosition;
	/**
	 * Pixel offsets along the track; the end position carries an extra left-button width, so with
	 * mWidth 500 and 40 px buttons it ranges from 40 to 540.
	 */
	private int mEndPosition;

	/** original length of bar */
	private int mWidth;
	/**
	 * Its left and right padding are kept equal to the track space outside the two buttons, so its
	 * visible middle spans the selected range.
	 */
	private View mHightView;
	private int mPaddingLeft, mPaddingRight;

	/** constructor */
	public MySeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MySeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// initial variables
		mContext = context;
		mInflater = LayoutInflater.from(mContext);

		// inflate xml file
		mInflater.inflate(R.layout.myseekbar, this, true);

		// get children's instances
		mLeftBtn = (ImageView) findViewById(R.id.buttonleft);
		mRightBtn = (ImageView) findViewById(R.id.buttonright);
		mHightView = findViewById(R.id.lightview);
		mSeekBarBg = (ImageView) findViewById(R.id.slider_bg);
		mBeginTime = (TextView) findViewById(R.id.floatbegintime);
		mEndTime = (TextView) findViewById(R.id.floatendtime);
		mLeftBtn.setOnTouchListener(this);
		mRightBtn.setOnTouchListener(this);
		// Defaults put the begin value at the minimum and the end value at the maximum.
		mMaxVal = 10000;
		mMinVal = 0;
		mBeginCurrVal = 0f;
		mEndCurrVal = (float) mMaxVal;
		mIsFirst = 0;
	}

	/** 要经过onlayout来确定真实的宽度 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		mScreenWidth = r - l;
		// Travel length is the background width minus both button widths, e.g. 580 - 2 * 40 = 500.
		mWidth = mSeekBarBg.getWidth() - 2 * mLeftBtn.getWidth();

		if (changed) {
			// Posting defers the re-placement until this layout pass has finished and the children
			// report their real widths.
			post(mMoveRunnable);
		}
	}

	private Runnable mMoveRunnable = new Runnable() {

		@Override
		public void run() {
			mBeginPosition = convertBeginProgressToPosition(mBeginCurrVal);
			moveBeginSlide();
			mEndPosition = convertEndProgressToPosition(mEndCurrVal);
			moveEndSlide();
			mHightView.setPadding(mPaddingLeft, 0, mPaddingRight, 0);
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Measuring resets the raw positions to the track ends; mMoveRunnable later re-derives
		// them from the stored values.
		initViewPosition();
		mScreenWidth = this.getWidth();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		int type = event.getAction();
		// Touching a button makes it the active one and highlights its drawable and time label
		// while dimming the other's.
		if (v == mLeftBtn) {
			mIsFirst = 1;
			mBeginTime.setTextColor(getResources().getColor(
					R.color.cut_floattime_hl));
			mEndTime.setTextColor(getResources().getColor(R.color.cut_floattime));
			mLeftBtn.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.music_eqvisualizer_slider_press));
			mRightBtn.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.music_eqvisualizer_slider));
		} else if (v == mRightBtn) {
			mIsFirst = 2;
			mBeginTime.setTextColor(getResources().getColor(R.color.cut_floattime));
			mEndTime.setTextColor(getResources().getColor(
					R.color.cut_floattime_hl));
			mLeftBtn.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.music_eqvisualizer_slider));
			mRightBtn.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.music_eqvisualizer_slider_press));
		}

		switch (type) {
		case MotionEvent.ACTION_DOWN:
			// Returning true on DOWN keeps the following MOVE and UP events coming to this
			// listener.
			result = true;
			break;

		case MotionEvent.ACTION_UP:
			if (mDragEndListener != null)
				mDragEndListener.dragEnded();
			break;

		case MotionEvent.ACTION_MOVE:
			result = procTouchEventMove(event);

			if (result)
				setViewPosition();
			break;
		}

		return result;
	}

	/** 处理MOVE事件... */
	private boolean procTouchEventMove(MotionEvent event) {
		boolean result = true;
		int x = 0;
		/** 按照不同的情况来计算投掷后的落点 */
		if (mIsFirst == 1) {
			// The bar is taken as centred on screen: with a width of 600, mWidth 500, raw x 300
			// and a 40 px button, the begin x is 300 - 50 + 40 = 290; the end branch omits the
			// button width. If no button is active, x stays 0.
			x = (int) (event.getRawX()) - (mScreenWidth - mWidth) / 2
					+ mLeftBtn.getWidth();
		} else if (mIsFirst == 2) {
			x = (int) (event.getRawX()) - (mScreenWidth - mWidth) / 2;
		}

		// Keeps x inside 0 to mWidth plus one button width.
		if (x >= mWidth + mLeftBtn.getWidth())
			x = mWidth + mLeftBtn.getWidth();
		else if (x <= 0)
			x = 0;

		if (mIsFirst == 1) {
			// The begin button may not pass the end button's left edge minus one button width, so
			// the two never overlap.
			if (x > (mRightBtn.getX() - mLeftBtn.getWidth()))
				x = (int) (mRightBtn.getX() - mLeftBtn.getWidth());
			mBeginPosition = x;
			countBeginValueAccd2HandlePos();
		} else if (mIsFirst == 2) {
			if (x < (mLeftBtn.getX() + mLeftBtn.getWidth()))
				x = (int) (mLeftBtn.getX() + mLeftBtn.getWidth());
			mEndPosition = x;
			countEndValueAccd2HandlePos();
		}

		return result;

	}

	/** 根据滑块的位置来换算出其代表的值 */
	private void countBeginValueAccd2HandlePos() {
		int val = 0;
		int range = mMaxVal - mMinVal;
		int length = mWidth;
		// Integer arithmetic truncates: position 125 with mWidth 500 and range 10000 gives 2500.
		val = (mBeginPosition) * range / length + mMinVal;
		// The stored value changes only when a listener is registered and the value differs, so
		// repeated moves to the same value notify once.
		if (mBeginValueChangeListener != null && val != mBeginCurrVal) {
			mBeginCurrVal = val;
			mBeginValueChangeListener.valueChanged(mBeginCurrVal);
		}
		mPaddingLeft = mBeginPosition;
	}

	private void countEndValueAccd2HandlePos() {
		int val = 0;
		int range = mMaxVal - mMinVal;
		int length = mWidth;
		// The end position includes the left-button offset, so that width is taken off before
		// scaling.
		val = (mEndPosition - mRightBtn.getWidth()) * range / length + mMinVal;
		if (mEndValueChangeListener != null && val != mEndCurrVal) {
			mEndCurrVal = val;
			mEndValueChangeListener.valueChanged(mEndCurrVal);
		}
		mPaddingRight = mWidth - mEndPosition;
	}

	public void setOnBeginValueChangedListener(
			OnBeginValueChangedListener listener) {
		// A null listener is ignored and the previous one is kept.
		if (listener != null)
			mBeginValueChangeListener = listener;
	}

	public void setOnEndValueChangedListener(OnEndValueChangedListener listener) {
		if (listener != null)
			mEndValueChangeListener = listener;
	}

	public void setOnDragEndListener(OnDragEndListener listener) {
		if (listener != null)
			mDragEndListener = listener;
	}

	public void setBeginProgress(float progress, boolean isBackCall) {
		float p = progress;
		// Clamps the input between the two bounds in whichever order they lie, so a reversed range
		// still clamps correctly.
		if ((mMinVal > mMaxVal)) {
			if (progress > mMaxVal)
				p = Math.min(progress, mMinVal);
			else
				p = Math.max(progress, mMaxVal);
		} else {
			if (progress > mMinVal)
				p = Math.min(progress, mMaxVal);
			else
				p = Math.max(progress, mMinVal);
		}

		mBeginPosition = convertBeginProgressToPosition(p);
		// As with dragging, the value, the active button and the view are updated only when a
		// listener is set and the value changed; isBackCall only decides whether that listener is
		// told.
		if (mBeginValueChangeListener != null && p != mBeginCurrVal) {
			mBeginCurrVal = p;
			mIsFirst = 1;
			setViewPosition();
			if (isBackCall)
				mBeginValueChangeListener.valueChanged(mBeginCurrVal);
		}
	}

	private int convertBeginProgressToPosition(float progress) {
		int result = 0;
		// Progress 2500 over 0 to 10000 with mWidth 500 gives a scale of 0.25 and position 125.
		float scaleVal = (progress - mMinVal) / (mMaxVal - mMinVal);
		float length = mWidth * scaleVal;
		result = Math.round(length);
		return result;
	}

	public void setEndProgress(float pos, boolean isBackCall) {
		float p = pos;
		if ((mMinVal > mMaxVal)) {
			if (pos > mMaxVal)
				p = Math.min(pos, mMinVal);
			else
				p = Math.max(pos, mMaxVal);
		} else {
			if (pos > mMinVal)
				p = Math.min(pos, mMaxVal);
			else
				p = Math.max(pos, mMinVal);
		}

		mEndPosition = convertEndProgressToPosition(p);
		if (mEndValueChangeListener != null && p != mEndCurrVal) {
			mEndCurrVal = p;
			mIsFirst = 2;
			setViewPosition();
			if (isBackCall)
				mEndValueChangeListener.valueChanged(mEndCurrVal);
		}
	}

	private int convertEndProgressToPosition(float progress) {
		int result = 0;
		float scaleVal = (progress - mMinVal) / (mMaxVal - mMinVal);
		float length = mWidth * scaleVal;
		// Same scaling plus one left-button width, so 2500 gives 125 + 40 = 165 with 40 px
		// buttons.
		result = Math.round(length + (mLeftBtn.getWidth()));
		return result;
	}

	/** 返回开始值和结束值 */
	public float[] getBeginEndVal() {
		// A new two-element array is built on each call: begin value first, end value second.
		return new float[] { mBeginCurrVal, mEndCurrVal };
	}

	/** 设置进度条first处的文字，即左边的begintime */
	public void setBeginTimeText(CharSequence begintile) {
		if (mBeginTime != null)
			mBeginTime.setText(begintile);
	}

	/** 设置滑块second处的文字，即右边的endtime */
	public void setEndTimeText(CharSequence endtime) {
		if (mEndTime != null)
			mEndTime.setText(endtime);
	}

	/** 初始位置 */
	private void initViewPosition() {
		mWidth = mSeekBarBg.getWidth() - 2 * mLeftBtn.getWidth();
		mEndPosition = mWidth;
		mBeginPosition = 0;
	}

	/** 根据位置来移动滑块 */
	private void setViewPosition() {

		if (mIsFirst == 1)
			moveBeginSlide();

		else if (mIsFirst == 2)
			moveEndSlide();

		mHightView.setPadding(mPaddingLeft, 0, mPaddingRight, 0);
	}

	private void moveBeginSlide() {
		mLeftBtn.setX(mBeginPosition);
		// Centres the label over the button, shifted by half of the screen width left over beyond
		// the track and one button.
		mBeginTime.setX((mBeginPosition - mBeginTime.getWidth() / 2)
				+ ((mScreenWidth - mWidth - mLeftBtn.getWidth()) / 2));
		mPaddingLeft = mBeginPosition;
	}

	private void moveEndSlide() {
		mRightBtn.setX(mEndPosition);
		mEndTime.setX((mEndPosition - mEndTime.getWidth() / 2)
				+ ((mScreenWidth - mWidth - mLeftBtn.getWidth()) / 2));
		// Right padding is the background space to the right of the end button.
		mPaddingRight = mSeekBarBg.getWidth() - mEndPosition
				- mRightBtn.getWidth();
	}

	/**
	 * Gives the same highlight as touching a button, but leaves the active button in mIsFirst
	 * unchanged.
	 */
	public void setHighLight(boolean isBeginTouched) {
		if (isBeginTouched) {
			mBeginTime.setTextColor(getResources().getColor(
					R.color.cut_floattime_hl));
			mLeftBtn.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.music_eqvisualizer_slider_press));
			mEndTime.setTextColor(getResources()
					.getColor(R.color.cut_floattime));
			mRightBtn.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.music_eqvisualizer_slider));
		} else {
			mBeginTime.setTextColor(getResources()
					.getColor(R.color.cut_floattime));
			mLeftBtn.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.music_eqvisualizer_slider));
			mEndTime.setTextColor(getResources().getColor(
					R.color.cut_floattime_hl));
			mRightBtn.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.music_eqvisualizer_slider_press));
		}
	}
}
