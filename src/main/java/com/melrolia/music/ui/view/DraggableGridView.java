/*
 * Lets the user reorder grid items during a platform drag-and-drop. As the drag location moves
 * over a new cell, the items between the dragged item and that cell slide one cell with translate
 * animations. When the first animation of that batch ends, the listener is told to exchange the
 * two positions and the dragging position moves to the target. The caller must set the dragging
 * position before the drag starts. A configurable number of leading and trailing items are never
 * accepted as targets, and the grid auto-scrolls in small steps while the pointer is near its top
 * or bottom edge.
 */
package com.melrolia.music.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;

import com.melrolia.music.utls.MusicLog;

public class DraggableGridView extends GridView {
    private static final String TAG = "Music@DraggableGridView";
    /**
     * Distance in pixels from the top or bottom edge within which a drag location triggers
     * auto-scroll.
     */
    private static final int THRESHHOLD = 100;

    /**
     * Adapter position of the item being dragged; -1 when no drag is in progress.
     */
    private int mDraggingPos = -1;
    /**
     * Last adapter position the drag hovered over; used to ignore repeated location events over
     * the same cell.
     */
    private int mPrevLocPos = -1;

    public interface OnExchangePositionListener {
        public void onExchangePositionListener(int posFrom, int posTo);
    }

    private OnExchangePositionListener mListener;

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        int height = this.getMeasuredHeight();

        switch (event.getAction()) {
        // Returning true for this action, as the break below does, is what keeps this view
        // receiving the drag's later events.
        case DragEvent.ACTION_DRAG_STARTED:
            MusicLog.d(TAG, "@onDragEvent mDraggingPosition = " + mDraggingPos);
            break;
        case DragEvent.ACTION_DROP:
            // pointToPosition returns -1 when the drop point is not over any item.
            int locationPosition = pointToPosition((int) event.getX(), (int) event.getY());
            int index;
            // Dropping outside an item or onto a fixed head item falls back to the last hovered
            // position; subtracting the first visible position turns an adapter position into a
            // child index.
            if (locationPosition == -1 || locationPosition < getHeadFixedlyCount()) {
                index = mPrevLocPos - getFirstVisiblePosition();
            } else {
                index = locationPosition - getFirstVisiblePosition();
            }

            getChildAt(index);
            break;
        case DragEvent.ACTION_DRAG_LOCATION:
            // need handle scrolling view before handling position.
            float locY = event.getY();
            // For example, with height 1000 and locY 950, 1000 - 950 = 50 is under 100, so the
            // grid scrolls down.
            if ((height - locY) < THRESHHOLD) {
                scrollDown();
            } else if ((height - locY) > (height - THRESHHOLD)) {
                scrollUp();
            }

            int locationPosition2 = pointToPosition((int) event.getX(), (int) event.getY());
            // Hovering over a gap or over the same cell as last time changes nothing, and
            // mPrevLocPos stays as it was.
            if (locationPosition2 == -1 || locationPosition2 == mPrevLocPos) {
                // do nothing
                break;
            }
            // the fixed items at both ends can't be rearranged.
            if (locationPosition2 < getHeadFixedlyCount()
                    || locationPosition2 >= getCount() - getTailFixedlyCount()) {
                break;
            }
            MusicLog.d(TAG, "@onDragEvent locationPosition = " + locationPosition2);
            // The dragged item lies after the target, so every item from the target up to, but not
            // including, the dragged item shifts one cell forward. For example, with first visible
            // 0, dragging 6 and target 4, children 4 and 5 animate, then the listener gets (6, 4)
            // and mDraggingPos becomes 4.
            if (mDraggingPos > locationPosition2) {
                MusicLog.d(TAG, "@onDragEvent move to next mDraggingPos = " + mDraggingPos);
                final int locPos = locationPosition2;
                // These are child indices relative to the first visible item, because getChildAt
                // indexes only the visible children.
                int firstVisiblePosition = locationPosition2 - getFirstVisiblePosition();
                int lastVisiblePosition = mDraggingPos - getFirstVisiblePosition();
                for (int i = firstVisiblePosition; i < lastVisiblePosition; i++) {
                    if (i == firstVisiblePosition) {
                        animateToNext(i, new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation anim) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                MusicLog.d(TAG, "+onAnimationEnd moveToNext locPos = " + locPos);
                                if (mListener != null) {
                                    // mDraggingPos is read when the animation ends, not when the
                                    // drag event arrived.
                                    mListener.onExchangePositionListener(mDraggingPos, locPos);
                                }
                                mDraggingPos = locPos;
                                mPrevLocPos = locPos;
                                MusicLog.d(TAG, "-onAnimationEnd moveToNext mDraggingPos = "
                                        + mDraggingPos);
                            }
                        });
                    } else {
                        animateToNext(i, null);
                    }
                }
            } else if (mDraggingPos < locationPosition2) {
                MusicLog.d(TAG, "@onDragEvent move to prev mDraggingPos = " + mDraggingPos);
                final int locPos = locationPosition2;
                int firstVisiblePosition = mDraggingPos - getFirstVisiblePosition();
                int lastVisiblePosition = locationPosition2 - getFirstVisiblePosition();
                for (int i = lastVisiblePosition; i > firstVisiblePosition; i--) {
                    if (i == lastVisiblePosition) {
                        animateToPrev(i, new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation anim) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                MusicLog.d(TAG, "@onAnimationEnd moveToPrev locPos = " + locPos);
                                if (mListener != null) {
                                    mListener.onExchangePositionListener(mDraggingPos, locPos);
                                }
                                mDraggingPos = locPos;
                                MusicLog.d(TAG, "@onAnimationEnd moveToPrev mDraggingPos = "
                                        + mDraggingPos);
                            }
                        });
                    } else {
                        animateToPrev(i, null);
                    }
                }
            }
            // Recorded at once, although mDraggingPos changes only after the animation ends, so
            // later events over this same cell are ignored while the animation runs.
            mPrevLocPos = locationPosition2;
            break;
        case DragEvent.ACTION_DRAG_ENDED:
            MusicLog.d(TAG, "@onDragEvent ended mPrevLocPos = " + mPrevLocPos);
            int lastIndex = mPrevLocPos - getFirstVisiblePosition();
            MusicLog.d(TAG, "@onDragEvent ended lastIndex = " + lastIndex);
            getChildAt(lastIndex);
            // Both are reset, so the next drag needs a fresh setDraggingPosition call.
            mDraggingPos = -1;
            mPrevLocPos = -1;
            break;
        default:
            // Any other drag action gets GridView's default handling.
            return super.onDragEvent(event);
        }
        return true;
    }

    public void scrollUp() {
        // Moves 10 pixels over 2 ms per drag location event; the negative distance scrolls toward
        // the start of the grid.
        this.smoothScrollBy(-10, 2);
    }

    public void scrollDown() {
        this.smoothScrollBy(10, 2);
    }

    /**
     * Slides the child at this child index into the next child's cell. The last visible child has
     * no next cell, so its offset is derived from the preceding child instead.
     */
    private void animateToNext(int position, Animation.AnimationListener listener) {
        MusicLog.d(TAG, "+animateToNext index = " + position);
        View thisView = getChildAt(position);
        if (thisView == null) {
            return;
        }
        float h = 0;
        float v = 0;
        if (position >= getChildCount() - 1) {
            View preChildView = getChildAt(position - 1);
            if (preChildView == null) {
                return;
            }

            h = preChildView.getLeft() - thisView.getLeft();
            v = preChildView.getBottom() + getHorizontalSpacing() - thisView.getTop();
        } else {
            View nextChildView = getChildAt(position + 1);
            if (nextChildView == null) {
                return;
            }
            MusicLog.d(TAG, "@animateToNext childCount = " + getChildCount() + ",nextView = "
                    + nextChildView);
            h = nextChildView.getLeft() - thisView.getLeft();
            v = nextChildView.getTop() - thisView.getTop();
        }

        // fillAfter keeps the child drawn at its translated spot after the 200 ms run; its layout
        // position does not change, so the move lasts only if the adapter is reordered through the
        // listener.
        TranslateAnimation anima = new TranslateAnimation(0, h, 0, v);
        anima.setDuration(200);
        anima.setFillAfter(true);
        anima.setFillBefore(false);
        anima.setFillEnabled(true);
        if (listener != null) {
            anima.setAnimationListener(listener);
        }
        thisView.startAnimation(anima);
    }

    private void animateToPrev(int position, Animation.AnimationListener listener) {
        MusicLog.d(TAG, "+animateToPrev index = " + position);

        View thisView = getChildAt(position);
        if (thisView == null) {
            return;
        }
        float h = 0;
        float v = 0;
        // Child 0 has no preceding child, so its offset is derived from the next child instead.
        if (position == 0) {
            View nextChildView = getChildAt(position + 1);
            if (null == nextChildView)
                return;
            h = nextChildView.getLeft() - thisView.getLeft();
            v = nextChildView.getTop() + getHorizontalSpacing() - thisView.getBottom();
        } else {
            View preChildView = getChildAt(position - 1);
            if (preChildView == null) {
                return;
            }
            h = preChildView.getLeft() - thisView.getLeft();
            v = preChildView.getTop() - thisView.getTop();
        }

        TranslateAnimation anima = new TranslateAnimation(0, h, 0, v);
        // This runs for 100 ms, half as long as the forward animation.
        anima.setDuration(100);
        anima.setFillAfter(true);
        anima.setFillBefore(false);
        anima.setFillEnabled(true);

        if (listener != null)
            anima.setAnimationListener(listener);

        thisView.startAnimation(anima);
    }

    public void setOnExchangePositionListener(OnExchangePositionListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Must hold the dragged item's adapter position before the drag starts, because each move's
     * direction is decided by comparing the hovered position against it.
     */
    public void setDraggingPosition(int pos) {
        mDraggingPos = pos;
    }

    public int getDraggingPosition() {
        return mDraggingPos;
    }

    /**
     * By default the first three positions and the last one cannot be drag targets.
     */
    private int mHeadFixedlyCount = 3;
    private int mTailFixedlyCount = 1;

    public int getHeadFixedlyCount() {
        return mHeadFixedlyCount;
    }

    public void setHeadFixedlyCount(int headFixedlyCount) {
        this.mHeadFixedlyCount = headFixedlyCount;
    }

    public int getTailFixedlyCount() {
        return mTailFixedlyCount;
    }

    public void setTailFixedlyCount(int tailFixedlyCount) {
        this.mTailFixedlyCount = tailFixedlyCount;
    }
}
