/*
 * Title bar built from an inflated layout with a back button, title text, an optional icon, a
 * download-all button and cancel-all and pause-all buttons. Clicks on those four buttons arrive at
 * this view's onClick, which forwards each one, by view id, to the listener registered for it, so
 * callers set listeners instead of touching the buttons. Visibility of the optional parts is
 * driven by the show methods, setDownloadingMode and changeDeleteAllMode; changeDeleteAllMode also
 * records the mode that isDeleteAllMode returns.
 */
package com.melrolia.music.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.music.R;

public class TitleBar extends LinearLayout implements View.OnClickListener {
	private View.OnClickListener mBackListener;
	private View.OnClickListener mDownLoadAllListener;
	private View.OnClickListener mCancelAllListener;
	private View.OnClickListener mPauseAllListener;

	private ImageButton mBack;
	private TextView mTitle;
	private ImageView mBaiduIcon;
	/**
	 * Starts false, so the optional icon is hidden when the layout is inflated.
	 */
	private boolean mShowBaiduIcon = false;
	private ImageButton mBtnCancel;
	private ImageButton mBtnPause;
	/**
	 * Starts false, so the download-all button is hidden when the layout is inflated.
	 */
	private boolean mShowDownLoadIcon = false;
	private ImageButton mDownLoadAll;
	private boolean mIsDeleteAll;

	private Context mContext;

	public TitleBar(Context context) {
		this(context, null);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initUI();
	}

	private void initUI() {
		LayoutInflater.from(mContext).inflate(R.layout.titlebar_layout, this,
				true);

		mTitle = (TextView) findViewById(R.id.title_text);
		mDownLoadAll = (ImageButton) findViewById(R.id.download_all);
		mDownLoadAll.setOnClickListener(this);
		mBaiduIcon = (ImageView) findViewById(R.id.title_baidu_log);
		// The optional icon and the download-all button are hidden only if the layout provides
		// them; the back, cancel and pause buttons are used without a null check.
		if (!mShowBaiduIcon && mBaiduIcon != null) {
			mBaiduIcon.setVisibility(View.GONE);
		}
		if (!mShowDownLoadIcon && mDownLoadAll != null) {
			mDownLoadAll.setVisibility(View.GONE);
		}
		mBack = (ImageButton) findViewById(R.id.title_back);
		mBack.setOnClickListener(this);

		mBtnCancel = (ImageButton) findViewById(R.id.downloading_cancel_all);
		mBtnCancel.setOnClickListener(this);
		mBtnPause = (ImageButton) findViewById(R.id.downloading_pause_all);
		mBtnPause.setOnClickListener(this);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setTitle(int stringId) {
		mTitle.setText(stringId);
	}

	public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}

	public void setOnBackClickListener(View.OnClickListener listener) {
		mBackListener = listener;
	}

	public void setOnDownLoadAllClickListener(View.OnClickListener listener) {
		mDownLoadAllListener = listener;
	}

	public void setOnCancelAllClickListener(View.OnClickListener listener) {
		mCancelAllListener = listener;
	}

	public void setOnPauseAllClickListener(View.OnClickListener listener) {
		mPauseAllListener = listener;
	}

	/** 是否显示百度图标 */
	public void showBaiduIcon(boolean show) {
		// Returns early when the state is unchanged, so visibility is not reset and no redraw is
		// requested.
		if (mShowBaiduIcon == show) {
			return;
		}

		mShowBaiduIcon = show;

		if (mShowBaiduIcon) {
			mBaiduIcon.setVisibility(View.VISIBLE);
		} else {
			mBaiduIcon.setVisibility(View.GONE);
		}
		invalidate();
	}

	/** 是否显示下载全部图标 */
	public void showDownLoadIcon(boolean show) {
		// Same early return as showBaiduIcon, here for the download-all button.
		if (mShowDownLoadIcon == show) {
			return;
		}

		mShowDownLoadIcon = show;

		if (mShowDownLoadIcon) {
			mDownLoadAll.setVisibility(View.VISIBLE);
		} else {
			mDownLoadAll.setVisibility(View.GONE);
		}
		invalidate();
	}

	/**
	 * Shows or hides the cancel-all and pause-all buttons together.
	 */
	public void setDownloadingMode(boolean show) {
		if (show) {
			mBtnCancel.setVisibility(VISIBLE);
			mBtnPause.setVisibility(VISIBLE);
		} else {
			mBtnCancel.setVisibility(GONE);
			mBtnPause.setVisibility(GONE);
		}
	}

	public void changeDeleteAllMode(boolean deleteAll) {
		// In delete-all mode the cancel button stays visible with the delete drawable and pause is
		// hidden. Leaving the mode hides both buttons and restores the cancel drawable for later
		// use.
		if (deleteAll) {
			mBtnPause.setVisibility(View.GONE);
			mBtnCancel.setVisibility(View.VISIBLE);
			mBtnCancel.setImageResource(R.drawable.download_delete_all);
		} else {
			mBtnPause.setVisibility(View.GONE);
			mBtnCancel.setVisibility(View.GONE);
			mBtnCancel.setImageResource(R.drawable.download_cancel_all);
		}
		// The flag is recorded after the views change, so isDeleteAllMode reflects the most recent
		// call.
		setIsDeleteAllMode(deleteAll);
	}

	public boolean isDeleteAllMode() {
		return mIsDeleteAll;
	}

	private void setIsDeleteAllMode(boolean deleteAll) {
		mIsDeleteAll = deleteAll;
	}

	public void setPauseIcon(int resId) {
		mBtnPause.setImageResource(resId);
	}

	/**
	 * true shows the start drawable and false the pause drawable.
	 */
	public void setPauseIcon(boolean pause) {
		if (pause) {
			mBtnPause.setImageResource(R.drawable.download_start);
		} else {
			mBtnPause.setImageResource(R.drawable.download_pause);
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; a button whose listener was never set does nothing.
		switch (v.getId()) {
		case R.id.title_back:
			if (mBackListener != null) {
				mBackListener.onClick(v);
			}
			break;
		case R.id.download_all:
			if (mDownLoadAllListener != null) {
				mDownLoadAllListener.onClick(v);
			}
			break;
		case R.id.downloading_cancel_all:
			if (mCancelAllListener != null) {
				mCancelAllListener.onClick(v);
			}
			break;
		case R.id.downloading_pause_all:
			if (mPauseAllListener != null) {
				mPauseAllListener.onClick(v);
			}
			break;

		// Clicks from any other view id are ignored.
		default:
			break;
		}
	}
}
