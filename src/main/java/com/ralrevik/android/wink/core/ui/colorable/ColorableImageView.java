/*
 * An ImageView that tints each image set through setImageDrawable or setImageResource with a
 * stored color, taken from the layout attribute or from setColor. setColoredImageDrawable and
 * setImageResourceNoColor set an image without that retint. A color of 0 means no tint call is
 * made.
 */
package com.ralrevik.android.wink.core.ui.colorable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.AppHelper;

/**
 * Colorable ImageView.
 * <p/>
 * Tints its image with the configured color whenever a new image is set, unless the
 * color is 0.
 *
 */
public class ColorableImageView extends ImageView {
    /**
     * Zero means untinted; the constructor without attributes leaves it at zero.
     */
    int color;

    public ColorableImageView(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public ColorableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public ColorableImageView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {

            // Makes 0 the fallback when the attribute is absent, so such a view stays untinted.
            this.color = 0;

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorableImageView, 0, 0);
            if (a != null) {

                // Get color
                this.color = a.getColor(0, color);

                // Apply color
                setColor(color);

                a.recycle();
            }
        }
    }

    public void setColoredImageDrawable(Drawable drawable) {
        // Calls the superclass directly, skipping the override below, so the stored color is not
        // applied.
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setColor(this.color);
    }

    public void setImageResourceNoColor(int resid) {
        super.setImageResource(resid);
    }

    @Override
    public void setImageResource(int resid) {
        super.setImageResource(resid);
        setColor(this.color);
    }

    public void setColor(int color) {
        // Stored even when 0, so later image sets also skip tinting; with 0 no tint call is made
        // now either.
        this.color = color;
        if (color != 0) {
            AppHelper.tintImageView(this, color);
        }
    }
}
