/*
 * Paged drag-and-drop grid whose inner grid is a DeviceDragDropGrid. A dragged icon is centred on
 * the touch point with its vertical position held between 150 and 478, and the grid's child views
 * are exposed.
 */
package com.ralrevik.android.wink.projectone.ui.devices;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGrid;

import java.util.List;

public class DevicePagedDragDropGrid extends PagedDragDropGrid {

    public DevicePagedDragDropGrid(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }

    public DevicePagedDragDropGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DevicePagedDragDropGrid(Context context) {
        super(context);
    }

    @Override
    protected final void initGrid() {
        // Replaces the inner grid with DeviceDragDropGrid, which clamps the drag point's y value.
        // A y of 600, for example, is placed at 478.
        grid = new DeviceDragDropGrid(getContext());
        // -1 means no background resource was given, so the grid keeps its default background.
        if (xmlRes != -1)
            grid.setBackgroundResource(xmlRes);
        addView(grid);
    }

    /**
     * Provide access to the grids child views
     */
    public List<View> getChildViews() {
        // Returns the grid's own list object, not a copy, so changes made through it affect the
        // grid.
        return grid.views;
    }
}
