/*
 * Renders a selectable row with a title, an optional subtitle, a radio button and optional left
 * and right icons, and implements Checkable. The checked state lives in this row's own field and
 * is copied to the radio button on each setChecked, so isChecked reads the field rather than the
 * button. setEnabled changes only the title colour and the radio button's enabled state. Icon
 * setters hide the view for a zero id, or otherwise load the image through Picasso.
 */
package com.ralrevik.android.wink.core.listviewitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.core.ui.colorable.ColorableImageView;
import com.ralrevik.android.wink.projectone.R;
import com.squareup.picasso.Picasso;

public class RadioButtonListViewItem extends SectionedListViewItem implements Checkable {

    protected TextView titleView;
    protected TextView subtitleView;
    protected RadioButton radioButton;
    private ColorableImageView iconView;
    private ColorableImageView leftIconView;
    /**
     * Backs isChecked and toggle; setChecked keeps it in step with radioButton.
     */
    private boolean checked;
    private RelativeLayout contentLayout;

    public RadioButtonListViewItem(Context context) {
        super(context);
        initViews();
    }

    public RadioButtonListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Inflation through the parent comes first, since the child views exist only after it.
     */
    private void initViews() {
        createView(R.layout.listview_item_radiobutton);
        titleView = (TextView) findViewById(com.norrefen.common.R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        radioButton = (RadioButton) findViewById(R.id.radio_button);
        iconView = (ColorableImageView) findViewById(com.norrefen.common.R.id.icon);
        leftIconView = (ColorableImageView) findViewById(R.id.left_icon);
        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        radioButton.setChecked(this.checked);
    }

    /**
     * Enabled rows get dark slate title text and disabled rows the 40 variant. Only the radio
     * button is enabled or disabled; the row view's own enabled state is left as it was.
     */
    @Override
    public void setEnabled(boolean enabled) {
        int colorRes = enabled ? R.color.wink_dark_slate : R.color.wink_dark_slate_40;
        int color = getContext().getResources().getColor(colorRes);
        titleView.setTextColor(color);
        radioButton.setEnabled(enabled);
    }

    /**
     * Goes through setChecked so the radio button is updated along with the field.
     */
    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Null hides the subtitle with GONE, so it takes no space.
     */
    public void setSubtitle(String subtitle) {
        if (subtitle != null) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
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

    public void setLeftIconRes(int leftIconRes) {
        if (leftIconRes == 0) {
            leftIconView.setVisibility(View.GONE);
        } else {
            leftIconView.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(leftIconRes).into(leftIconView, null);
        }
    }

    public void setLeftIconColorRes(int leftlColorRes) {
        /* If a color res is not provided, use clear */
        int iconColorRes = leftlColorRes == 0 ? R.color.clear_color : leftlColorRes;
        leftIconView.setColor(getContext().getResources().getColor(iconColorRes));
    }

    public void setOnIconClickListener(OnClickListener listener) {
        iconView.setOnClickListener(listener);
    }

    public void setTitleColor(int colorRes) {
        titleView.setTextColor(colorRes);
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
}
