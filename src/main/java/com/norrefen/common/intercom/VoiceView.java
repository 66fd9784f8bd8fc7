/*
 * Draws a filled circle centred in the view whose radius is set from outside through
 * setCurrentRadius. Nothing is drawn until the radius grows past a floor of 34 dp. The getter and
 * setter pair follows the naming that ObjectAnimator uses for a "currentRadius" property.
 */
package com.norrefen.common.intercom;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.norrefen.common.R;

import app.logging.Logger;

public class VoiceView extends View {
    private AnimatorSet animatorSet = new AnimatorSet();
    private float currentRadius;
    private float maxRadius;
    private float minRadius;
    private Paint paint;

    public VoiceView(Context context) {
        super(context);

        initPaint();
    }

    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.wink_blue));

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Converts 68 dp to pixels, truncates to int and then halves with integer division; at
        // density 1.5 this gives 102 px, and so a radius of 51.
        minRadius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, metrics) / 2;
        currentRadius = minRadius;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half the smaller side, recomputed on every resize; in this view it is only logged.
        maxRadius = Math.min(w, h) / 2;
        Logger.debug("MaxRadius: " + maxRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        // At or below the floor nothing is drawn, so the view looks empty at rest.
        if (currentRadius > minRadius) {
            canvas.drawCircle(w / 2, h / 2, currentRadius, paint);
        }
    }

    public float getCurrentRadius() {
        return currentRadius;
    }

    public void setCurrentRadius(float currentRadius) {
        // Invalidation makes the next frame redraw with the new radius.
        this.currentRadius = currentRadius;

        invalidate();
    }


}
