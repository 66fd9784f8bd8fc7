/*
 * Computes half a view's width or height from its layout edges.
 */
package com.ralrevik.android.wink.core.ui;

import android.view.View;

/**
 * View Helper class for view dimension functions
 *
 */
public final class ViewDimens {


    public static float getHalfWidth(View view) {
        // Halves in int before widening to float, so a width of 101 gives 50.0.
        return Math.abs((view.getRight() - view.getLeft()) / 2);
    }

    public static float getHalfHeight(View view) {
        return Math.abs((view.getBottom() - view.getTop()) / 2);
    }
}
