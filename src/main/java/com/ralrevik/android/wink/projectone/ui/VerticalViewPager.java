/*
 * Lays out each adapter page as a full-size child at position × height and moves between pages by
 * changing the scroll offset. mCurItem drives everything: setCurrentItem clamps it, populate keeps
 * the adapter items within the offscreen limit around it, and onLayout scrolls to it whenever no
 * settle or drag is running. Touch handling runs idle, dragging, settling, idle:
 * onInterceptTouchEvent takes over a mostly vertical move the page content cannot absorb,
 * onTouchEvent scrolls by the finger delta, and release picks a target page that a Scroller
 * animates to through computeScroll.
 */
package com.ralrevik.android.wink.projectone.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager that stacks the pages of a PagerAdapter vertically, one screen high each. Pages are
 * created through the adapter while they are within the offscreen limit of the current page and
 * destroyed once they leave it. While scrolling is enabled, a vertical drag moves the pages and a
 * fling or the drag distance picks the page to settle on.
 */
public class VerticalViewPager extends ViewGroup {

    /**
     * Called from this class only: onPageScrolled on every scroll change, onPageSelected when
     * setCurrentItem lands on a different page, onPageScrollStateChanged through setScrollState.
     */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int SCROLL_STATE_SETTLING = 2;

    // Duration of the settle after a drag or fling, in ms
    private static final int SETTLE_DURATION = 300;

    /**
     * Links an adapter item object to its page index; the object's view is matched back with
     * isViewFromObject.
     */
    private static class Page {
        Object object;
        int position;
    }

    /**
     * Pages currently instantiated, at most one per position; after populate every entry lies
     * within mOffscreenPageLimit of mCurItem.
     */
    private final List<Page> mPages = new ArrayList<>();
    private PagerAdapter mAdapter;
    private OnPageChangeListener mListener;
    private int mCurItem;
    private int mOffscreenPageLimit = 1;
    private boolean mScrollingEnabled = true;
    private int mScrollState = SCROLL_STATE_IDLE;

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    /**
     * Down point of the current gesture, used for the slop and direction checks.
     */
    private float mInitialX;
    private float mInitialY;
    /**
     * Y of the previous move, so each move scrolls by the distance since the last one rather than
     * since the down event.
     */
    private float mLastY;

    public VerticalViewPager(Context context) {
        super(context);
        initPager(context);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPager(context);
    }

    private void initPager(Context context) {
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * The old adapter's pages are all destroyed in one startUpdate/finishUpdate pass before the
     * new adapter is populated from page 0 at scroll offset 0.
     */
    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.startUpdate(this);
            for (Page page : mPages) {
                mAdapter.destroyItem(this, page.position, page.object);
            }
            mAdapter.finishUpdate(this);
            mPages.clear();
        }
        mAdapter = adapter;
        mCurItem = 0;
        scrollTo(0, 0);
        populate();
        requestLayout();
    }

    public void setOffscreenPageLimit(int limit) {
        // Values below 1 become 1, so at least one neighbour on each side stays instantiated where
        // it exists.
        mOffscreenPageLimit = Math.max(limit, 1);
        populate();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public void enableScrolling(boolean enable) {
        mScrollingEnabled = enable;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, 0);
    }

    /**
     * Moves to the page, scrolling there in durationMs; 0 jumps straight to it.
     */
    public void setCurrentItem(int item, int durationMs) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        // Out-of-range items are clamped: with 5 pages, 7 becomes 4 and -2 becomes 0.
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = item != mCurItem;
        mCurItem = item;
        populate();
        // Each page is one view height tall, so with a height of 800 page 2 starts at scroll Y
        // 1600.
        int destY = item * getHeight();
        if (getHeight() == 0 || durationMs <= 0) {
            // Before the first layout the position is applied in onLayout
            mScroller.abortAnimation();
            scrollTo(0, destY);
            setScrollState(SCROLL_STATE_IDLE);
        } else {
            // Animates from the current offset by the remaining distance; computeScroll applies
            // each step and returns the state to idle when done.
            mScroller.startScroll(0, getScrollY(), 0, destY - getScrollY(), durationMs);
            setScrollState(SCROLL_STATE_SETTLING);
            postInvalidateOnAnimation();
        }
        // Fires after the move has been applied or started, and only when the index differs from
        // the previous one.
        if (changed && mListener != null) {
            mListener.onPageSelected(item);
        }
    }

    private void populate() {
        if (mAdapter == null) {
            return;
        }
        // The window is mCurItem plus or minus the limit, clipped to the adapter: current 3, limit
        // 1 and 10 pages give 2..4, current 0 gives 0..1; with no pages last is -1 and nothing is
        // created.
        int first = Math.max(0, mCurItem - mOffscreenPageLimit);
        int last = Math.min(mAdapter.getCount() - 1, mCurItem + mOffscreenPageLimit);
        mAdapter.startUpdate(this);
        // Walks backwards so removing an entry does not shift the entries still to be visited.
        for (int i = mPages.size() - 1; i >= 0; i--) {
            Page page = mPages.get(i);
            if (page.position < first || page.position > last) {
                mAdapter.destroyItem(this, page.position, page.object);
                mPages.remove(i);
            }
        }
        Object primary = null;
        for (int position = first; position <= last; position++) {
            Page page = pageAt(position);
            if (page == null) {
                page = new Page();
                page.position = position;
                page.object = mAdapter.instantiateItem(this, position);
                mPages.add(page);
            }
            if (position == mCurItem) {
                primary = page.object;
            }
        }
        mAdapter.setPrimaryItem(this, mCurItem, primary);
        mAdapter.finishUpdate(this);
    }

    private Page pageAt(int position) {
        for (Page page : mPages) {
            if (page.position == position) {
                return page;
            }
        }
        return null;
    }

    /**
     * Linear search by adapter identity; a child with no matching page is skipped by onLayout.
     */
    private Page pageForChild(View child) {
        for (Page page : mPages) {
            if (mAdapter.isViewFromObject(child, page.object)) {
                return page;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec size for EXACTLY and AT_MOST and 0 for UNSPECIFIED; every
        // child is then measured to exactly the pager's size.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Page page = pageForChild(child);
            if (page != null) {
                // With height 800, page 2 occupies 1600..2400 in scroll coordinates.
                int top = page.position * height;
                child.layout(0, top, width, top + height);
            }
        }
        // Keeps the current page in view after the first layout or a size change
        if (mScroller.isFinished() && mScrollState != SCROLL_STATE_DRAGGING) {
            scrollTo(0, mCurItem * height);
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset advances the Scroller; posting another frame keeps the settle
        // running until it finishes.
        if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (mScrollState == SCROLL_STATE_SETTLING) {
            // Reached on the first frame after the Scroller finishes, which ends a settle.
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int height = getHeight();
        if (mListener != null && height > 0) {
            // Example: t 1000 with height 800 gives position 1, 200 offset pixels and an offset of
            // 0.25.
            int position = t / height;
            int offsetPixels = t - position * height;
            mListener.onPageScrolled(position, offsetPixels / (float) height, offsetPixels);
        }
    }

    private void setScrollState(int state) {
        if (mScrollState != state) {
            mScrollState = state;
            if (mListener != null) {
                mListener.onPageScrollStateChanged(state);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves every event to the children while scrolling is off or no adapter
        // is set.
        if (!mScrollingEnabled || mAdapter == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = ev.getX();
                mInitialY = ev.getY();
                mLastY = mInitialY;
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    // Catch the settling pages and keep dragging them
                    mScroller.abortAnimation();
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mScrollState != SCROLL_STATE_DRAGGING) {
                    float dy = ev.getY() - mInitialY;
                    float dx = ev.getX() - mInitialX;
                    // A page content that can still scroll that way keeps the gesture
                    if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)
                            && !canScroll(this, false, (int) dy, (int) ev.getX(), (int) ev.getY())) {
                        mLastY = ev.getY();
                        startDrag();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // Once dragging, returning true makes the framework send a cancel to the child and the
        // rest of the gesture to onTouchEvent; velocity tracking starts with the move that began
        // the drag.
        if (mScrollState == SCROLL_STATE_DRAGGING) {
            trackVelocity(ev);
        }
        return mScrollState == SCROLL_STATE_DRAGGING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With scrolling off, no adapter or no pages, the touch is not consumed.
        if (!mScrollingEnabled || mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = ev.getX();
                mInitialY = ev.getY();
                mLastY = mInitialY;
                mScroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                // Reached when no child took the down event; here only the vertical distance is
                // checked, with no direction test.
                if (mScrollState != SCROLL_STATE_DRAGGING && Math.abs(ev.getY() - mInitialY) > mTouchSlop) {
                    mLastY = ev.getY();
                    startDrag();
                }
                if (mScrollState == SCROLL_STATE_DRAGGING) {
                    // Clamps the offset to the first and last page: with 3 pages of 800, 0..1600.
                    int maxY = (mAdapter.getCount() - 1) * getHeight();
                    // A finger moving up (smaller Y) increases the scroll offset and brings later
                    // pages into view.
                    int y = getScrollY() + (int) (mLastY - ev.getY());
                    mLastY = ev.getY();
                    scrollTo(0, Math.max(0, Math.min(y, maxY)));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mScrollState == SCROLL_STATE_DRAGGING) {
                    // Velocity in pixels per second, capped at the system's maximum fling
                    // velocity.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float velocity = mVelocityTracker.getYVelocity();
                    int height = Math.max(getHeight(), 1);
                    int target;
                    // Example with height 800 and scroll Y 900: a fast upward fling gives 900/800
                    // + 1 = 2, a fast downward one 1, a slow release round(1.125) = 1;
                    // setCurrentItem clamps the result.
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        // An upward fling shows the next page, a downward one the page above
                        target = getScrollY() / height + (velocity < 0 ? 1 : 0);
                    } else {
                        target = Math.round(getScrollY() / (float) height);
                    }
                    // endDrag runs first so the state leaves dragging before setCurrentItem sets
                    // settling.
                    endDrag();
                    setCurrentItem(target, SETTLE_DURATION);
                } else {
                    endDrag();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mScrollState == SCROLL_STATE_DRAGGING) {
                    endDrag();
                    // A cancelled drag settles on the nearest page, with no fling test.
                    setCurrentItem(Math.round(getScrollY() / (float) Math.max(getHeight(), 1)), SETTLE_DURATION);
                } else {
                    endDrag();
                }
                break;
        }
        return true;
    }

    private void startDrag() {
        setScrollState(SCROLL_STATE_DRAGGING);
        if (getParent() != null) {
            // Stops ancestors from taking the gesture while the pages are dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void endDrag() {
        // The tracker is released after every gesture; trackVelocity obtains a new one on the next
        // event.
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        // setCurrentItem then moves the state on to settling or idle
        if (mScrollState == SCROLL_STATE_DRAGGING) {
            // Set without setScrollState, so listeners hear no idle here and usually go straight
            // from dragging to settling.
            mScrollState = SCROLL_STATE_IDLE;
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    /**
     * Whether a view under (x, y) inside v (v itself when checkV) can scroll vertically against a
     * finger movement of dy.
     */
    private boolean canScroll(View v, boolean checkV, int dy, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            // Children are checked from last to first, so the topmost drawn child under the point
            // wins; the point is shifted by the group's scroll and the child's left and top into
            // the child's own coordinates.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE
                        && x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, true, dy, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        // A finger moving down (dy > 0) asks whether content can scroll toward its top,
        // canScrollVertically(-dy); v itself counts only when checkV is true.
        return checkV && v.canScrollVertically(-dy);
    }
}
