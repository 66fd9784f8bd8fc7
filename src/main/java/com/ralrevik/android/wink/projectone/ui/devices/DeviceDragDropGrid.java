package com.ralrevik.android.wink.projectone.ui.devices;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ca.lanteria.mobile.pageddragdropgrid.DragDropGrid;

/**
 * Grid view for displaying device icons
 */
public class DeviceDragDropGrid extends DragDropGrid {

    public DeviceDragDropGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DeviceDragDropGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceDragDropGrid(Context context) {
        super(context);
    }
    /**
     * Pixel limits for the dragged view's center y. x is not limited.
     */
    private static final int TOP_BOUNDARIE = 150;
    private static final int BOTTOM_BOUNDARIE = 478;


    /**
     * Lays out the dragged view centered on the given point, keeping it between
     * the top and bottom boundaries of the grid
     */
    @Override
    protected final void a(int x, int y) {
        final View dragged = getDraggedView();

        final int w = dragged.getMeasuredWidth();
        final int h = dragged.getMeasuredHeight();

        /**
         * Adjust y position to be within the min/max region
         */
        if (y > BOTTOM_BOUNDARIE) {
            y = BOTTOM_BOUNDARIE;
        } else if (y < TOP_BOUNDARIE) {
            y = TOP_BOUNDARIE;
        }

        // Centers the view on the clamped point. For example, y = 600 and h = 100 clamp to 478 and
        // give a top of 428 and a bottom of 528.
        int l = x - w / 2;
        int t = y - h / 2;

        dragged.layout(l, t, l + w, t + h);
    }
}
