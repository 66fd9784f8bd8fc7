/*
 * Renders a row with an icon, a title and subtitle, right-hand title and subtitle, and a gray
 * subtitle, from a layout chosen by the constructor. createView looks up the views, applies fonts
 * and records whether the lined layout was used. That flag alone decides whether
 * shouldHideSeparator hides the parent's separator during styling. Text setters take null to
 * collapse a view with GONE, and anything else to show and fill it. Icon setters accept a drawable
 * id, a URL or a colour, and load images through Picasso.
 */
package com.ralrevik.android.wink.core.listviewitem;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.core.ui.colorable.ColorableImageView;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.AppHelper;
import com.ralrevik.android.wink.util.FontHelper;
import com.squareup.picasso.Picasso;

public class IconTextDetailListViewItem extends SectionedListViewItem {

    private ColorableImageView iconView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView titleRightView;
    private TextView subtitleRightView;
    private TextView graySubtitleView;
    private View bottomLineView;
    private RelativeLayout contentLayout;
    /**
     * True only when the lined layout was inflated; read by shouldHideSeparator.
     */
    private boolean isLined;

    public IconTextDetailListViewItem(Context context) {
        this(context, (AttributeSet) null);
    }

    public IconTextDetailListViewItem(Context context, byte variant) {
        super(context);
        createView(R.layout.listview_item_icon_text_detail_horiz);
    }

    public IconTextDetailListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView(R.layout.listview_item_icon_text_detail_horiz);
    }

    /**
     * Lets callers pick any compatible layout. Views missing from it are left null, and only
     * setTitleRight, setGraySubtitle and setBackground guard against a null view.
     */
    public IconTextDetailListViewItem(Context context, AttributeSet attrs, int layoutResId) {
        super(context, attrs);
        createView(layoutResId);
    }

    /**
     * The parent first inflates the layout and adds the separator. Then each child view is looked
     * up, the title is reset to start gravity, and fonts are applied. Being final, this sequence
     * cannot be changed by subclasses.
     */
    @Override
    public final void createView(int layoutRes) {
        super.createView(layoutRes);
        // Compared against the layout actually inflated, so a row built with the custom-layout
        // constructor also gets the flag.
        isLined = (layoutRes == R.layout.listview_item_icon_text_detail_lined);
        titleView = (TextView) findViewById(com.norrefen.common.R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        titleRightView = (TextView) findViewById(R.id.title_right);
        subtitleRightView = (TextView) findViewById(R.id.subtitle_right);
        graySubtitleView = (TextView) findViewById(R.id.gray_subtitle);
        iconView = (ColorableImageView) findViewById(com.norrefen.common.R.id.icon);
        bottomLineView = findViewById(R.id.bottom_line);
        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        setTitleGravity(Gravity.START);
        FontHelper.applyFonts(this, getContext().getAssets());
    }


    public void setTitle(CharSequence title) {
        if (title != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    public void setTitleColor(int colorRes) {
        titleView.setTextColor(colorRes);
    }

    /**
     * The dimension resource is resolved to pixels and applied with COMPLEX_UNIT_PX, so no further
     * scaling is added.
     */
    public void setTitleTextSize(int dimenRes) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(dimenRes));
    }

    public void setTitleTag(String tag) {
        titleView.setTag(tag);
    }

    public void setTitleGravity(int gravity) {
        titleView.setGravity(gravity);
    }

    /**
     * Extra spacing stays zero and only the multiplier changes; for example, 1.5 gives one and a
     * half times the normal line height.
     */
    public void setTitleLineSpacingMultiplier(float mult) {
        titleView.setLineSpacing(0, mult);
    }

    /**
     * Turns on automatic web URL detection whatever value is passed, replacing any earlier
     * autolink mask.
     */
    public void setLinksClickable(boolean value) {
        titleView.setLinksClickable(value);
        titleView.setAutoLinkMask(Linkify.WEB_URLS);
    }

    public void setSubtitle(CharSequence subtitle) {
        if (subtitle != null) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(subtitle);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    public void setTitleRight(String content) {
        if (titleRightView == null) return;
        if (content != null) {
            titleRightView.setVisibility(View.VISIBLE);
            titleRightView.setText(content);
        } else {
            titleRightView.setVisibility(View.GONE);
        }
    }

    public void setSubtitleRight(String content) {
        if (content != null) {
            subtitleRightView.setVisibility(View.VISIBLE);
            subtitleRightView.setText(content);
        } else {
            subtitleRightView.setVisibility(View.GONE);
        }
    }

    /**
     * Zero leaves the current colour unchanged instead of falling back to clear, unlike the icon
     * colour setters.
     */
    public void setSubtitleColorRes(int colorRes) {
        if (colorRes != 0 ){
            subtitleView.setTextColor(getContext().getResources().getColor(colorRes));
        }
    }

    public void setGraySubtitle(String content) {
        if (graySubtitleView == null) return;
        if (content != null) {
            graySubtitleView.setVisibility(View.VISIBLE);
            graySubtitleView.setText(content);
        } else {
            graySubtitleView.setVisibility(View.GONE);
        }
    }

    public void setIconOnClickListener(OnClickListener onClickListener) {
        iconView.setOnClickListener(onClickListener);
    }

    /**
     * Zero hides the icon. A non-zero id is loaded asynchronously through Picasso with no
     * callback.
     */
    public void setIcon(int iconResId) {
        if (iconResId== 0) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(iconResId).into(iconView, null);
        }
    }

    /**
     * Any existing colour filter is cleared before the new tint is set through ColorableImageView;
     * zero falls back to the clear colour.
     */
    public void setIconColorRes(int colorResId) {
        //If a color res is not provided, use clear
        int colorRes = colorResId == 0 ? R.color.clear_color : colorResId;
        iconView.clearColorFilter();
        iconView.setColor(getContext().getResources().getColor(colorRes));
    }

    /**
     * The string must be in a form Color.parseColor accepts, for example #RRGGBB, or parseColor
     * throws.
     */
    public void setIconColor(String colorString) {
        iconView.clearColorFilter();
        iconView.setColor(Color.parseColor(colorString));
    }

    /**
     * Null hides the icon. Otherwise the view is shown at once and the image arrives later from
     * the URL.
     */
    public void setIconUrl(String iconUrl) {
        if (iconUrl != null) {
            iconView.setVisibility(View.VISIBLE);
            Picasso.with(getContext())
                    .load(iconUrl)
                    .into(iconView, null);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    public void setIconBackground(Drawable background) {
        AppHelper.setBackgroundCompat(iconView, background);
    }

    public void setAllCaps(boolean allCaps) {
        // set font after all caps
        titleView.setAllCaps(allCaps);
        if (getContext() != null) {
            FontHelper.applyFonts(titleView, getContext().getAssets());
        }
    }

    /**
     * Both a zero id and a layout without the content view are ignored.
     */
    public void setBackground(int resId) {
        if (contentLayout == null || resId == 0) {
            return;
        }
        contentLayout.setBackgroundResource(resId);
    }

    /**
     * The lined layout hides the separator on every row; other layouts leave it to the
     * position-based rules in configureStyle.
     */
    @Override
    protected final boolean shouldHideSeparator() {
        return isLined;
    }
}
