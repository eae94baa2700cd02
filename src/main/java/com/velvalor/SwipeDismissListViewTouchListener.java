/*
 * Follows one touch gesture at a time. ACTION_DOWN picks the row under the finger if canDismiss
 * allows it, a sideways move beyond the touch slop turns the gesture into a swipe that shifts the
 * row, and ACTION_UP decides whether to dismiss. mPaused is set only by the listener from
 * makeScrollListener, so that listener must also be set on the list for the pause to work. The row
 * is always shifted back at the end, and onDismiss always receives an array of exactly one
 * position.
 */
package com.velvalor;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a list row be swiped sideways: released past half its width it is dismissed through
 * DismissCallbacks with its list position, otherwise it slides back. Swiping is paused while the
 * list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * Distance in pixels that a sideways move must exceed before the gesture counts as a swipe.
     */
    private final int mSlop;

    private boolean mPaused;
    private boolean mSwiping;
    private float mDownX;
    private View mDownView;
    /**
     * Not reset when a gesture ends; it is only read when a dismiss happens, and that requires a
     * row picked on the down.
     */
    private int mDownPosition = ListView.INVALID_POSITION;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        mListView = listView;
        mCallbacks = callbacks;
        mSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger-driven scroll pauses swiping; a fling or an idle list clears the
                // pause.
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownView = null;
            mSwiping = false;
            if (mPaused) {
                // Every down returns false, so the list still receives it for clicks and
                // scrolling.
                return false;
            }
            int position = mListView.pointToPosition((int) ev.getX(), (int) ev.getY());
            if (position != ListView.INVALID_POSITION && mCallbacks.canDismiss(position)) {
                // getChildAt counts only visible children, so position 12 with first visible 10
                // gives child 2.
                mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                mDownPosition = position;
                mDownX = ev.getX();
            }
            return false;

        case MotionEvent.ACTION_MOVE:
            if (mDownView == null || mPaused) {
                return false;
            }
            float deltaX = ev.getX() - mDownX;
            if (Math.abs(deltaX) > mSlop) {
                mSwiping = true;
                // Once the gesture is a swipe, this stops the list from taking over the gesture as
                // a scroll.
                mListView.requestDisallowInterceptTouchEvent(true);
            }
            if (mSwiping) {
                mDownView.setTranslationX(deltaX);
                return true;
            }
            return false;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Cancel never dismisses. The width is read only when mSwiping is true, which needs a
            // row picked on the down, so mDownView is not null there. A 400-pixel row needs a move
            // of more than 200 pixels, since the width is halved with integer division.
            boolean dismiss = mSwiping && ev.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.abs(ev.getX() - mDownX) > mDownView.getWidth() / 2;
            boolean swiped = mSwiping;
            if (mDownView != null) {
                // The row snaps back even when it is dismissed; onDismiss is expected to remove
                // the entry.
                mDownView.setTranslationX(0);
            }
            mDownView = null;
            mSwiping = false;
            if (dismiss) {
                mCallbacks.onDismiss(mListView, new int[] { mDownPosition });
            }
            // True only when the gesture was a swipe, so plain taps and scrolls stay with the
            // list.
            return swiped;
        }
        return false;
    }
}
