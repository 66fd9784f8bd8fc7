package com.ralrevik.android.wink.core.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.ralrevik.android.wink.util.AppHelper;

/**
 * Factory to create various themed drawables in code.
 */
public final class DrawableFactory {


    /**
     * Creates a circle drawable.
     *
     * @param size     Set the width/height of the drawable. 0 to not set it.
     * @param colorRes The circle color
     * @return the circle drawable
     */
    public static Drawable createCircleDrawable(Context context, int size, int colorRes) {

        // A size of 0 leaves the intrinsic size unset, so the oval fills whatever bounds it is
        // given.
        ShapeDrawable mDrawable = new ShapeDrawable(new OvalShape());
        if (size != 0) {
            mDrawable.setIntrinsicWidth(size);
            mDrawable.setIntrinsicHeight(size);
        }

        // colorRes is a color resource id, resolved to a color value here.
        final int color = context.getResources().getColor(colorRes);
        mDrawable.getPaint().setColor(color);

        // add a padding
        final int paddingPx = AppHelper.dpToPx(context, 5);
        // Pads all four sides by 5 dp, which AppHelper.dpToPx converts to pixels for the current
        // screen.
        Rect padding = new Rect(paddingPx, paddingPx, paddingPx, paddingPx);
        mDrawable.setPadding(padding);

        return mDrawable;
    }

    /**
     * Creates a state list drawable.
     *
     * @param enabled default
     * @return the StateListDrawable
     */
    public static Drawable createStateDrawable(
            Drawable enabled,
            Drawable defaultDrawable,
            Drawable pressed,
            Drawable selected,
            Drawable focussed
    ) {
        // A StateListDrawable uses the first state that matches, so pressed beats selected,
        // selected beats focused, and focused beats enabled. The empty spec matches every state
        // and must stay last.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{android.R.attr.state_selected}, selected);
        drawable.addState(new int[]{android.R.attr.state_focused}, focussed);
        drawable.addState(new int[]{android.R.attr.state_enabled}, enabled);
        drawable.addState(new int[]{},
                defaultDrawable); // Nothing
        return drawable;
    }
}
