package com.ralrevik.android.wink.projectone.ui.listviewitem;

import android.content.Context;
import android.util.AttributeSet;

import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.weather.ToggleListener;

/**
 * On/off switch row whose changes go to a ToggleListener, as used for lock mode and screen wake
 * up.
 */
public class LockModeToggleListviewItem extends BaseToggleListviewItem {

    private ToggleListener mListener;

    public LockModeToggleListviewItem(Context context) {
        super(context);
        initViews();
    }

    public LockModeToggleListviewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.listview_item_switch_large_circle;
    }

    /**
     * Sets the switch without telling the listener.
     */
    public void setActive(boolean active) {
        setInitState(active);
    }

    public void setOnToggleChangeListener(ToggleListener listener) {
        mListener = listener;
    }

    @Override
    protected final void onToggleChanged(boolean checked) {
        if (mListener != null) {
            mListener.onToggleChanged(checked);
        }
    }
}
