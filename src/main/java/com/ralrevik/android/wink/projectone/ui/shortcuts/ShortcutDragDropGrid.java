/*
 * Extends the library drag-and-drop grid with a rearranging flag and an on/off switch for touch
 * handling. A long click sets the flag, which stays true until the gesture ends with an up or
 * cancel event. While the grid is disabled it intercepts every touch, so its children never
 * receive one.
 */
package com.ralrevik.android.wink.projectone.ui.shortcuts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ca.lanteria.mobile.pageddragdropgrid.DragDropGrid;

public class ShortcutDragDropGrid extends DragDropGrid {
    private boolean mIsRearranging = false;
    private boolean mIsEnabled = true;

    public ShortcutDragDropGrid(Context context) {
        super(context);
    }

    public ShortcutDragDropGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutDragDropGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isRearranging() {
        return mIsRearranging;
    }

    // Centers the dragged view on the touch x and vertically in its parent
    @Override
    protected final void a(int newLeft, int newTop) {
        View mDraggedView = getDraggedView();
        int draggedViewWidth = mDraggedView.getMeasuredWidth();
        int draggedViewHeight = mDraggedView.getMeasuredHeight();
        int parentViewHeight = ((View) mDraggedView.getParent()).getMeasuredHeight();
        // Example: a 100 px wide view dragged to x 250 gets a left edge of 200. In a 400 px tall
        // parent the top becomes 200 - 50 + 30 = 180, whatever newTop was passed in.
        newLeft -= (draggedViewWidth / 2);
        newTop = (parentViewHeight / 2) - (draggedViewHeight / 2) + 30;
        mDraggedView.layout(newLeft, newTop, newLeft + draggedViewWidth, newTop + draggedViewHeight);
    }

    @Override
    public boolean onLongClick(View v) {
        mIsRearranging = true;
        return super.onLongClick(v);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch ((event.getAction() & MotionEvent.ACTION_MASK)) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Both up and cancel end the gesture, so a drag interrupted by the system does not
                // leave isRearranging stuck at true.
                mIsRearranging = false;
                break;
        }
        return super.onTouch(v, event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true here takes the event stream away from child views, so a disabled grid
        // swallows taps and long presses aimed at its cells. When enabled, the library's own logic
        // decides.
        return !mIsEnabled || super.onInterceptTouchEvent(ev);
    }

    public void enable(boolean enable) {
        mIsEnabled = enable;
    }
}
