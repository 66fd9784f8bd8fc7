package com.ralrevik.android.wink.core.ui.colorable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.AppHelper;

/**
 * Colorable Button.
 * <p/>
 * Tints all compound drawables and the text with the configured color, or with the
 * selected color while the button is selected.
 *
 */
public class ColorableButton extends Button {
    private int color;
    private int selectedColor;

    public ColorableButton(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public ColorableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public ColorableButton(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    /**
     * Without attrs, both colors stay 0 and no tint is applied until setColor(int) is called or a
     * nonzero color is set.
     */
    private void applyAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {

            // Get default color
            int defaultColor = context.getResources().getColor(R.color.white);
            // Reads the ColorableImageView styleable. Index 0 is the normal color and index 1 the
            // selected color, and both default to white.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorableImageView, 0, 0);
            if (a != null) {

                // Get color
                this.color = a.getColor(0, defaultColor);
                // Selected color
                this.selectedColor = a.getColor(1, defaultColor);

                // Apply color
                setColor();
                // The TypedArray is recycled only after both colors have been read.
                a.recycle();
            }
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Reapplies the tint on every selection change so the selected color takes effect.
        super.setSelected(selected);
        setColor();
    }

    public void setColor(int color) {
        // Tints each non-null compound drawable. The text color changes only inside this check.
        if (getCompoundDrawables() != null && getCompoundDrawables().length > 1) {
            for (Drawable d : getCompoundDrawables()) {
                if (d != null) {
                    AppHelper.tintDrawable(d, color);
                }
            }
            setTextColor(color);
        }
    }

    public void setColor() {
        // A selectedColor of 0 counts as unset and falls back to the normal color; a normal
        // color of 0 also counts as unset and leaves the button untinted.
        if (isSelected() && selectedColor != 0) {
            setColor(selectedColor);
        } else if (color != 0) {
            setColor(color);
        }
    }
}
