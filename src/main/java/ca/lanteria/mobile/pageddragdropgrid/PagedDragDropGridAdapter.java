package ca.lanteria.mobile.pageddragdropgrid;

import android.view.View;

/**
 * Supplies the grid's pages, items and column and row counts, and receives the callbacks for
 * swaps, moves between pages, drag start and deletion. An item is located by its page number plus
 * its index within that page.
 */
public interface PagedDragDropGridAdapter {

	/**
	 * Get a View to display the data at the specified position in the
	 * data set. 
	 * @param page The page of the item whose view is desired
	 * @param index The index of the item whose view is desired
	 * @return View corresponding to the data at the specified position.
	 */
	View view(int page, int index);

	/**
	 * Returns the number of column for a page. Use the rowCount() method to know the number of row in a page
	 * @return The number of column.
	 */
	int columnCount();
	
	/**
	 * Returns the number of row for a page. Use the columnCount() method to know the number of column in a page
	 * @return The number of row.
	 */
	int rowCount();
	
	/**
	 * Get the data item associated with the specified position in the data set.
	 * @param page The page of the item we want to get
	 * @param index The index of the item we want to get
	 * @return The data at the specified position.
	 */
	Object getItemAt(int page, int index);

	/**
	 * Swaps the item at the given source page and source index with the item at the target index.
	 */
	void swapItems(int itemSourcePage, int itemSourceIndex, int itemTargetIndex);
	
	/**
	 * Called when the swap of the item at the given source page and source index is completed.
	 */
	void swapItemsCompleted(int itemSourcePage, int itemSourceIndex);
	
	/**
	 * The number of page
	 */
	int pageCount();
	
	/**
	 * The number of item for a page
	 */
	public int itemCountInPage(int page);
	
	/**
	 * Trigger when item in a specifix page must be moved to the precedent page
	 */
	void moveItemToPreviousPage(int itemSourcePage, int itemSourceIndex);
	
	/**
	 * Trigger when item in a specifix page must be moved to the next page
	 */
	void moveItemToNextPage(int itemSourcePage, int itemSourceIndex);

	/**
	 * Tells the user that a drag was started.
	 */
	public void draggingStarted();

	/**
	 * Sets if the PagedDragDropGridView should show a delete bucket
	 * @return if true, user can see a delete drop zone in the PagedDragDropGridView
	 */
	boolean showRemoveDropZone();

	/**
	 * Returns the position of the delete Drop-Zone.
	 */
	int deleteDropZoneLocation();

	/**
	 * Called with the page and the item index when an item is dropped on the delete Drop-Zone.
	 * The user code needs to remove the item from its data source.
	 */
	public void deleteItem(int page, int index);

	/**
	 * Returns the width to use when laying out the given page.
	 */
	public int getPageWidth(int page);
	
	/**
	 * When true, changing pages is done without the zoom animations.
	 */
	public boolean disableZoomAnimationsOnChangePage();
	
}
