package com.ralrevik.android.wink.projectone.ui.listviewitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ralrevik.android.wink.core.listviewitem.SectionedListViewItem;
import com.ralrevik.android.wink.projectone.R;

/**
 * Row with a title and a switch between two labels: the Fahrenheit label left of the switch (off)
 * and the Celsius label right of it (on). Subclasses give the layout and may give other labels; a
 * null label is hidden. Subclass constructors call initViews. Only changes made by the user reach
 * onToggleChanged.
 */
public abstract class BaseToggleListviewItem extends SectionedListViewItem {

    protected TextView titleView;
    protected TextView offLabelView;
    protected TextView onLabelView;
    protected Switch toggle;
    /**
     * True while setInitState moves the switch, so the change is not reported.
     */
    private boolean settingState;

    public BaseToggleListviewItem(Context context) {
        super(context);
    }

    public BaseToggleListviewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract int getLayoutRes();

    /**
     * Called with the new state each time the user flips the switch.
     */
    protected void onToggleChanged(boolean checked) {
    }

    /**
     * Label shown for the off state. None by default.
     */
    protected String getFahrenheitLabel() {
        return null;
    }

    /**
     * Label shown for the on state. None by default.
     */
    protected String getCelsiusLabel() {
        return null;
    }

    /**
     * Inflates getLayoutRes and looks up the views. Must run before any setter.
     */
    protected void initViews() {
        createView(getLayoutRes());
        titleView = (TextView) findViewById(R.id.title);
        offLabelView = (TextView) findViewById(R.id.toggle_off_label);
        onLabelView = (TextView) findViewById(R.id.toggle_on_label);
        toggle = (Switch) findViewById(R.id.toggle);

        setLabel(offLabelView, getFahrenheitLabel());
        setLabel(onLabelView, getCelsiusLabel());

        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!settingState) {
                    onToggleChanged(isChecked);
                }
            }
        });
    }

    private void setLabel(TextView labelView, String label) {
        if (label != null) {
            labelView.setText(label);
            labelView.setVisibility(View.VISIBLE);
        } else {
            labelView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the switch without calling onToggleChanged.
     */
    public void setInitState(boolean checked) {
        settingState = true;
        toggle.setChecked(checked);
        settingState = false;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    /**
     * Enables or disables the switch along with the row.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        toggle.setEnabled(enabled);
    }
}
