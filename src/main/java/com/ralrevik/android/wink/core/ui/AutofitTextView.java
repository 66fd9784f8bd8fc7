package com.ralrevik.android.wink.core.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A TextView that automatically resizes text to fit perfectly within its
 * bounds.
 */
public class AutofitTextView extends TextView {

    /**
     * This is null while the TextView super constructor runs, which is why the overrides below
     * check it first.
     */
    private AutofitHelper autofitHelper;

    public AutofitTextView(Context context) {
        super(context);
        initHelper(null, 0);
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper(attrs, 0);
    }

    public AutofitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHelper(attrs, defStyle);
    }

    /**
     * Registers this view as a helper callback, creating the list on first use.
     */
    private void initHelper(AttributeSet attrs, int defStyle) {
        AutofitHelper helper = AutofitHelper.create(this, attrs, defStyle);
        if (helper.callbacks == null) {
            helper.callbacks = new ArrayList<>();
        }
        helper.callbacks.add(this);
        autofitHelper = helper;
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);

        // Sizes the helper applies itself while updating are skipped, so only sizes set from
        // outside reset the default.
        if (autofitHelper != null && !autofitHelper.updating) {
            // A size set from outside the helper becomes its new default size.
            Context context = autofitHelper.textView.getContext();
            Resources system = Resources.getSystem();
            // Converts to pixels, e.g. 12 sp at a scaled density of 2 gives 24 px. Falls back to
            // system metrics when there is no context.
            float originalSize = TypedValue.applyDimension(unit, size,
                    (context != null ? context.getResources() : system).getDisplayMetrics());
            autofitHelper.setDefaultTextSize(originalSize);
        }
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);

        // Mirrors the line limit into the helper. It is skipped during construction, before the
        // helper exists.
        if (autofitHelper != null) {
            autofitHelper.setMaxLines(lines);
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);

        if (autofitHelper != null) {
            autofitHelper.setMaxLines(maxLines);
        }
    }

    public AutofitHelper getAutofitHelper() {
        return autofitHelper;
    }

    /**
     * Enables automatic resizing of the text.
     *
     * @see #setSizeToFit(boolean)
     */
    @SuppressWarnings("unused")
    public void setSizeToFit() {
        setSizeToFit(true);
    }

    @SuppressWarnings("SameParameterValue")
    public void setSizeToFit(boolean sizeToFit) {
        // Unlike the overrides above, these accessors assume the helper exists, so they must not
        // run before construction finishes.
        autofitHelper.setAutofitEnabled(sizeToFit);
    }

    /**
     * Returns the maximum size of the text.
     */
    @SuppressWarnings("unused")
    public float getMaxTextSize() {
        return autofitHelper.maxTextSize;
    }

    /**
     * Set the maximum text size to the given value, interpreted as "scaled
     * pixel" units.
     */
    @SuppressWarnings("unused")
    public void setMaxTextSize(float size) {
        // A plain float is taken as sp. Use the two-argument form for other units.
        autofitHelper.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Set the maximum text size to a given unit and value.
     */
    @SuppressWarnings("unused")
    public void setMaxTextSize(int unit, float size) {
        autofitHelper.setMaxTextSize(unit, size);
    }

    /**
     * Returns the minimum size of the text.
     */
    @SuppressWarnings("unused")
    public float getMinTextSize() {
        return autofitHelper.minTextSize;
    }

    /**
     * Set the minimum text size to the given value, interpreted as "scaled
     * pixel" units.
     */
    @SuppressWarnings("unused")
    public void setMinTextSize(int minTextSize) {
        // As with setMaxTextSize, the value is taken as sp.
        autofitHelper.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, minTextSize);
    }

    /**
     * Set the minimum text size to a given unit and value.
     */
    public void setMinTextSize(int unit, float minTextSize) {
        autofitHelper.setMinTextSize(unit, minTextSize);
    }

    /**
     * Returns the amount of precision used to calculate the correct text size
     * to fit within its bounds.
     */
    @SuppressWarnings("unused")
    public float getPrecision() {
        return autofitHelper.precision;
    }

    /**
     * Set the amount of precision used to calculate the correct text size to
     * fit within its bounds.
     */
    public void setPrecision(float precision) {
        autofitHelper.setPrecision(precision);
    }

}
