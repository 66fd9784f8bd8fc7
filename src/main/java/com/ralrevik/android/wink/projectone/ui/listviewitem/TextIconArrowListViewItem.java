/*
 * Row view built from one inflated layout whose parts are looked up once in the constructor; each
 * setter then shows, hides or styles one part. A resource id of 0 has a different meaning per
 * setter: it hides an icon, leaves the title, subtitle or background as they were, and sets an
 * icon tint to the clear_color resource. Icon images load through Picasso, so they can appear
 * after the setter has returned. Every setter relies on the lookups done in the constructor.
 */
package com.ralrevik.android.wink.projectone.ui.listviewitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.core.listviewitem.SectionedListViewItem;
import com.ralrevik.android.wink.core.ui.colorable.ColorableImageView;
import com.ralrevik.android.wink.projectone.R;
import com.squareup.picasso.Picasso;

/**
 * Row with an optional left icon, a title, an optional subtitle, an optional right icon and an
 * optional arrow that marks rows opening another screen.
 */
public class TextIconArrowListViewItem extends SectionedListViewItem {

    private TextView titleView;
    private TextView subtitleView;
    private ColorableImageView iconView;
    private ColorableImageView leftIconView;
    private ImageView arrowView;
    private RelativeLayout contentLayout;

    public TextIconArrowListViewItem(Context context) {
        // Delegates so that both constructors inflate the layout and fill the view fields the same
        // way.
        this(context, (AttributeSet) null);
    }

    public TextIconArrowListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated before the lookups below, which search only the views it adds; a
        // missing id would leave a field null and make its setter throw.
        createView(R.layout.listview_item_text_icon_arrow);
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        iconView = (ColorableImageView) findViewById(R.id.icon);
        leftIconView = (ColorableImageView) findViewById(R.id.left_icon);
        arrowView = (ImageView) findViewById(R.id.arrow);
        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleColorRes(int colorRes) {
        // 0 keeps the current text color; it does not reset it to a default.
        if (colorRes != 0) {
            titleView.setTextColor(getContext().getResources().getColor(colorRes));
        }
    }

    /**
     * Null hides the subtitle.
     */
    public void setSubTitle(String subTitle) {
        if (subTitle != null) {
            subtitleView.setText(subTitle);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    public void setSubtitleColorRes(int colorRes) {
        if (colorRes != 0) {
            subtitleView.setTextColor(getContext().getResources().getColor(colorRes));
        }
    }

    /**
     * 0 hides the right icon. Otherwise the image loads asynchronously.
     */
    public void setIcon(int iconResId) {
        // The icon is made visible before its load starts, so the space is taken even while the
        // image is still loading.
        if (iconResId == 0) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            // The null callback means nothing here learns whether the load succeeded or failed.
            Picasso.with(getContext()).load(iconResId).into(iconView, null);
        }
    }

    public void setIconColorRes(int colorResId) {
        // Unlike the text colors, 0 does not keep the old tint; it tints with the clear_color
        // resource instead.
        int colorRes = colorResId == 0 ? R.color.clear_color : colorResId;
        iconView.setColor(getContext().getResources().getColor(colorRes));
    }

    public void setLeftIcon(int iconResId) {
        if (iconResId == 0) {
            leftIconView.setVisibility(View.GONE);
        } else {
            leftIconView.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(iconResId).into(leftIconView, null);
        }
    }

    public void setLeftIconColorRes(int colorResId) {
        int colorRes = colorResId == 0 ? R.color.clear_color : colorResId;
        leftIconView.setColor(getContext().getResources().getColor(colorRes));
    }

    public void showArrow(boolean show) {
        arrowView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing for 0. Takes a drawable or a color resource.
     */
    public void setBackground(int resId) {
        // Returning early matters because setBackgroundResource(0) would remove the background
        // that the layout already has.
        if (resId == 0) {
            return;
        }
        contentLayout.setBackgroundResource(resId);
    }
}
