package ca.lanteria.mobile.pageddragdropgrid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The pages of a PagedDragDropGrid side by side, each holding the adapter's items in rows and
 * columns. A long press picks up the item under the finger. It follows the finger, swaps places
 * with an item of its page it is dragged over, and is moved to the last place of the previous or
 * next page when taken to the edge of its page. Dropping it tells the adapter the swaps are done.
 */
public class DragDropGrid extends ViewGroup implements View.OnTouchListener, View.OnLongClickListener {

	/**
	 * At either edge, one page width divided by this is the zone that turns the page
	 */
	private static final int EDGE_DIVIDER = 10;

	/**
	 * The item views in display order, page after page
	 */
	public List<View> views = new ArrayList<View>();

	PagedDragDropGridAdapter adapter;
	private OnClickListener clickListener;
	/**
	 * Index in views of the dragged item, -1 while none is dragged
	 */
	private int dragged = -1;
	/**
	 * True while the finger is in an edge zone, so a page turns only once per entry into the zone
	 */
	private boolean atEdge;
	private int lastTouchX;
	private int lastTouchY;
	private int pageWidth;
	private int cellWidth;
	private int cellHeight;

	public DragDropGrid(Context context) {
		super(context);
		setOnTouchListener(this);
	}

	public DragDropGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	public DragDropGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnTouchListener(this);
	}

	void setAdapter(PagedDragDropGridAdapter adapter) {
		this.adapter = adapter;
		dragged = -1;
		views.clear();
		removeAllViews();
		for (int page = 0; page < adapter.pageCount(); page++) {
			for (int index = 0; index < adapter.itemCountInPage(page); index++) {
				View view = adapter.view(page, index);
				views.add(view);
				addView(view);
			}
		}
	}

	void setClickListener(OnClickListener listener) {
		clickListener = listener;
	}

	protected View getDraggedView() {
		return views.get(dragged);
	}

	/**
	 * Lays out the dragged view centered on the given point
	 */
	protected void a(int x, int y) {
		View view = getDraggedView();
		int left = x - view.getMeasuredWidth() / 2;
		int top = y - view.getMeasuredHeight() / 2;
		view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
	}

	/**
	 * Picks up the item under the last touch, if any
	 */
	@Override
	public boolean onLongClick(View v) {
		int index = indexAt(lastTouchX, lastTouchY);
		if (index == -1) {
			return false;
		}
		dragged = index;
		// A press inside an edge zone must leave it before it can turn the page
		atEdge = true;
		bringChildToFront(views.get(index));
		// Keeps the pager (and any parent) from taking the drag's moves as a scroll
		getParent().requestDisallowInterceptTouchEvent(true);
		adapter.draggingStarted();
		a(lastTouchX, lastTouchY);
		return true;
	}

	/**
	 * Follows the dragged item. Returns false, so taps and long presses are still detected by
	 * the view itself.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		lastTouchX = (int) event.getX();
		lastTouchY = (int) event.getY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_MOVE:
				if (dragged != -1) {
					a(lastTouchX, lastTouchY);
					dragTo(lastTouchX, lastTouchY);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragged != -1) {
					drop();
				}
				break;
		}
		return false;
	}

	/**
	 * While an item is dragged, its touches stay here and do not reach the children
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return dragged != -1;
	}

	/**
	 * A tap on an item hands that item's view to the click listener
	 */
	@Override
	public boolean performClick() {
		int index = indexAt(lastTouchX, lastTouchY);
		if (clickListener != null && index != -1) {
			clickListener.onClick(views.get(index));
		}
		return super.performClick();
	}

	private void dragTo(int x, int y) {
		int page = pageOf(dragged);
		int first = firstIndexOf(page);
		int slot = slotAt(page, x, y);
		if (slot != -1 && first + slot != dragged) {
			adapter.swapItems(page, dragged - first, slot);
			Collections.swap(views, dragged, first + slot);
			dragged = first + slot;
			requestLayout();
		}

		int xInPage = x - page * pageWidth;
		int edge = pageWidth / EDGE_DIVIDER;
		if (xInPage >= edge && xInPage <= pageWidth - edge) {
			atEdge = false;
		} else if (!atEdge) {
			atEdge = true;
			if (xInPage < edge && page > 0) {
				moveToPage(page, page - 1);
			} else if (xInPage > pageWidth - edge && page < adapter.pageCount() - 1) {
				moveToPage(page, page + 1);
			}
		}
	}

	/**
	 * Moves the dragged item to the last place of the new page; the items in between shift by one
	 * place, so each page keeps its item count
	 */
	private void moveToPage(int page, int newPage) {
		int slot = dragged - firstIndexOf(page);
		int target;
		if (newPage < page) {
			target = firstIndexOf(page) - 1;
			adapter.moveItemToPreviousPage(page, slot);
		} else {
			target = firstIndexOf(newPage) + adapter.itemCountInPage(newPage) - 1;
			adapter.moveItemToNextPage(page, slot);
		}
		views.add(target, views.remove(dragged));
		dragged = target;
		requestLayout();
		((PagedDragDropGrid) getParent()).scrollToPage(newPage);
	}

	private void drop() {
		int page = pageOf(dragged);
		int slot = dragged - firstIndexOf(page);
		dragged = -1;
		requestLayout();
		adapter.swapItemsCompleted(page, slot);
	}

	private int pageOf(int index) {
		int page = 0;
		while (index >= adapter.itemCountInPage(page)) {
			index -= adapter.itemCountInPage(page);
			page++;
		}
		return page;
	}

	private int firstIndexOf(int page) {
		int first = 0;
		for (int p = 0; p < page; p++) {
			first += adapter.itemCountInPage(p);
		}
		return first;
	}

	/**
	 * The slot of the given page whose cell holds the point, -1 if none does or it is empty
	 */
	private int slotAt(int page, int x, int y) {
		int column = (x - page * pageWidth) / cellWidth;
		int row = y / cellHeight;
		if (x < page * pageWidth || column >= adapter.columnCount() || y < 0 || row >= adapter.rowCount()) {
			return -1;
		}
		int slot = row * adapter.columnCount() + column;
		return slot < adapter.itemCountInPage(page) ? slot : -1;
	}

	private int indexAt(int x, int y) {
		Rect hit = new Rect();
		for (int i = 0; i < views.size(); i++) {
			views.get(i).getHitRect(hit);
			if (hit.contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Takes the given width as the page width and becomes as wide as all pages
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		pageWidth = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int pages = 0;
		if (adapter != null) {
			pages = adapter.pageCount();
			cellWidth = pageWidth / adapter.columnCount();
			cellHeight = height / adapter.rowCount();
		}
		for (View view : views) {
			view.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.AT_MOST));
		}
		setMeasuredDimension(pageWidth * pages, height);
	}

	/**
	 * Centers each item in its cell, except the dragged one, which stays under the finger
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int index = 0;
		for (int page = 0; adapter != null && page < adapter.pageCount(); page++) {
			for (int slot = 0; slot < adapter.itemCountInPage(page); slot++, index++) {
				if (index == dragged) {
					continue;
				}
				View view = views.get(index);
				int left = page * pageWidth + (slot % adapter.columnCount()) * cellWidth + (cellWidth - view.getMeasuredWidth()) / 2;
				int top = (slot / adapter.columnCount()) * cellHeight + (cellHeight - view.getMeasuredHeight()) / 2;
				view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
			}
		}
		if (dragged != -1) {
			a(lastTouchX, lastTouchY);
		}
	}
}
