package com.ralrevik.android.wink.core.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.ralrevik.android.wink.projectone.R;

import java.util.ArrayList;

/**
 * A helper class that can be attached to a {@link android.widget.TextView} to
 * give it autosizing capabilities. The TextView will be resized to the largest
 * possible text size so that all of its content is visible.
 */
public final class AutofitHelper {

    TextView textView;
    private boolean enabled;
    private int maxLines;
    private TextPaint textPaint;
    float minTextSize;
    float maxTextSize;
    float precision;
    private float defaultTextSize;
    ArrayList<Object> callbacks;

    boolean updating;

    private TextWatcher textWatcher = new AutofitTextWatcher();

    /**
     * Attributes are read by position in the AutofitTextView styleable: 0 is the minimum size, 1
     * the precision and 2 the enabled flag. Each defaults to the helper's current value.
     */
    public static AutofitHelper create(TextView textView, AttributeSet attrs, int defStyle) {
        final AutofitHelper helper = new AutofitHelper(textView);

        boolean enabled = true;
        if (attrs != null) {
            final Context context = textView.getContext();
            final int minTextSize = (int) helper.minTextSize;
            final float precision = helper.precision;
            final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutofitTextView, defStyle, 0);
            enabled = ta.getBoolean(2, true);
            final int resolved = ta.getDimensionPixelSize(0, minTextSize);
            final float resolvedPrecision = ta.getFloat(1, precision);
            ta.recycle();

            helper.setMinTextSize(TypedValue.COMPLEX_UNIT_PX, resolved).setPrecision(resolvedPrecision);
        }
        // enabled starts false, so passing true always attaches the watcher and runs the first
        // fit; passing false changes nothing.
        helper.setAutofitEnabled(enabled);

        return helper;
    }

    private AutofitHelper(TextView textView) {
        final Resources res = textView.getContext().getResources();
        // scaledDensity makes the default minimum 8sp; with scaledDensity 2 it is 16 px.
        final float density = res.getDisplayMetrics().scaledDensity;

        this.textView = textView;

        textPaint = new TextPaint();

        setDefaultTextSize(textView.getTextSize());

        // -1 and Integer.MAX_VALUE both mean no line limit, and autofit does nothing in either
        // case.
        int maxlines = -1; // No limit
        final TransformationMethod method = textView.getTransformationMethod();
        if (method != null && method instanceof SingleLineTransformationMethod) {
            // If TextView is using SingleLineTransformationMethod then max
            // lines is 1
            maxlines = 1;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            maxlines = textView.getMaxLines();
        }

        this.maxLines = maxlines;

        minTextSize = 8 * density; // Default minSize
        // The upper bound defaults to the TextView's size at construction, in pixels.
        maxTextSize = defaultTextSize;
        precision = 0.5f; // Default precision
    }

    /**
     * Sets the precision for determining the largest appropriate text size for
     * the {@link android.widget.TextView} associated with this instance. This is
     * used as part of the exit conditions in the text resizing algorithm which
     * uses a binary search to quickly determine an appropriate size.
     *
     * @param precision Positive float
     */
    public final AutofitHelper setPrecision(float precision) {
        // Setters refit only when the value actually changes.
        if (this.precision != precision) {
            this.precision = precision;
            autofit();
        }

        return this;
    }

    /**
     * Sets the minimum text size to something other than the default value of
     * 8sp.
     *
     * @param unit The desired dimension unit.
     * @param size The desired size in the given units.
     */
    public final AutofitHelper setMinTextSize(int unit, float size) {
        final Context context = textView.getContext();
        final Resources r;

        if (context == null) {
            r = Resources.getSystem();
        } else {
            r = context.getResources();
        }

        // Converted to pixels; minTextSize is kept in px.
        return setRawMinTextSize(TypedValue.applyDimension(unit, size, r.getDisplayMetrics()));
    }

    private AutofitHelper setRawMinTextSize(float size) {
        if (size != minTextSize) {
            minTextSize = size;
            autofit();
        }

        return this;
    }

    /**
     * Sets the maximum text size to the given value. This value is used as an
     * upper bound while resizing. If not set explicitly, this value equals the
     * default value of the {@link android.widget.TextView} passed to
     * {@link #create(android.widget.TextView, android.util.AttributeSet, int)}.
     *
     * @param unit The desired dimension unit.
     * @param size The desired size in the given units.
     */
    public final AutofitHelper setMaxTextSize(int unit, float size) {
        final Context context = textView.getContext();
        final Resources r;

        if (context == null) {
            r = Resources.getSystem();
        } else {
            r = context.getResources();
        }

        setRawMaxTextSize(TypedValue.applyDimension(unit, size, r.getDisplayMetrics()));

        return this;
    }

    private AutofitHelper setRawMaxTextSize(float size) {
        if (size != maxTextSize) {
            maxTextSize = size;
            autofit();
        }

        return this;
    }

    /**
     * Sets the maximum number of lines that this TextView will support.
     */
    public final AutofitHelper setMaxLines(int maxLines) {
        if (this.maxLines != maxLines) {
            this.maxLines = maxLines;
            autofit();
        }

        return this;
    }

    /**
     * Set the value of {@link #enabled}.
     */
    public final AutofitHelper setAutofitEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;

            if (enabled) {
                textView.addTextChangedListener(textWatcher);
                autofit();
            } else {
                textView.removeTextChangedListener(textWatcher);
                // Turning autofit off restores the size the TextView had when the helper was
                // created.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            }
        }

        return this;
    }

    /**
     * Sets the value of {@link #defaultTextSize} to the given value.
     */
    final void setDefaultTextSize(float defaultTextSize) {
        if (this.defaultTextSize != defaultTextSize) {
            this.defaultTextSize = defaultTextSize;
        }
    }

    /**
     * Re-sizes the textSize of the TextView so that the text fits within the
     * bounds of the View.
     */
    final void autofit() {
        // Compared at the end, so callbacks are notified only when the size really changed.
        final float textSize = textView.getTextSize();

        updating = true;
        if (maxLines > 0 && maxLines != Integer.MAX_VALUE) {
            final int availableWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
            // The width is zero before the TextView is laid out, and no resize happens until it
            // has one.
            if (availableWidth > 0) {
                CharSequence text = textView.getText();

                // Measures the text as displayed, after the transformation.
                final TransformationMethod method = textView.getTransformationMethod();
                if (method != null) {
                    text = method.getTransformation(text, textView);
                }

                final Context context = textView.getContext();
                final Resources r;

                if (context == null) {
                    r = Resources.getSystem();
                } else {
                    r = context.getResources();
                }

                final DisplayMetrics displayMetrics = r.getDisplayMetrics();
                // Starts at the maximum and searches only when that size does not fit.
                float size = maxTextSize;

                textPaint.set(textView.getPaint());
                textPaint.setTextSize(size);

                // A single line needs no wrapping layout; its width at the maximum size is
                // compared directly.
                if (maxLines == 1 && textPaint.measureText(text, 0, text.length()) > availableWidth) {
                    // Single line textSize
                    size = findFittingSize(text, textPaint, availableWidth, maxLines, 0, size, precision, displayMetrics);
                } else {
                    // applyDimension with COMPLEX_UNIT_PX returns the size unchanged.
                    textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, size, displayMetrics));
                    final StaticLayout staticLayout = new StaticLayout(text, textPaint, availableWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, true);

                    // More wrapped lines than maxLines means the maximum size is too large.
                    if (staticLayout.getLineCount() > maxLines) {
                        // The search's lower bound is 0. The result is raised to minTextSize
                        // below, so the text can still overflow at the minimum.
                        size = findFittingSize(text, textPaint, availableWidth, maxLines, 0, size, precision, displayMetrics);
                    }
                }

                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size < minTextSize ? minTextSize : size);
            }
        }
        updating = false;

        if (textView.getTextSize() != textSize) {
            notifyCallbacks();
        }
    }

    /**
     * Binary search for the largest text size between the given bounds at which the
     * text fits the available width and number of lines.
     */
    private static float findFittingSize(final CharSequence source, final TextPaint paint, final int availableWidth, final int maxLines, float minTextSize, float maxTextSize, final float precision, final DisplayMetrics displayMetrics) {
        float textSize = 0;

        // Bisection. Too many lines lowers the upper bound, and too few raises the lower bound.
        // The right line count compares the widest line with the available width. The range halves
        // each pass; 0 to 40 px drops below a precision of 0.5 after 7 halvings.
        for (; ; ) {
            textSize = (minTextSize + maxTextSize) / 2;

            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize, displayMetrics));

            final StaticLayout staticLayout = maxLines == 1 ? null : new StaticLayout(source, paint, availableWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, true);
            // For a single line, only the measured width decides.
            final int lineCount = maxLines == 1 ? 1 : staticLayout.getLineCount();

            if (lineCount > maxLines) {
                if ((maxTextSize - minTextSize) < precision) {
                    break;
                }

                maxTextSize = textSize;

                continue;
            } else if (lineCount < maxLines) {
                minTextSize = textSize;

                continue;
            }

            float maxLineWidth = 0f;
            if (maxLines == 1) {
                maxLineWidth = paint.measureText(source, 0, source.length());
            } else {
                for (int i = 0; i < lineCount; i++) {
                    if (staticLayout.getLineWidth(i) > maxLineWidth) {
                        maxLineWidth = staticLayout.getLineWidth(i);
                    }
                }
            }

            if ((maxTextSize - minTextSize) < precision) {
                break;
            }

            if (maxLineWidth > availableWidth) {
                maxTextSize = textSize;
            } else if (maxLineWidth < availableWidth) {
                minTextSize = textSize;
            } else {
                // An exact width match ends the search early.
                minTextSize = textSize;

                break;
            }
        }

        // Returns the lower bound of the final interval.
        return minTextSize;
    }

    /**
     * Notifies all the callbacks that this view has been autofitted.
     */
    private void notifyCallbacks() {
        if (callbacks != null) {
            for (Object instance : callbacks) {
            }
        }
    }

    /**
     * Refits the TextView on every text change while it is attached.
     */
    private final class AutofitTextWatcher implements TextWatcher {

        private AutofitTextWatcher() {
        }

        @Override
        public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence text, int start, int before, int count) {
            // autofit changes only the text size, not the text, so it does not trigger this
            // watcher again.
            autofit();
        }

        @Override
        public final void afterTextChanged(Editable text) {
        }

    }

}
