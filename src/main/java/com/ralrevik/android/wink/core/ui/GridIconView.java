/*
 * Shows one grid cell: a tinted icon with a title and a spinning throbber, built from the
 * grid_icon_view layout named by getLayoutRes. initViews must run before any other method here,
 * since it finds the icon and throbber views that every other method uses. configure(navType)
 * picks the label and icon for a navigation type from DeviceResources. The icon can also be set
 * from a resource, a colour, a background or a URL loaded by Picasso. Every title change is copied
 * to the icon's content description.
 */
package com.ralrevik.android.wink.core.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ralrevik.android.wink.core.ui.colorable.ColorableImageView;
import com.ralrevik.android.wink.util.AppHelper;
import com.ralrevik.android.wink.util.FontHelper;
import com.squareup.picasso.Picasso;
import com.norrefen.common.DeviceResources;
import com.norrefen.common.R;

/**
 * A grid icon widget, uses grid icon layout.
 */
public class GridIconView extends BaseIconView {

    private static final String TAG = GridIconView.class.getSimpleName();

    protected ColorableImageView mIcon;
    private ImageView mThrobber;
    private String mNavigationType;

    public GridIconView(Context context) {
        super(context);
    }
    
    public GridIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Hook checked once in initViews; a subclass returning false keeps
     * configureClickableAndFocusable from running.
     */
    protected boolean isTouchEnabled() {
        return true;
    }
    
    @Override
    protected final void initViews() {
        super.initViews();
        // The icon comes from the shared common R, while the throbber and layout come from the
        // projectone R.
        mIcon = (ColorableImageView) findViewById(R.id.icon);
        mThrobber = (ImageView) findViewById(com.ralrevik.android.wink.projectone.R.id.throbber);

        if (isTouchEnabled()) {
            configureClickableAndFocusable();
        }
    }

    @Override
    protected int getLayoutRes() {
        return com.ralrevik.android.wink.projectone.R.layout.grid_icon_view;
    }

    @Override
    public View getClickableView() {
        return mIcon;
    }

    /**
     * Set the type and name according to the navigation type and select the
     * correct icon based on type.
     * 
     * @param navType the navigation type of the device group
     */
    public void configure(String navType) {
        // navType must not be null, because the equals checks below call methods on it.
        mNavigationType = navType;

        // Set the title color
        setTitleColorRes(com.ralrevik.android.wink.projectone.R.color.white);

        // Based on type, choose the correct label
        int labelRes = DeviceResources.getLabelRes(mNavigationType);
        // Special cases for some navigation types
        if (mNavigationType.equals("light_bulb")) {
            labelRes = com.ralrevik.android.wink.projectone.R.string.lights_plus_power;
        } else if (mNavigationType.equals("canary")) {
            labelRes = R.string.canary;
        } else if (mNavigationType.equals("shutoff_value")) {
            labelRes = com.ralrevik.android.wink.projectone.R.string.plumbing_plus_water;
        } else if (mNavigationType.equals("energy_monitor")) {
            labelRes = R.string.energy;
        } else if (mNavigationType.equals("canary")) {
            labelRes = R.string.canary;
        }

        // This goes through the overridden setTitle(int), so the icon's content description is
        // updated as well.
        setTitle(labelRes);

        // Get icon based on device type
        int iconRes = DeviceResources.getIconRes(mNavigationType);
        setIconRes(iconRes);

        // Fonts are applied again after the title text has been replaced.
        FontHelper.applyFonts(this, getContext().getAssets());
    }

    public void setIconRes(int iconRes) {
        // A resource id of 0 means no icon; INVISIBLE hides it but keeps its space in the grid.
        if (iconRes == 0) {
            mIcon.setVisibility(View.INVISIBLE);
        } else {
            mIcon.setVisibility(View.VISIBLE);
            mIcon.setImageResource(iconRes);
        }
    }

    public void setIconColorRes(int colorRes) {
        // colorRes is a resource id and is resolved to an ARGB value before tinting.
        mIcon.setColor(getResources().getColor(colorRes));
    }

    public void setIconBackground(Drawable drawable) {
        AppHelper.setBackgroundCompat(mIcon, drawable);
    }

    public void setIconUrl(String url) {
        Picasso.with(getContext())
                .load(url)
                .into(mIcon, null);
    }

    public void setIconUrl(String url, final int placeholderRes) {
        // placeholderRes is shown while the image loads and again if the load fails.
        Picasso.with(getContext())
                .load(url)
                .placeholder(placeholderRes)
                .error(placeholderRes)
                .into(mIcon, null);
    }

    public String getNavigationType() {
        return mNavigationType;
    }

    @Override
    public void setTitle(int titleRes) {
        super.setTitle(titleRes);
        mIcon.setContentDescription(getContext().getString(titleRes));
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        mIcon.setContentDescription(title);
    }
    
    /**
     * Pressed-state changes are ignored, so calls to setPressed never change this view's pressed
     * state.
     */
    @Override
    public void setPressed(boolean pressed) {
        // Nothing
    }

    public void startThrobber() {
        // Both the drawable and the resource are cleared so only the throbber is visible while it
        // spins.
        mIcon.setImageDrawable(null);
        mIcon.setImageResource(0);
        mThrobber.setVisibility(View.VISIBLE);
        Animation a = AnimationUtils.loadAnimation(getContext(),
                com.ralrevik.android.wink.projectone.R.anim.rotate_slow);
        mThrobber.startAnimation(a);
    }

    public void stopThrobber() {
        mThrobber.setVisibility(View.INVISIBLE);
        // clearAnimation is needed because hiding the view alone would not stop the rotation.
        mThrobber.clearAnimation();
    }
}
