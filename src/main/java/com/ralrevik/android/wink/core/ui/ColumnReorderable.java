package com.ralrevik.android.wink.core.ui;

/**
 * Defines a list which can have its columns reordered
 */
public interface ColumnReorderable {

    /**
     * Gets the column count
     * @return The column count
     */
    int getColumnCount();

    /**
     * Implement this to provide to interface for reordering columns.
     *
     * @param fromPos The position of the cell before the move
     * @param toPos The desired destination in the grid
     */
    void reorderItems(final int fromPos, final int toPos);
}
