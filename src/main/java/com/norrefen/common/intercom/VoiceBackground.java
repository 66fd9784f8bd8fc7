/*
 * Draws a ripple effect of concentric circles that grow and fade around the centre of the layout.
 * initAttributes reads the XML attributes and adds rippleAmount circle views, each with scale and
 * alpha animators. These are staggered by rippleDelay and played together in one AnimatorSet.
 * startAnimation and stopAnimation toggle the set, setRadius speeds it up for larger input values,
 * and setHighlighted swaps the paint colours that every circle shares.
 */
package com.norrefen.common.intercom;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.norrefen.common.R;

import java.util.ArrayList;

public class VoiceBackground extends RelativeLayout {
    /**
     * Filled once in initAttributes; startAnimation makes every circle in it visible.
     */
    private ArrayList<RippleCircle> circles = new ArrayList<RippleCircle>();

    /**
     * Guards start and stop so that repeated calls do not restart or end the set twice.
     */
    private boolean animating = false;
    private int duration;
    private int rippleAmount;
    /**
     * Stagger between circles in milliseconds, derived from duration divided by rippleAmount.
     */
    private int rippleDelay;
    private float scale;
    private float radius;

    private int fillColor;
    private int strokeColor;
    private float strokeWidth;
    private int type;

    private Paint fillPaint;
    private Paint strokePaint;

    private AnimatorSet animatorSet;
    private ArrayList<Animator> animators;
    private LayoutParams layoutParams;

    public VoiceBackground(Context context) {
        super(context);
    }

    /**
     * Maps the input to a cycle length: below 10000 gives 2000 ms, below 20000 gives 1500, below
     * 40000 gives 1000, and anything else gives 500. For example, 25000 sets 1000 ms on every
     * child animator. The local variable shadows the duration field, so the base duration is kept,
     * and startAnimation or stopAnimation restore it.
     */
    public void setRadius(float theRadius)
    {
        int duration;
        if(theRadius < 10000)
            duration = 2000;
        else if(theRadius < 20000)
            duration = 1500;
        else if(theRadius < 40000)
            duration = 1000;
        else
            duration = 500;

        animatorSet.setDuration(duration);

    }

    public VoiceBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public VoiceBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // The layout editor preview gets no paints, circles or animators.
        if (isInEditMode()) return;
        if (attrs == null) {
            throw new IllegalArgumentException("Attributes should be provided to this view,");
        }
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RippleBackground);
        fillColor = attributes.getColor(R.styleable.RippleBackground_rb_fill_color, getResources().getColor(R.color.wink_blue));
        strokeColor = attributes.getColor(R.styleable.RippleBackground_rb_stroke_color, getResources().getColor(R.color.wink_blue));
        strokeWidth = attributes.getDimension(R.styleable.RippleBackground_rb_strokeWidth, getResources().getDimension(R.dimen.rippleStrokeWidth));
        radius = attributes.getDimension(R.styleable.RippleBackground_rb_radius, getResources().getDimension(R.dimen.rippleRadius));
        // Defaults of 3000 ms and 6 ripples give a 500 ms stagger; an rb_rippleAmount of 0 makes
        // the division below throw ArithmeticException.
        duration = attributes.getInt(R.styleable.RippleBackground_rb_duration, 3000);
        rippleAmount = attributes.getInt(R.styleable.RippleBackground_rb_rippleAmount, 6);
        scale = attributes.getFloat(R.styleable.RippleBackground_rb_scale, 6.0f);
        type = attributes.getInt(R.styleable.RippleBackground_rb_type, 0);
        attributes.recycle();

        rippleDelay = duration / rippleAmount;

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);

        // Each circle view is a square just big enough for the radius plus the stroke; for
        // example, a radius of 64 px and a stroke of 2 px give 132 x 132 px.
        layoutParams = new LayoutParams((int) (2 * (radius + strokeWidth)), (int) (2 * (radius + strokeWidth)));
        layoutParams.addRule(CENTER_IN_PARENT, TRUE);

        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animators = new ArrayList<Animator>();

        for (int i = 0; i < rippleAmount; i++) {
            final RippleCircle rippleCircle = new RippleCircle(getContext());
            // All circles share one LayoutParams object, so they are stacked on the same centred
            // square.
            addView(rippleCircle, layoutParams);
            circles.add(rippleCircle);

            final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rippleCircle, "ScaleX", 1.0f, scale);
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
            // Circle i waits i * rippleDelay before its first cycle, so with defaults the six
            // circles start at 0, 500, ... 2500 ms.
            scaleXAnimator.setStartDelay(i * rippleDelay);
            scaleXAnimator.setDuration(duration);
            animators.add(scaleXAnimator);

            final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rippleCircle, "ScaleY", 1.0f, scale);
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleYAnimator.setStartDelay(i * rippleDelay);
            scaleYAnimator.setDuration(duration);
            animators.add(scaleYAnimator);

            // Fades from opaque to fully transparent over each cycle while the circle grows to
            // scale times its size.
            final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rippleCircle, "Alpha", 1.0f, 0f);
            alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
            alphaAnimator.setStartDelay(i * rippleDelay);
            alphaAnimator.setDuration(duration);
            animators.add(alphaAnimator);
        }

        animatorSet.playTogether(animators);
    }

    /**
     * Starts invisible so that nothing shows until startAnimation runs.
     */
    private final class RippleCircle extends View {

        public RippleCircle(Context context) {
            super(context);
            this.setVisibility(INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            // Integer division happens before the float conversion, so a 133 px view gives a
            // radius of 66.
            float radius = Math.min(width, height) / 2;
            canvas.drawCircle(radius, radius, radius, fillPaint);
            // Drawn after the fill, so the outline is inset by strokeWidth and sits on top of it.
            canvas.drawCircle(radius, radius, radius - strokeWidth, strokePaint);
        }
    }

    public final void startAnimation() {
        if (!animating) {
            for (final RippleCircle rc : circles) {
                rc.setVisibility(VISIBLE);
                rc.invalidate();
            }
            // Resets any speed that setRadius applied while the animation was stopped.
            animatorSet.setDuration(duration);
            animatorSet.start();
            animating = true;
        }
    }

    /**
     * Changes only the shared paints and does not invalidate, so the new colours appear the next
     * time the circles redraw.
     */
    public final void setHighlighted(boolean highlighted) {
        if (highlighted) {
            fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.wink_green));
            strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.wink_green_shaded));
        }
        else {
            fillPaint.setColor(fillColor);
            strokePaint.setColor(strokeColor);
        }
    }

    public final void stopAnimation() {
        if (animating) {
            animatorSet.end();
            animating = false;
            // Restores the base duration for the next start, dropping any speed that setRadius
            // applied.
            animatorSet.setDuration(duration);
        }
    }
}
