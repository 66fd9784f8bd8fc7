package ca.lanteria.mobile.pageddragdropgrid;

/**
 * Told when a PagedDragDropGrid turns to another page.
 */
public interface OnPageChangedListener {

	/**
	 * @param sender The grid whose page changed
	 * @param newPage The page now shown
	 */
	void onPageChanged(PagedDragDropGrid sender, int newPage);
}
