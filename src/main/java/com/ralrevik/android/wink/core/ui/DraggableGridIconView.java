/*
 * Grid cell showing a title, an icon loaded from a resource or through Picasso from a URL or
 * resource, and a round badge view used for the hidden state. init inflates the layout, looks up
 * the three child views and paints the badge background once; the setters after it only change
 * text, visibility or image.
 */
package com.ralrevik.android.wink.core.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.core.ui.colorable.ColorableImageView;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.AppHelper;
import com.ralrevik.android.wink.util.FontHelper;
import com.squareup.picasso.Picasso;

/**
 * Icon view for use within a gridview where icons are draggable
 */

public class DraggableGridIconView extends RelativeLayout {

    private TextView titleView;
    /**
     * Protected so subclasses can reach both images directly.
     */
    protected ColorableImageView icon, hiddenIcon;

    public DraggableGridIconView(Context context) {
        super(context);
        init();
    }

    public DraggableGridIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DraggableGridIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.draggable_grid_icon_view, this);
        titleView = (TextView) findViewById(com.norrefen.common.R.id.title);
        icon = (ColorableImageView) findViewById(com.norrefen.common.R.id.icon);
        hiddenIcon = (ColorableImageView) findViewById(R.id.hidden);

        // Set the hidden icon background
        ColorableImageView view = hiddenIcon;
        Context context = getContext();

        // The badge background is a 32dp square whose corner radius equals its side, which rounds
        // it into a circle, filled dark slate with a 2dp white ring.
        GradientDrawable shape = new GradientDrawable();

        int size = AppHelper.dpToPx(context, 32);
        shape.setSize(size, size);
        shape.setColor(context.getResources().getColor(R.color.wink_dark_slate));
        int stroke = AppHelper.dpToPx(context, 2);
        shape.setCornerRadius(size);
        shape.setStroke(stroke, context.getResources().getColor(R.color.white));
        AppHelper.setBackgroundCompat(view, shape);

        FontHelper.applyFonts(this, getContext().getAssets());
    }


    public void setTitle(int titleId) {
        // A resource id of 0 is treated as no title and hides the title view.
        setTitle(titleId != 0 ? getContext().getString(titleId) : null);
    }

    public void setTitle(String title) {
        if (title == null) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        }
    }

    @SuppressWarnings("unused")
    public void setTitleColorRes(int resId) {
        titleView.setTextColor(getResources().getColor(resId));
    }

    public void setIconRes(int res) {
        if (res == 0) {
            // INVISIBLE rather than GONE keeps the icon's space, so the grid cell's layout does
            // not shift.
            icon.setVisibility(INVISIBLE);
        } else {
            icon.setVisibility(VISIBLE);
            icon.setImageResource(res);

            // Center the image
            int width = (int) getResources().getDimension(R.dimen.grid_icon_width);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) icon.getLayoutParams();
            // Margins center the drawable in a square the width of a grid icon, e.g. width 96px
            // and a 48px drawable give 24px on every side; the same value is used vertically, and
            // a drawable wider than the width gives a negative margin.
            int margin = (width - icon.getDrawable().getIntrinsicWidth()) / 2;
            p.setMargins(margin, margin, margin, margin);
            icon.setLayoutParams(p);
        }
    }

    public void setIconBackground(Drawable drawable) {
        AppHelper.setBackgroundCompat(icon, drawable);
    }

    public void setHidden(boolean hidden) {
        if (hidden) {
            hiddenIcon.setVisibility(INVISIBLE);
        } else {
            hiddenIcon.setVisibility(VISIBLE);
        }
    }

    public void setIconUrl(String url, int defaultRes) {
        // An empty or null URL loads defaultRes instead; with a URL, defaultRes 0 means no
        // placeholder is set.
        if (!TextUtils.isEmpty(url)) {
            if (defaultRes != 0) {
                Picasso.with(getContext()).load(url).placeholder(defaultRes).into(icon, null);
            } else {
                Picasso.with(getContext()).load(url).into(icon, null);
            }
        } else {
            Picasso.with(getContext()).load(defaultRes).into(icon, null);
        }
    }

    /**
     * Loads a drawable resource through Picasso with defaultRes as placeholder; id 0 loads
     * defaultRes itself.
     */
    public void setIconUrl(int id, int defaultRes) {
        if (id != 0) {
            Picasso.with(getContext()).load(id).placeholder(defaultRes).into(icon, null);
        } else {
            Picasso.with(getContext()).load(defaultRes).into(icon, null);
        }
    }
}
