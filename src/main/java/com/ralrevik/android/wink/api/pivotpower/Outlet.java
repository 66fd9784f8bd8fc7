/*
 * Models a single outlet of a power strip as a device that can both cause and take effects.
 * Navigation uses the powerstrip type rather than the outlet's own type.
 */
package com.ralrevik.android.wink.api.pivotpower;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.Arrays;
import java.util.List;

public class Outlet extends WinkDevice {
    public String outlet_id;

    /**
     * Index number of this outlet on its strip.
     */
    public int outlet_index;

    @Override
    public String getDisplayType() {
        return "outlet";
    }

    @Override
    protected final String getDeprecatedId() {
        return outlet_id;
    }

    @Override
    public boolean isCause() {
        return true;
    }

    @Override
    public boolean isEffect() {
        return true;
    }

    @Override
    public boolean canCauseSelf() {
        return false;
    }

    @Override
    protected final String getDeprecatedType() {
        return "outlet";
    }

    /**
     * Overrides the navigation type so an outlet routes under powerstrip, while getDeprecatedType
     * still reports outlet.
     */
    @Override
    public String getNavigationType() {
        return "powerstrip";
    }

    @Override
    public String getPluralType() {
        return "outlets";
    }

    /**
     * Automation drives only the powered field.
     */
    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        return Arrays.asList("powered");
    }
}
