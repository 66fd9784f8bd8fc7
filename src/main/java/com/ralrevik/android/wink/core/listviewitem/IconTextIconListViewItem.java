/*
 * Renders a row with a left icon, a title, an optional subtitle and a right icon. createView looks
 * up the child views once, and the setters then show, hide, fill or tint them, loading images from
 * resource ids or URLs through Picasso. A right icon loaded from a URL stays invisible, still
 * taking its space, until the load reports success. The right icon is tinted only when the layout
 * supplies a colourable view there.
 */
package com.ralrevik.android.wink.core.listviewitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.core.ui.colorable.ColorableImageView;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.AppHelper;
import com.ralrevik.android.wink.util.FontHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class IconTextIconListViewItem extends SectionedListViewItem {

    private TextView titleView;
    private TextView subtitleView;
    protected ColorableImageView iconView;
    private ImageView rightIconView;
    private RelativeLayout contentLayout;

    public IconTextIconListViewItem(Context context) {
        this(context, (AttributeSet) null);
    }

    public IconTextIconListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView(R.layout.listview_item_icon_text_icon);

    }

    /**
     * The parent inflates the layout and separator first; then the child views are found and fonts
     * applied. Being final, this order stays fixed for subclasses.
     */
    @Override
    public final void createView(int layoutRes) {
        super.createView(layoutRes);
        titleView = (TextView) findViewById(com.norrefen.common.R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        iconView = (ColorableImageView) findViewById(com.norrefen.common.R.id.icon);
        rightIconView = (ImageView) findViewById(R.id.right_icon);
        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        FontHelper.applyFonts(this, getContext().getAssets());
    }


    /**
     * A null title just shows empty text; unlike the subtitle, the title view is never hidden
     * here.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }


    public void setSubTitle(CharSequence subTitle) {
        if (subTitle != null) {
            subtitleView.setText(subTitle);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Zero leaves the current colour unchanged.
     */
    public void setTitleColorRes(int colorRes) {
        if (colorRes != 0) {
            titleView.setTextColor(getContext().getResources().getColor(colorRes));
        }
    }

    public void setIcon(int iconResId) {
        if (iconResId == 0) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(iconResId).into(iconView, null);
        }
    }

    public void setIconColor(int iconColorResId) {
        /* If a color res is not provided, use clear */
        int iconColorRes = iconColorResId == 0 ? R.color.clear_color : iconColorResId;
        iconView.setColor(getContext().getResources().getColor(iconColorRes));
    }

    public void setRightIcon(int iconResId) {
        if (iconResId == 0) {
            rightIconView.setVisibility(View.GONE);
        } else {
            rightIconView.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(iconResId).into(rightIconView, null);
        }
    }

    /**
     * Acts only when the layout's right icon is a ColorableImageView; with a plain ImageView the
     * call does nothing.
     */
    public void setRightIconColor(int iconColorResId) {
        if (rightIconView instanceof ColorableImageView) {
            /* If a color res is not provided, use clear */
            int iconColorRes = iconColorResId == 0 ? R.color.clear_color : iconColorResId;
            ((ColorableImageView) rightIconView).setColor(getContext().getResources().getColor(iconColorRes));
        }
    }

    /**
     * The image is resized to a square of 32 dp converted to pixels by AppHelper.dpToPx. It is
     * fetched through the Picasso instance from AppHelper rather than Picasso.with.
     */
    public void setIconUrl(String iconUrl) {
        if (iconUrl != null) {
            int dimension = AppHelper.dpToPx(getContext(), 32);
            AppHelper.getPicasso(getContext())
                    .load(iconUrl)
                    .resize(dimension, dimension)
                    .into(iconView, null);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    public void setRightIconUrl(String iconUrl) {
        if (iconUrl != null) {
            // INVISIBLE keeps the icon's space reserved while loading, so the row's layout does
            // not shift when the image arrives. A failed load leaves the icon invisible but still
            // taking that space.
            rightIconView.setVisibility(View.INVISIBLE);
            AppHelper.getPicasso(getContext())
                    .load(iconUrl)
                    .into(rightIconView, new Callback() {
                        @Override
                        public final void onSuccess() {
                            rightIconView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public final void onError() {
                            rightIconView.setVisibility(View.INVISIBLE);
                        }
                    });
        } else {
            // Only a null URL removes the right icon from the layout.
            rightIconView.setVisibility(View.GONE);
        }
    }

    /**
     * A null listener is ignored, so this method cannot remove a listener that is already set.
     */
    public void setRightIconClickListener(OnClickListener onClickListener) {
        if (rightIconView == null) return;
        if (onClickListener != null) {
            rightIconView.setOnClickListener(onClickListener);
        }
    }

    /**
     * The same pixel value is applied on all four sides.
     */
    public void setRightIconPadding(int padding) {
        rightIconView.setPadding(padding, padding, padding, padding);
    }

    public void setBackground(int resId) {
        if (contentLayout == null || resId == 0) {
            return;
        }
        contentLayout.setBackgroundResource(resId);
    }
}
