package ca.lanteria.mobile.pageddragdropgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Scrolls horizontally over a DragDropGrid whose pages are each as wide as this view. A swipe
 * settles on a page: the next or previous one once it is dragged more than a quarter of a page,
 * the same one otherwise. The OnPageChangedListener is told of every page change.
 */
public class PagedDragDropGrid extends HorizontalScrollView implements View.OnLongClickListener {

	protected DragDropGrid grid;

	/**
	 * Background resource of the grid, -1 for none
	 */
	protected int xmlRes = -1;

	private OnPageChangedListener pageChangedListener;
	private int currentPage = 0;

	public PagedDragDropGrid(Context context) {
		super(context);
		init();
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setHorizontalScrollBarEnabled(false);
		initGrid();
		// Long presses on the grid come here first, so subclasses can refuse them
		grid.setOnLongClickListener(this);
	}

	/**
	 * Creates the grid and adds it as the only child
	 */
	protected void initGrid() {
		grid = new DragDropGrid(getContext());
		if (xmlRes != -1) {
			grid.setBackgroundResource(xmlRes);
		}
		addView(grid);
	}

	/**
	 * Rebuilds the grid from the adapter. The current page is kept if the adapter still has it.
	 */
	public void setAdapter(PagedDragDropGridAdapter adapter) {
		grid.setAdapter(adapter);
		scrollToPage(Math.max(0, Math.min(currentPage, adapter.pageCount() - 1)));
	}

	/**
	 * The listener is given the item view that was tapped
	 */
	public void setClickListener(OnClickListener listener) {
		grid.setClickListener(listener);
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		pageChangedListener = listener;
	}

	@Override
	public boolean onLongClick(View v) {
		return grid.onLongClick(v);
	}

	/**
	 * Scrolls smoothly to the given page and tells the listener if the page changed
	 */
	void scrollToPage(int page) {
		smoothScrollTo(page * getWidth(), 0);
		if (page != currentPage) {
			currentPage = page;
			if (pageChangedListener != null) {
				pageChangedListener.onPageChanged(this, page);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The grid is given the width of one page; it makes itself that wide times its page count
		grid.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// A new width moves the page edges, so the current page is shown again
			scrollTo(currentPage * getWidth(), 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int moved = getScrollX() - currentPage * getWidth();
			int page = currentPage;
			if (moved > getWidth() / 4) {
				page++;
			} else if (moved < -getWidth() / 4) {
				page--;
			}
			if (grid.adapter != null) {
				scrollToPage(Math.max(0, Math.min(page, grid.adapter.pageCount() - 1)));
			}
		}
		return handled;
	}
}
