/*
 * GridIconView with its touch handling switched off and a navigation type string attached to it.
 */
package com.ralrevik.android.wink.projectone.ui.devices;

import android.content.Context;
import android.util.AttributeSet;

import com.ralrevik.android.wink.core.ui.GridIconView;

public class DeviceGridIconView extends GridIconView {

    /**
     *
     * @see GridIconView
     *
     * This class modifies GridIconView so that the touch events passed are not captured.
     */
    public DeviceGridIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceGridIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DeviceGridIconView(Context context) {
        super(context);
    }

    /**
     * Declared final, so subclasses cannot turn touch handling back on.
     */
    @Override
    protected final boolean isTouchEnabled() {
        return false;
    }

    /**
     * Stored exactly as given and null until setType is called.
     */
    private String mNavigationType;

    public void setType(String type) {
        mNavigationType = type;
    }

    public String getType() {
        return mNavigationType;
    }
}
