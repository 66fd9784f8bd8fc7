/*
 * Inflates a square light tile with a title label into this layout and keeps references to its
 * child views. Every constructor runs initViews, so the children exist before any setter is
 * called. The padding around the tile depends on the signed-in user's feature flags. The title
 * setters hide the label when there is no text.
 */
package com.ralrevik.android.wink.core.listviewitem.effect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.core.ui.SquareRelativeLayout;
import com.ralrevik.android.wink.projectone.R;

/**
 * View for a draggable light with a title label
 */
public class DraggableLightView extends RelativeLayout {

    private TextView titleView;
    private BaseLightCircleView lightView;
    private FrameLayout iconContainer;
    private ImageView iconView;

    public DraggableLightView(Context context) {
        super(context);
        initViews();
    }

    public DraggableLightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DraggableLightView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // Inflates straight into this view, so the child lookups that follow search this view's
        // own hierarchy.
        LayoutInflater.from(getContext()).inflate(R.layout.draggable_light_view, this);
        SquareRelativeLayout wrapper = ((SquareRelativeLayout) findViewById(R.id.wrapper_layout));
        titleView = (TextView) findViewById(com.norrefen.common.R.id.title);
        lightView = (BaseLightCircleView) findViewById(R.id.light_image_view);
        iconContainer = (FrameLayout) findViewById(R.id.icon_container);
        iconView = (ImageView) findViewById(com.norrefen.common.R.id.icon);

        // Default padding is spacing_large; the smaller wrapper padding is used only when a user
        // is signed in and has the "three_column_lights" flag. The && stops the flag lookup when
        // nobody is signed in.
        int margin = getResources().getDimensionPixelSize(R.dimen.spacing_large);
        if (User.getAuthUser() != null && User.hasFeatureFlag("three_column_lights")) {
            margin = getResources().getDimensionPixelSize(R.dimen.draggable_light_wrapper_padding);
        }
        // The same margin is applied on all four sides.
        wrapper.setPadding(margin, margin, margin, margin);
    }

    public void setTitle(int resId) {
        String title = null;
        // A resource id of 0 is treated as "no title", so the label is hidden instead of a string
        // being loaded.
        if (resId != 0) {
           title = getContext().getString(resId);
        }
        setTitle(title);
    }

    public void setTitle(String title) {
        if (title == null) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        }
    }

    public void setTitleColorRes(int resId) {
        // Takes a color resource id, not a color value, and resolves it here.
        titleView.setTextColor(getResources().getColor(resId));
    }

}
