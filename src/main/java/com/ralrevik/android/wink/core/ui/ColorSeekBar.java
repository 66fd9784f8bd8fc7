/*
 * A SeekBar that keeps a reference to the thumb drawable it was last given so callers can read it
 * back, and holds a listener and a LightBulb supplied together in one call.
 */
package com.ralrevik.android.wink.core.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.ralrevik.android.wink.api.lightbulb.LightBulb;

public class ColorSeekBar extends SeekBar {

    private Context context;
    private ColorPickerListener listener;
    private LightBulb bulb;
    private Drawable thumb;
    private GestureDetector gestureDetector;

    public interface ColorPickerListener {

    }

    public ColorSeekBar(Context context) {
        super(context);
        init(context);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        this.context = context;

        // The detector uses this view's context, and its long-press handler has no body.
        gestureDetector = new GestureDetector(this.context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                    }
                });
    }

    /**
     * Both values are replaced together; passing null for either clears it.
     */
    public void setColorPickerListener(ColorPickerListener listener, LightBulb bulb) {
        this.listener = listener;
        this.bulb = bulb;
    }

    @Override
    public void setThumb(Drawable thumb) {
        // The drawable is stored after the superclass call, so getSeekBarThumb returns exactly
        // what was passed, including null.
        super.setThumb(thumb);
        this.thumb = thumb;
    }

    public Drawable getSeekBarThumb()  {
        return this.thumb;
    }
}
