/*
 * Passes each user flip of the row's switch to a registered ToggleListener. Both constructors call
 * initViews right after the super call, so the views and the switch listener exist before any
 * setter is used.
 */
package com.ralrevik.android.wink.projectone.ui.listviewitem;

import android.content.Context;
import android.util.AttributeSet;

import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.weather.ToggleListener;

/**
 * On/off switch row for proximity wake up; changes go to a ToggleListener.
 */
public class ProximityToggleListViewItem extends BaseToggleListviewItem {

    private ToggleListener mListener;

    public ProximityToggleListViewItem(Context context) {
        super(context);
        initViews();
    }

    public ProximityToggleListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.listview_item_switch_large_circle;
    }

    public void setOnToggleChangeListener(ToggleListener listener) {
        mListener = listener;
    }

    @Override
    protected final void onToggleChanged(boolean checked) {
        // With no listener registered, a flip still moves the switch but reaches nobody.
        if (mListener != null) {
            mListener.onToggleChanged(checked);
        }
    }
}
