/*
 * Renders a section header row with a title, an optional icon and an optional tinted button.
 * Setters fill those views at once. Text size and text colour are only stored, and configureStyle
 * applies them, picking a style-based default for any value left at zero. The title also drives
 * layout: a null title hides the parent's content layout, and an empty title hides the separator
 * and drops the minimum height during styling.
 */
package com.ralrevik.android.wink.core.listviewitem;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.core.sectioned.SectionedBaseAdapter;
import com.ralrevik.android.wink.core.ui.colorable.ColorableImageView;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;
import com.ralrevik.android.wink.util.StringUtils;
import com.squareup.picasso.Picasso;

/**
 * List View item to display header rows.
 */
public class HeaderListViewItem extends SectionedListViewItem {

    protected TextView titleView;
    protected ColorableImageView iconView;
    protected ColorableImageView headerButton;
    protected RelativeLayout contentLayout;

    /**
     * Resource ids for the title size and colour; zero means not set. configureStyle then writes
     * its chosen default back here, so that first default is kept on later calls even if the style
     * changes.
     */
    private int textSizeRes;
    private int textColorRes;

    public HeaderListViewItem(Context context) {
        super(context);
        initViews();
    }

    public HeaderListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * The parent inflates the header layout before any lookup, since the child views exist only
     * after inflation. Fonts are applied last so they cover the views just found.
     */
    private void initViews() {
        createView(R.layout.listview_section_header);
        titleView = (TextView) findViewById(com.norrefen.common.R.id.title);
        iconView = (ColorableImageView) findViewById(com.norrefen.common.R.id.icon);
        headerButton = (ColorableImageView) findViewById(R.id.header_button);
        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        FontHelper.applyFonts(this, getContext().getAssets());
    }

    /**
     * Zero means no icon and collapses the view with GONE so it takes no space; any other id is
     * shown and loaded directly.
     */
    public void setIconRes(int iconResId) {
        if (iconResId == 0) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(iconResId);
        }
    }

    public void setIconColor(int iconColorResId) {
        /* If a color res is not provided, use clear */
        int iconColorRes = iconColorResId == 0 ? R.color.clear_color : iconColorResId;
        iconView.setColor(getContext().getResources().getColor(iconColorRes));
    }

    /**
     * Maps the id to text. Zero gives null, which hides the content through setTitle. The
     * one_space id becomes a literal single space instead of being looked up.
     */
    public void setTitleRes(int titleRes) {
        String titleString;
        if (titleRes == 0) {
            titleString = null;
        } else if (titleRes == R.string.one_space) {
            titleString = " ";
        } else {
            titleString = getContext().getResources().getString(titleRes);
        }

        setTitle(titleString);
    }

    /**
     * Null hides the parent's whole content layout but leaves the title view's own visibility as
     * it was. Any non-null title, even an empty one, makes both visible again.
     */
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        if (title == null) {
            mContentLayout.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            mContentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A zero id is replaced by the blank drawable, so this method always leaves the button
     * visible; setButtonVisible is the way to hide it.
     */
    public void setButtonRes(int buttonRes) {
        if (buttonRes == 0) {
            buttonRes = R.drawable.ic_blank;
        }
        Picasso.with(getContext()).load(buttonRes).into(headerButton, null);
        headerButton.setVisibility(View.VISIBLE);
    }

    public void setButtonVisible(boolean visible) {
        headerButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButtonColor(int buttonColorResId) {
        /* If a color res is not provided, use clear */
        int buttonColorRes = buttonColorResId == 0 ? R.color.clear_color : buttonColorResId;
        headerButton.setColor(getContext().getResources().getColor(buttonColorRes));
    }

    public void setButtonOnClickListener(OnClickListener listener) {
        headerButton.setOnClickListener(listener);
    }

    /**
     * Only stored; the size takes effect on the next configureStyle call.
     */
    public void setTextSize(int textSizeRes) {
        this.textSizeRes = textSizeRes;
    }

    /**
     * Null is ignored and the previous tag stays. Otherwise the tag goes on the title view and
     * fonts are applied to the row again after the tag changes.
     */
    public void setTag(String tag) {
        if (tag != null) {
            titleView.setTag(tag);
            FontHelper.applyFonts(this, getContext().getAssets());
        }
    }

    public void setTextColorRes(int textColorRes) {
        this.textColorRes = textColorRes;
    }

    @Override
    protected final boolean shouldHideSeparator() {
        // TextView turns a null text into an empty one, so a null title from setTitle also hides
        // the separator.
        return StringUtils.isEmpty(titleView.getText().toString());
    }

    @Override
    public void configureStyle(Style style, SectionedBaseAdapter.SectionRowIndex position, SectionedBaseAdapter section) {
        super.configureStyle(style, position, section);
        // Example: with nothing set, a GROUPED row gets small_text_size and every other style gets
        // large_text_size. The dimension is read in pixels, hence COMPLEX_UNIT_PX.
        if (textSizeRes == 0) {
            textSizeRes = style.equals(Style.GROUPED) ? R.dimen.small_text_size : R.dimen.large_text_size;
        }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(textSizeRes));

        // GROUPED and PLAIN_DARK default to the light slate colour; other styles default to dark
        // slate.
        if (textColorRes == 0) {
            textColorRes = (style.equals(Style.GROUPED) || style.equals(Style.PLAIN_DARK))
                    ? R.color.wink_light_slate : R.color.wink_dark_slate;
        }
        titleView.setTextColor(getResources().getColor(textColorRes));

        // Runs after the parent has set the header minimum height, so an empty header collapses to
        // its content height instead.
        if (StringUtils.isEmpty(titleView.getText().toString())) {
            setMinimumHeight(0);
        }
    }
}
