/*
 * Builds a compact playback bar from a layout, holding a cover image, track and artist text,
 * play/pause, next and previous buttons, and a progress bar. One shared click listener routes taps
 * by view id to the four callbacks of OnControlBarClickListener. Taps on the bar itself, the icon
 * or the title go to onOtherAreaClick. The setters only update child views, so the caller drives
 * all displayed state. findViews must run before setClickListeners, which uses the views it looks
 * up.
 */
package com.melrolia.music.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.music.R;

public class MediaControlBar extends LinearLayout {
	private ImageView mIcon;
	private TextView mTitle;
	private TextView mSubTitle;
	private ImageButton mStateBtn;
	private ImageButton mNextBtn;
	private ImageButton mPrevBtn;
	private android.widget.ProgressBar mBar;
	private OnControlBarClickListener mListener;

	/**
	 * When no listener is set, taps are simply dropped.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				if (v.getId() == R.id.bar_next) {
					mListener.onNextBtnClick();
				} else if (v.getId() == R.id.bar_play) {
					mListener.onPlayPauseBtnClick();
				} else if (v.getId() == R.id.bar_prev) {
					mListener.onPrevBtnClick();
				} else {
					mListener.onOtherAreaClick();
				}
			}
		}
	};

	public MediaControlBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the inflated views as children of this bar, so the findViewById calls in
		// findViews can locate them.
		inflater.inflate(R.layout.control_bar, this, true);

		findViews();
		setClickListeners();
	}

	private void findViews() {
		mIcon = (ImageView) this.findViewById(R.id.album_cover);
		mTitle = (TextView) this.findViewById(R.id.track_name);
		mSubTitle = (TextView) this.findViewById(R.id.artist_name);
		mStateBtn = (ImageButton) this.findViewById(R.id.bar_play);
		mNextBtn = (ImageButton) this.findViewById(R.id.bar_next);
		mPrevBtn = (ImageButton) this.findViewById(R.id.bar_prev);
		mBar = (android.widget.ProgressBar) this.findViewById(R.id.play_progress);
	}

	private void setClickListeners() {
		this.setOnClickListener(mOnClickListener);
		mIcon.setOnClickListener(mOnClickListener);
		mTitle.setOnClickListener(mOnClickListener);

		mStateBtn.setOnClickListener(mOnClickListener);
		mNextBtn.setOnClickListener(mOnClickListener);
		mPrevBtn.setOnClickListener(mOnClickListener);
	}

	public void setIconRes(int resId) {
		mIcon.setImageResource(resId);
	}

	public void setIconBitmap(Bitmap bm) {
		mIcon.setImageBitmap(bm);
	}

	/**
	 * The tag is kept on the icon view, not on the bar.
	 */
	public Object getIconTag() {
		return getIcon().getTag();
	}

	public void setIconTag(Object object) {
		getIcon().setTag(object);
	}

	/**
	 * Returns the content width without horizontal padding: a width of 120 with padding 10 on each
	 * side gives 100. Before layout getWidth is 0, so the result is the negated padding.
	 */
	public int getIconWidth() {
		return mIcon.getWidth() - mIcon.getPaddingRight() - mIcon.getPaddingLeft();
	}

	public int getIconHeight() {
		return mIcon.getHeight() - mIcon.getPaddingTop() - mIcon.getPaddingBottom();
	}

	public void setTitle(int resId) {
		mTitle.setText(resId);
	}

	public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}

	public void setSubTitle(int resId) {
		mSubTitle.setText(resId);
	}

	public void setSubTitle(CharSequence title) {
		mSubTitle.setText(title);
	}

	/**
	 * setPregress values are measured against this maximum.
	 */
	public void setMax(int max) {
		mBar.setMax(max);
	}

	public void setPregress(int progress) {
		mBar.setProgress(progress);
	}

	/**
	 * true shows the play drawable and false the pause drawable; the caller decides which one
	 * matches the playback state.
	 */
	public void setStateIconFuct(boolean play) {
		if (play) {
			mStateBtn.setImageResource(R.drawable.btn_ctrl_bar_play);
		} else {
			mStateBtn.setImageResource(R.drawable.btn_ctrl_bar_pause);
		}
	}

	public void setOnControlBarClickListener(OnControlBarClickListener mListener) {
		this.mListener = mListener;
	}

	public OnControlBarClickListener getOnControlBarClickListener() {
		return this.mListener;
	}

	public ImageView getIcon() {
		return mIcon;
	}

	public interface OnControlBarClickListener {
		void onPlayPauseBtnClick();

		void onOtherAreaClick();

		void onNextBtnClick();

		void onPrevBtnClick();
	}
}
