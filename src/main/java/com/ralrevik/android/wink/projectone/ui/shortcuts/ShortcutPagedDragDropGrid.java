/*
 * Paged grid whose inner grid is a ShortcutDragDropGrid. It adds an enabled flag that gates
 * long-click rearranging and exposes the inner grid's rearranging state.
 */
package com.ralrevik.android.wink.projectone.ui.shortcuts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGrid;

public class ShortcutPagedDragDropGrid extends PagedDragDropGrid {
    private boolean mEnabled = true;

    public ShortcutPagedDragDropGrid(final Context context) {
        super(context);
    }

    public ShortcutPagedDragDropGrid(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutPagedDragDropGrid(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        ((ShortcutDragDropGrid) grid).enable(mEnabled);
        if (!mEnabled) {
            grid.setOnLongClickListener(null);
        }
    }

    public boolean isRearranging() {
        return ((ShortcutDragDropGrid) grid).isRearranging();
    }

    @Override
    public boolean onLongClick(View v) {
        // While disabled the long click is reported as unhandled and never reaches the grid.
        return mEnabled && grid.onLongClick(v);
    }

    @Override
    protected final void initGrid() {
        // Creating a ShortcutDragDropGrid here is what makes the casts in setEnabled and
        // isRearranging hold. An xmlRes of -1 means no background resource is set.
        grid = new ShortcutDragDropGrid(getContext());
        if (xmlRes != -1) {
            grid.setBackgroundResource(xmlRes);
        }
        addView(grid);
    }
}
