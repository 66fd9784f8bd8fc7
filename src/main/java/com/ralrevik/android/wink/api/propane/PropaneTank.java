/*
 * Models a propane tank device identified by propane_tank_id that can be a cause but not an
 * effect, with no automated state fields.
 */
package com.ralrevik.android.wink.api.propane;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.List;

public class PropaneTank extends WinkDevice {
    public String propane_tank_id;

    /**
     * Tare is a boxed Double, so an unset tare stays null rather than 0.
     */
    public Double tare;


    @Override
    protected final String getDeprecatedId() {
        return propane_tank_id;
    }

    @Override
    public boolean isCause() {
        return true;
    }

    @Override
    public boolean isEffect() {
        return false;
    }

    @Override
    public boolean canCauseSelf() {
        return false;
    }

    @Override
    protected final String getDeprecatedType() {
        return "propane_tank";
    }

    @Override
    public String getPluralType() {
        return "propane_tanks";
    }

    @Override
    public String getDisplayType() {
        return "Refuel";
    }

    /**
     * Returns null, so callers get no automated desired-state fields to check.
     */
    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        return null;
    }
}
