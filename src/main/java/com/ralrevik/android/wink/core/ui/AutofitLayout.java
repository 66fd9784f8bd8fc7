/*
 * Wraps each child added to this frame in an autofit helper, using one set of settings read from
 * the layout's attributes. The constructors call init to load sizeToFit, minTextSize and
 * precision, and addView then applies those same stored values to every child. The attributes must
 * therefore be present when the layout is built, and children added later get the same values.
 */
package com.ralrevik.android.wink.core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.projectone.R;

import java.util.WeakHashMap;

/**
 * Apply autofit to all TextView children of this ViewGroup.
 */
public class AutofitLayout extends FrameLayout {

    /**
     * Weak keys let a child's entry, and with it the helper held as its value, drop out once the
     * TextView itself is no longer referenced.
     */
    private final WeakHashMap<View, AutofitHelper> helpers = new WeakHashMap<>();

    private boolean sizeToFit;
    private float minTextSize;
    private float precision;

    public AutofitLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AutofitLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AutofitLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        boolean sizeToFit = true;
        // -1 marks a value as unset; addView only applies minTextSize and precision when they are
        // above zero and otherwise leaves the helper's own defaults.
        int minTextSize = -1;
        float precision = -1;

        if (attrs != null) {
            // Load attributes
            final TypedArray a = context.obtainStyledAttributes(
                    attrs, R.styleable.AutofitTextView, defStyle, 0);

            sizeToFit = a.getBoolean(2, sizeToFit);
            minTextSize = a.getDimensionPixelSize(0, minTextSize);
            precision = a.getFloat(1, precision);

            a.recycle();
        }

        this.sizeToFit = sizeToFit;
        this.minTextSize = minTextSize;
        this.precision = precision;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        // Each child must be a TextView, since the cast is unchecked and throws ClassCastException
        // for any other view.
        final TextView textView = (TextView) child;
        AutofitHelper helper = AutofitHelper.create(textView, null, 0)
                .setAutofitEnabled(sizeToFit);

        if (precision > 0) {
            helper.setPrecision(precision);
        }

        if (minTextSize > 0) {
            helper.setMinTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
        }

        helpers.put(textView, helper);
    }

}
