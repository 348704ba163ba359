/*
 * Row of page-indicator images: one ImageView per item, each showing the normal drawable except
 * the child at mPosition, which shows the mark drawable. The item count and spacing come from the
 * NavigateItems styled attributes. setPosition and setCount keep the marked index inside 0 to
 * mCount - 1 by swapping the drawables on the affected children.
 */
package com.melrolia.music.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melrolia.music.R;

public class NavigateItems extends LinearLayout {

	private int mPosition;
	private int mCount;
	private int mSpaceInPx;

	public NavigateItems(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(HORIZONTAL);
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		imageView.setImageResource(R.drawable.ic_music_nav_normal);
		imageView.setClickable(false);
		NavigateItems.this.addView(imageView);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.NavigateItems);
		// Index 0 is the count (default 1) and index 1 the spacing in pixels (default 0); a count
		// below 1 throws.
		mCount = a.getInt(0, 1);
		mSpaceInPx = a.getDimensionPixelOffset(1, 0);
		if (mCount < 1) {
			throw new RuntimeException("navigate item count not right!");
		}

		// The first image was added above without spacing, so only the remaining count - 1 images
		// are added here.
		addImageViews(mCount - 1);
		a.recycle();
		setCurrentImageResource(R.drawable.ic_music_nav_mark);
	}

	/**
	 * Add image views
	 * 
	 * @param countNeedAdd
	 */
	private void addImageViews(int countNeedAdd) {
		// 没有下标'0'的ImageView
		for (int i = 0; i < countNeedAdd; i++) {
			ImageView imageView = new ImageView(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Each extra image gets the spacing both as a left margin and as left padding.
			layoutParams.setMargins(mSpaceInPx, 0, 0, 0);
			imageView.setLayoutParams(layoutParams);
			imageView.setPadding(mSpaceInPx, 0, 0, 0);
			imageView.setImageResource(R.drawable.ic_music_nav_normal);
			imageView.setClickable(false);
			NavigateItems.this.addView(imageView);
		}
	}

	public void setPosition(int pos) {
		if (pos < 0)
			pos = 0;
		else if (pos >= mCount)
			pos = mCount - 1;
		// The old child is reset before mPosition moves, so only one image shows the mark at a
		// time.
		setCurrentImageResource(R.drawable.ic_music_nav_normal);
		mPosition = pos;
		setCurrentImageResource(R.drawable.ic_music_nav_mark);
	}

	private void setCurrentImageResource(int resId) {
		// Child indices match item positions because the images are the only children added.
		ImageView iv = (ImageView) getChildAt(mPosition);
		iv.setImageResource(resId);
	}

	public int getPosition() {
		return mPosition;
	}

	/**
	 * Change items count
	 * 
	 * @param count
	 */
	public void setCount(int count) {
		if (count < 1) {
			throw new RuntimeException(
					"The count is too small,must be bigger than 2.");
		}

		if (count > mCount) {
			addImageViews(count - mCount);
		} else if (count < mCount) {
			// Removes trailing images from index count onward, e.g. going from 5 to 3 removes
			// children 3 and 4.
			removeViews(count, mCount - count);
		}
		mCount = count;

		// Auto set position
		if (mPosition > mCount - 1) {
			mPosition = mCount - 1;
			setCurrentImageResource(R.drawable.ic_music_nav_mark);
		}
	}

}
