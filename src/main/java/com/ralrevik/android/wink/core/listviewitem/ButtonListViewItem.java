/*
 * Shows one button inside a sectioned list row. The constructor inflates the given layout, and the
 * overridden createView picks out the button, so the layout must contain a Button with the id
 * button. setButtonStyle builds state-dependent backgrounds from rounded or square
 * GradientDrawables and sets the matching text colour. configureStyle adjusts padding so the
 * button either spans the row or is inset in grouped lists. Clicks, enabling, text and icons are
 * all forwarded to the inner button rather than applied to the row itself.
 */
package com.ralrevik.android.wink.core.listviewitem;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import com.facebook.R;
import com.ralrevik.android.wink.core.sectioned.SectionedBaseAdapter;
import com.ralrevik.android.wink.core.ui.DrawableFactory;
import com.ralrevik.android.wink.core.ui.colorable.ColorableButton;
import com.ralrevik.android.wink.util.AppHelper;

public class ButtonListViewItem extends SectionedListViewItem {
    private ButtonStyle mButtonStyle;
    private Button mButton;

    public ButtonListViewItem(Context context, int inflatedLayout) {
        super(context);
        // The layout is chosen by the caller. Since createView is overridden and final, mButton is
        // assigned here before any setter can be used.
        createView(inflatedLayout);
    }

    @Override
    public final void createView(int layoutRes) {
        super.createView(layoutRes);
        mButton = (Button) findViewById(R.id.button);
    }

    public enum ButtonStyle {
        ACTION, DANGER, LIGHT_OUTLINE, MEDIUM_BLUE_OUTLINE
    }

    public void setTitle(String title) {
        mButton.setText(title);
    }

    public void setTitle(int title) {
        mButton.setText(title);
    }

    public void setTitleColorRes(int titleColorRes) {
        mButton.setTextColor(getResources().getColor(titleColorRes));
    }

    /**
     * The icon is placed on the left at its intrinsic size. A ColorableButton then re-applies its
     * colour so the new drawable is tinted.
     */
    public void setIcon(int iconRes) {
        mButton.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        if (mButton instanceof ColorableButton) {
            ((ColorableButton) mButton).setColor();
        }
    }

    /**
     * This has an effect only when the layout's button is a ColorableButton. On a plain Button it
     * does nothing.
     */
    public void setIconColorRes(int iconColorRes) {
        if (mButton instanceof ColorableButton) {
            ((ColorableButton) mButton).setColor(getResources().getColor(iconColorRes));
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mButton.setOnClickListener(l);
    }

    /**
     * The text colour is white for DANGER and for the default case (ACTION). The two outline
     * styles keep it blue. LIGHT_OUTLINE uses one drawable for both normal and selected, so
     * pressing it does not change its look. The three outline and filled variants differ only in
     * their background and border colours.
     */
    public void setButtonStyle(ButtonStyle style) {
        Drawable normal;
        Drawable disabled;
        Drawable selected;
        int titleColorRes = com.ralrevik.android.wink.projectone.R.color.wink_blue;
        mButtonStyle = style;
        switch (style) {
            case LIGHT_OUTLINE:
                selected = createDrawable(com.ralrevik.android.wink.projectone.R.color.transparent,
                        com.ralrevik.android.wink.projectone.R.color.wink_light_text, true);
                disabled = createDrawable(com.ralrevik.android.wink.projectone.R.color.wink_light_text,
                        com.ralrevik.android.wink.projectone.R.color.wink_light_text, true);
                normal = selected;
                break;
            case MEDIUM_BLUE_OUTLINE:
                normal = createDrawable(com.ralrevik.android.wink.projectone.R.color.transparent,
                        com.ralrevik.android.wink.projectone.R.color.wink_blue, true);
                selected = createDrawable(com.ralrevik.android.wink.projectone.R.color.transparent,
                        com.ralrevik.android.wink.projectone.R.color.wink_blue_40, true);
                disabled = createDrawable(com.ralrevik.android.wink.projectone.R.color.wink_blue_40,
                        com.ralrevik.android.wink.projectone.R.color.wink_blue, true);
                break;
            case DANGER:
                normal = createDrawable(com.ralrevik.android.wink.projectone.R.color.wink_red,
                        com.ralrevik.android.wink.projectone.R.color.wink_red, false);
                selected = createDrawable(com.ralrevik.android.wink.projectone.R.color.wink_red_40,
                        com.ralrevik.android.wink.projectone.R.color.wink_red_40, false);
                disabled = createDrawable(com.ralrevik.android.wink.projectone.R.color.wink_red_shaded,
                        com.ralrevik.android.wink.projectone.R.color.wink_red_shaded, false);
                titleColorRes = com.ralrevik.android.wink.projectone.R.color.white;
                break;
            default:
                normal = createDrawable(com.ralrevik.android.wink.projectone.R.color.wink_blue,
                        com.ralrevik.android.wink.projectone.R.color.wink_blue, false);
                selected = createDrawable(com.ralrevik.android.wink.projectone.R.color.wink_blue_40,
                        com.ralrevik.android.wink.projectone.R.color.wink_blue_40, false);
                disabled = createDrawable(com.ralrevik.android.wink.projectone.R.color.wink_blue_shaded,
                        com.ralrevik.android.wink.projectone.R.color.wink_blue_shaded, false);
                titleColorRes = com.ralrevik.android.wink.projectone.R.color.white;
                break;
        }
        mButton.setTextColor(getResources().getColor(titleColorRes));
        // The same disabled drawable fills the last three slots of the state drawable.
        Drawable drawable = DrawableFactory.createStateDrawable(normal,  selected, disabled, disabled, disabled);
        AppHelper.setBackgroundCompat(mButton, drawable);
    }

    /**
     * Each drawable has a 2dp border in the given colour. It gets a 4dp corner radius only when
     * rounded is true, which is the case for the two outline styles.
     */
    private Drawable createDrawable(int backgroundColorRes, int borderColorRes, boolean rounded) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getResources().getColor(backgroundColorRes));
        drawable.setStroke(AppHelper.dpToPx(getContext(), 2), getResources().getColor(borderColorRes));
        if (rounded) {
            drawable.setCornerRadius(AppHelper.dpToPx(getContext(), 4));
        }
        return drawable;
    }

    @Override
    protected final boolean shouldHideSeparator() {
        return true;
    }

    @Override
    public void configureStyle(SectionedListViewItem.Style style, SectionedBaseAdapter.SectionRowIndex index, SectionedBaseAdapter adapter) {
        super.configureStyle(style, index, adapter);

        setSeparatorHidden(true);
        int padding = getContext().getResources()
                .getDimensionPixelSize(com.ralrevik.android.wink.projectone.R.dimen.spacing_large);
        int horizontalPadding = padding;
        if (style.equals(SectionedListViewItem.Style.GROUPED)) {
            horizontalPadding = 0;
            mContentMarginX = padding;
        }
        mContentLayout.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        // Margins are applied at once only if the view is already attached to a window.
        if (mAttachedToWindow) {
            applyMargins();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (mButton != null) {
            mButton.setEnabled(enabled);
        }
    }
}
