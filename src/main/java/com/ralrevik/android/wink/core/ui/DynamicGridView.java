package com.ralrevik.android.wink.core.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView whose cells are reordered by dragging. The host starts a drag from a long press
 * (startDrag); a copy of the cell then follows the finger, and each cell it passes over is swapped
 * in through the adapter, which must be a ColumnReorderable. Lifting the finger drops the cell and
 * tells the DropListener.
 */
public class DynamicGridView extends GridView {

    public interface DragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    public interface DropListener {
        void onActionDrop();
    }

    public boolean dragEnabled = true;
    public boolean wobbleEnabled = true;
    public boolean dragging;
    public DragListener dragListener;
    private DropListener mDropListener;

    private BitmapDrawable mHoverCell;
    private Rect mHoverBounds;
    private int mMobilePosition = INVALID_POSITION;
    private int mDownX, mDownY;
    private List<ObjectAnimator> mWobbleAnimators = new ArrayList<ObjectAnimator>();

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static boolean isWobbleSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public void setOnDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setOnDropListener(DropListener dropListener) {
        mDropListener = dropListener;
    }

    public void setWobbleInEditMode(boolean wobble) {
        wobbleEnabled = wobble;
    }

    /**
     * Rocks every visible cell back and forth until resetDrag.
     */
    public void startWobble() {
        for (int i = 0; i < getChildCount(); i++) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(getChildAt(i), "rotation", -2f, 2f);
            animator.setDuration(180);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
            mWobbleAnimators.add(animator);
        }
    }

    /**
     * Lifts the cell at position: an image of it follows the finger and the cell itself is hidden.
     */
    public void startDrag(int position) {
        View cell = getChildAt(position - getFirstVisiblePosition());
        Bitmap bitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(bitmap));
        mHoverBounds = new Rect(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom());
        mHoverCell = new BitmapDrawable(getResources(), bitmap);
        mHoverCell.setBounds(mHoverBounds);
        mMobilePosition = position;
        cell.setVisibility(INVISIBLE);
        dragListener.onDragStarted(position);
    }

    /**
     * Drops any lifted cell, stops the wobble and leaves drag mode.
     */
    public void resetDrag() {
        dropHoverCell();
        for (ObjectAnimator animator : mWobbleAnimators) {
            animator.cancel();
        }
        mWobbleAnimators.clear();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setRotation(0);
        }
        dragging = false;
    }

    private void dropHoverCell() {
        mHoverCell = null;
        mMobilePosition = INVALID_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(VISIBLE);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int) event.getX();
                mDownY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging && mHoverCell != null) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    Rect bounds = new Rect(mHoverBounds);
                    bounds.offset(x - mDownX, y - mDownY);
                    mHoverCell.setBounds(bounds);
                    invalidate();

                    // The cell under the finger swaps places with the lifted one.
                    int target = pointToPosition(x, y);
                    if (target != INVALID_POSITION && target != mMobilePosition) {
                        ((ColumnReorderable) getAdapter()).reorderItems(mMobilePosition, target);
                        dragListener.onDragPositionsChanged(mMobilePosition, target);
                        mMobilePosition = target;
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dropHoverCell();
                    if (mDropListener != null) {
                        mDropListener.onActionDrop();
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Keeps the lifted item's cell hidden after the adapter has reordered and rebound the cells.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (mHoverCell != null) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setVisibility(getFirstVisiblePosition() + i == mMobilePosition ? INVISIBLE : VISIBLE);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHoverCell != null) {
            mHoverCell.draw(canvas);
        }
    }
}
