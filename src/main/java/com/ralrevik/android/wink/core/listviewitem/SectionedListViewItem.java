/*
 * Base for rows in a sectioned list. Subclasses call createView to inflate their layout; its root
 * becomes the content layout, and a separator view is added after it. configureStyle takes a style
 * and the row's section position and sets separator visibility, horizontal content padding, header
 * height and background, and padding at the two ends of the list. Horizontal margins are stored in
 * fields and written to layout params only while attached, so styling done before attachment takes
 * effect in onAttachedToWindow.
 */
package com.ralrevik.android.wink.core.listviewitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralrevik.android.wink.core.sectioned.SectionedBaseAdapter;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;

/**
 * Base class for list rows in {@link com.ralrevik.android.wink.core.sectioned.SectionedBaseAdapter}.
 */
public abstract class SectionedListViewItem extends RelativeLayout {
    private static final String TAG = "SectionedListViewItem";

    /**
     * First child of the row, set by createView; configureStyle pads and colours it.
     */
    protected RelativeLayout mContentLayout;
    protected View mSeparatorView;

    /**
     * Computed by configureStyle and written to layout params by applyMargins.
     */
    protected int mSeparatorMarginX;
    protected int mContentMarginX;

    /**
     * Set on attach and never cleared here, so after the first attach configureStyle applies
     * margins immediately.
     */
    protected boolean mAttachedToWindow;
    public SectionedListViewItem(Context context) {
        this(context, null);
    }

    public SectionedListViewItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionedListViewItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The inflated layout's root must be a RelativeLayout, since it is cast from child 0. The
     * separator is inflated afterwards, so it follows the content in child order.
     */
    public void createView(int layoutRes) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(layoutRes, this, true);
        mContentLayout = (RelativeLayout) getChildAt(0);

        // add a layout for the separator too
        inflater.inflate(R.layout.separator, this, true);
        mSeparatorView = findViewById(R.id.separator);

        FontHelper.applyFonts(this, getContext().getAssets());
    }

    public enum Style {
        /**
         * A normal full-width list style.
         */
        PLAIN,
        /**
         * A group list, with sections consisting of a group of items.
         */
        GROUPED,
        /**
         * A "footer" style that gets no bottom padding after the last row.
         */
        FOOTER,
        NO_SEPARATOR,
        /**
         * same as {@link #PLAIN} but with dark background.
         */
        PLAIN_DARK
    }

    /**
     * Configure the style including separator and spaces.
     * @param style style see {@link com.ralrevik.android.wink.core.listviewitem.SectionedListViewItem.Style}
     * @param position position {section, row}
     * @param adapter the adapter holding the rows
     */
    public void configureStyle(Style style, SectionedBaseAdapter.SectionRowIndex position,
                               SectionedBaseAdapter adapter) {

        boolean hidden = false;

        // Example: a section with one disabled non-header row hides the separator in any style. In
        // GROUPED style, headers and rows the adapter reports as last also hide it.
        if (!position.isHeader() && adapter.getRowCount(position.section) == 1 && !adapter.isRowEnabled(position)) {
            /* Don't draw the separator for a single disabled row */
            hidden = true;
        } else if (style.equals(Style.GROUPED)
                && (adapter.isLastRow(position) || position.isHeader())) {
            hidden = true;
        }

        // A subclass can force the separator hidden through shouldHideSeparator, but cannot force
        // it shown.
        setSeparatorHidden(hidden || shouldHideSeparator());

        int abovePadding = 0;
        int belowPadding = 0;
        int separtorMargin = 0;
        int contentMargin = 0;
        int contentPaddig = 0;

        int paddingMedium = getContext().getResources().getDimensionPixelSize(R.dimen.spacing_medium);
        int paddingLarge = getContext().getResources().getDimensionPixelSize(R.dimen.spacing_large);
        int paddingXLarge = getContext().getResources().getDimensionPixelSize(R.dimen.spacing_xlarge);

        // GROUPED uses a separator inset of spacing_xlarge, a content margin of spacing_large, and
        // side padding of spacing_large for rows or spacing_medium for headers. Every other style
        // uses a separator inset of spacing_large, no content margin and side padding of
        // spacing_xlarge.
        if (style.equals(Style.GROUPED)) {
            separtorMargin = paddingXLarge;
            contentMargin = paddingLarge;
            if (!position.isHeader()) {
                contentPaddig = paddingLarge;
            } else {
                contentPaddig = paddingMedium;
            }

        } else {
            separtorMargin = paddingLarge;
            contentMargin = 0;
            contentPaddig = paddingXLarge;
        }

        // Only left and right padding change; top and bottom keep the layout's values.
        mContentLayout.setPadding(contentPaddig, mContentLayout.getPaddingTop(),
                contentPaddig, mContentLayout.getPaddingBottom());

        mSeparatorMarginX = separtorMargin;
        mContentMarginX = contentMargin;

        // GROUPED headers use the grouped header height and all others the full-width height.
        // GROUPED and PLAIN_DARK headers get a transparent background and the rest get white.
        if (position.isHeader()) {
            int headerCellHeight = style.equals(Style.GROUPED) ? R.dimen.header_cell_height
                    : R.dimen.header_cell_height_full_width;
            int bgColorRes = ((style.equals(Style.GROUPED) || style.equals(Style.PLAIN_DARK))) ?
                    R.color.transparent : R.color.white;
            setBackgroundColorRes(bgColorRes);
            setMinimumHeight(getContext().getResources().getDimensionPixelSize(headerCellHeight));
        }

        // Only the position with section 0 and row -1 gets the top padding of spacing_large.
        if (position.section == 0 && position.row == -1) {
            abovePadding = paddingLarge;
        }

        // The last row of the last section gets bottom padding of spacing_large, except in FOOTER
        // style. Example: with 3 sections whose last holds 4 rows, that is section 2, row 3.
        if (position.section == adapter.getSectionCount() - 1 &&
                position.row == adapter.getRowCount(position.section) - 1) {
            if (!style.equals(Style.FOOTER)) {
                belowPadding = paddingLarge;
            }
        }

        // The row's own padding is reset on every call, so a reused row that was once first or
        // last loses that padding.
        setPadding(0, abovePadding, 0, belowPadding);

        // Before attachment the margins stay only in the fields until onAttachedToWindow applies
        // them.
        if (mAttachedToWindow) {
            applyMargins();
        }
    }

    protected boolean shouldHideSeparator() {
        return false;
    }


    /**
     * Colours both the content layout and the row, so the row's padding shows the same colour as
     * its content.
     */
    protected void setBackgroundColorRes(int backgroundColorRes) {
        int bgColor = getContext().getResources().getColor(backgroundColorRes);
        mContentLayout.setBackgroundColor(bgColor);
        setBackgroundColor(bgColor);
    }

    /**
     * Relies on the content and separator params being RelativeLayout.LayoutParams, which holds
     * because both are inflated into this RelativeLayout. Left and right margins are equal.
     */
    protected final void applyMargins() {
        LayoutParams contentLayoutParams = (LayoutParams) mContentLayout.getLayoutParams();
        contentLayoutParams.setMargins(mContentMarginX, 0, mContentMarginX, 0);
        mContentLayout.setLayoutParams(contentLayoutParams);

        LayoutParams separatorParams = (LayoutParams) mSeparatorView.getLayoutParams();
        separatorParams.setMargins(mSeparatorMarginX, 0, mSeparatorMarginX, 0);
        mSeparatorView.setLayoutParams(separatorParams);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
        applyMargins();
    }

    /**
     * GONE removes the separator's space as well as hiding it.
     */
    protected void setSeparatorHidden(boolean hidden) {
        mSeparatorView.setVisibility(hidden ? GONE : VISIBLE);
    }
}
