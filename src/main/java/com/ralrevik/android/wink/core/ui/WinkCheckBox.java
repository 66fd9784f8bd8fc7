/*
 * CheckBox with the app font, 5 dp extra left padding, 16 sp dark slate text and a round or square
 * button drawable. setStyle, setChecked and setEnabled each re-pick the drawable from the style,
 * checked and enabled state.
 */
package com.ralrevik.android.wink.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckBox;

import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.AppHelper;
import com.ralrevik.android.wink.util.FontHelper;

public class WinkCheckBox extends CheckBox {
    public enum CheckBoxStyle {
        ROUND,
        SQUARE
    }

    /**
     * Null until setStyle; updateButtonDrawable treats null as SQUARE and stores it.
     */
    private CheckBoxStyle style;

    public WinkCheckBox(Context context) {
        super(context);
        init(context);
    }

    public WinkCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WinkCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        FontHelper.applyFonts(this, context.getAssets());

        // Adds 5 dp to the existing left padding and keeps the other sides.
        setPadding(AppHelper.dpToPx(context, 5) + getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        // Re-applies the current checked state so the overridden setChecked picks the initial
        // drawable.
        setChecked(isChecked());
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setTextColor(context.getResources().getColor(R.color.wink_dark_slate));
    }

    public void setStyle(CheckBoxStyle style) {
        this.style = style;
        updateButtonDrawable();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        updateButtonDrawable();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateButtonDrawable();
    }

    private void updateButtonDrawable() {
        // Covers any call made before setStyle, including the one from init.
        if (style == null) {
            style = CheckBoxStyle.SQUARE;
        }

        // Enabled
        if (isEnabled()) {
            if (isChecked()) {
                switch(style) {
                    case ROUND:
                        setButtonDrawable(R.drawable.ui_checkbox_round_selected);
                        break;
                    // default sits before SQUARE, so any style other than ROUND gets the square
                    // drawable.
                    default:
                    case SQUARE:
                        setButtonDrawable(R.drawable.ui_checkbox_square_selected);
                        break;
                }
            } else {
                switch(style) {
                    case ROUND:
                        setButtonDrawable(R.drawable.ui_checkbox_round);
                        break;
                    default:
                    case SQUARE:
                        setButtonDrawable(R.drawable.ui_checkbox_square);
                        break;
                }

            }
        }
        // Disabled
        else {
            // Disabled round boxes still show the checked state; disabled square boxes use one
            // drawable for both states.
            switch(style) {
                case ROUND:
                    setButtonDrawable(isChecked() ? R.drawable.round_checkmark_selected_disabled : R.drawable.round_checkmark_disabled);
                    break;
                default:
                case SQUARE:
                    setButtonDrawable(R.drawable.ui_checkbox_square_disabled);
                    break;
            }
        }
    }
}
