/*
 * Shows a list row with a title, an optional subtitle, an optional icon and a WinkCheckBox. It
 * implements Checkable so a list in a choice mode can drive its checked state. The checked flag is
 * kept in this view and copied into the checkbox on every setChecked. Setters treat a null
 * subtitle and a zero resource id as "hide" or "use the default".
 */
package com.ralrevik.android.wink.core.listviewitem;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.ralrevik.android.wink.core.ui.WinkCheckBox;
import com.ralrevik.android.wink.core.ui.colorable.ColorableImageView;
import com.ralrevik.android.wink.projectone.R;
import com.squareup.picasso.Picasso;

public class CheckBoxListViewItem extends SectionedListViewItem implements Checkable {
    private TextView title;
    private TextView subtitle;
    private ColorableImageView icon;
    private WinkCheckBox checkBox;
    /**
     * This is the state reported by isChecked. toggle flips this flag, not the checkbox's own
     * state, and then pushes the result to the checkbox.
     */
    private boolean checked;

    public CheckBoxListViewItem(Context context) {
        super(context);
        createView(R.layout.listview_item_checkbox);
        icon = (ColorableImageView) findViewById(com.norrefen.common.R.id.icon);
        title = (TextView) findViewById(com.norrefen.common.R.id.title);
        subtitle = (TextView) findViewById(R.id.subtitle);
        checkBox = (WinkCheckBox) findViewById(com.norrefen.common.R.id.checkbox);
    }

    public void setTitle(String t) {
        title.setText(t);
    }

    public void setSubTitle(String s) {
        // A null subtitle hides the line with GONE, so the row collapses to the title alone.
        if (s != null) {
            subtitle.setText(s);
            subtitle.setVisibility(View.VISIBLE);
        } else {
            subtitle.setVisibility(View.GONE);
        }
    }

    public void setSubtitleColorRes(int subtitleColorRes) {
        // A zero resource id leaves the current subtitle colour unchanged.
        if (subtitleColorRes != 0) {
            subtitle.setTextColor(getResources().getColor(subtitleColorRes));
        }
    }

    public void setIcon(int iconRes) {
        // A zero resource id hides the icon. Otherwise Picasso loads the drawable resource into
        // the view with no callback.
        if (iconRes == 0) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(iconRes).into(icon, null);
        }
    }

    public void setIconColor(int iconColorRes) {
        // A zero resource id falls back to clear_color instead of failing the colour lookup.
        iconColorRes = iconColorRes == 0 ? R.color.clear_color : iconColorRes;
        icon.setColor(getContext().getResources().getColor(iconColorRes));
    }

    public void setCheckBoxStyle(WinkCheckBox.CheckBoxStyle checkBoxStyle) {
        checkBox.setStyle(checkBoxStyle);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean b) {
        checked = b;
        checkBox.setChecked(checked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        int textColorRes = enabled ? R.color.wink_dark_slate : R.color.wink_dark_slate_40;
        title.setTextColor(getContext().getResources().getColor(textColorRes));
        checkBox.setEnabled(enabled);
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    public void setTitleColor(int color) {
        title.setTextColor(color);
    }

    public void setBackground(int colorRes) {
        mContentLayout.setBackgroundColor(getResources().getColor(colorRes));
    }

    /**
     * This has the same effect on the title and the checkbox as setEnabled.
     */
    public void setCheckboxEnabled(boolean enabled) {
        int titleTextColor = enabled ? R.color.wink_dark_slate : R.color.wink_dark_slate_40;
        title.setTextColor(getResources().getColor(titleTextColor));
        checkBox.setEnabled(enabled);
    }

}
