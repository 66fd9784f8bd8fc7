/*
 * Draws a circular light indicator: a filled disc, a white ring inside it and, when progress
 * display is on, a 270-degree gauge that opens at the bottom. Drawing happens only once a subclass
 * or caller has set backgroundPaint, and arcPaint must be set with it. The gauge is split into a
 * darkened fill for the done part and a gray or desaturated track for the rest.
 */
package com.ralrevik.android.wink.core.listviewitem.effect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.AppHelper;

public class BaseLightCircleView extends View {

    /**
     * Fraction of the gauge that is filled; 0 draws only the track and 1 fills all 270 degrees.
     */
    protected double progress;
    protected int color;
    protected float strokeWidth;
    protected Paint arcPaint;
    protected Paint backgroundPaint;

    protected boolean showProgress;
    protected boolean darkenRing;

    public BaseLightCircleView(Context context) {
        super(context);
    }

    public BaseLightCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseLightCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (backgroundPaint != null) {
            Rect bounds = canvas.getClipBounds();
            RectF oval = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
            // The disc sits one stroke width inside the clip bounds; the ring is then pulled in by
            // a further half stroke, truncated to an int (5.0 gives 2).
            oval.inset(strokeWidth, strokeWidth);
            canvas.drawOval(oval, backgroundPaint);

            arcPaint.setStrokeWidth(strokeWidth);
            oval.inset((int) strokeWidth / 2, (int) strokeWidth / 2);
            arcPaint.setColor(getResources().getColor(R.color.white));
            canvas.drawOval(oval, arcPaint);

            if (showProgress) {
                float progressStrokeWidth = AppHelper.dpToPx(getContext(), 6);
                arcPaint.setStrokeWidth(progressStrokeWidth);
                // Moves the gauge inward by half of both stroke widths so it does not overlap the
                // white ring.
                int margin = (int) ((progressStrokeWidth + strokeWidth) / 2f);
                oval.inset(margin, margin);

                int shadowColor = color;
                // Lowers each RGB channel by 51 and clamps at 0, keeping alpha; red 200 becomes
                // 149 and green 30 becomes 0.
                shadowColor = Color.argb(Color.alpha(shadowColor),
                        Math.max(Color.red(shadowColor) - 51, 0),
                        Math.max(Color.green(shadowColor) - 51, 0),
                        Math.max(Color.blue(shadowColor) - 51, 0));

                int progressColor = getResources().getColor(R.color.wink_cool_gray);

                if (darkenRing) {
                    int base = color;
                    // keep hue and value, lower the saturation
                    float[] hsv = new float[3];
                    Color.colorToHSV(base, hsv);
                    // A saturation of 0.1 becomes 0 rather than going negative.
                    hsv[1] = (float) Math.max(0, hsv[1] - .2);
                    progressColor = Color.HSVToColor(hsv);
                }

                // Angles run clockwise from 3 o'clock, so 135 is the lower left; progress 0.5
                // gives 270, a filled sweep of 135 and a remaining sweep of 135 up to 405, the
                // lower right.
                float progressDegree = (float) (135 + (270 * progress));
                arcPaint.setColor(shadowColor);
                canvas.drawArc(oval, 135, progressDegree - 135, false, arcPaint);
                arcPaint.setColor(progressColor);
                // At full progress the remaining sweep would be zero, so the track is skipped.
                if (progress < 1) {
                    canvas.drawArc(oval, progressDegree, 405 - progressDegree, false, arcPaint);
                }
            }
        }
        super.onDraw(canvas);
    }
}
