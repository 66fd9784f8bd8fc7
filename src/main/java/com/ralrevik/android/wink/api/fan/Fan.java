/*
 * Describes a fan that can trigger automations, be their target and trigger itself. It exposes
 * mode and powered for automations, and mode only matters while the fan is powered.
 */
package com.ralrevik.android.wink.api.fan;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.Arrays;
import java.util.List;

public class Fan extends WinkDevice {

    public String fan_id;

    @Override
    protected final String getDeprecatedId() {
        return fan_id;
    }

    @Override
    protected final String getDeprecatedType() {
        return "fan";
    }

    @Override
    public String getPluralType() {
        return "fans";
    }

    @Override
    public String getDisplayType() {
        return "Fan";
    }

    @Override
    public boolean isEffect() {
        return true;
    }

    @Override
    public boolean isCause() {
        return true;
    }

    @Override
    public boolean canCauseSelf() {
        return true;
    }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove fields from it.
        return Arrays.asList("mode", "powered");
    }

    @Override
    public List<String> automatedPoweredOnlyFields(Context context) {
        // Must stay a subset of automatedDesiredStateFields; powered is the one field left out.
        return Arrays.asList("mode");
    }

}
