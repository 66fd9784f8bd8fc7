/*
 * Models a water heater for the shared device base class. It acts only as an effect, always
 * reports remote control and can't be renamed. Its type keys are inline literals rather than
 * constants.
 */
package com.ralrevik.android.wink.api.waterheater;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.Arrays;
import java.util.List;

public class WaterHeater extends WinkDevice {
    public String water_heater_id;

    @Override
    protected final String getDeprecatedId() {
        return this.water_heater_id;
    }

    @Override
    public String getDisplayType() {
        return "Water Heaters";
    }

    @Override
    public boolean isCause() {
        return false;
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
    public boolean hasRemoteControl(Context context) {
        return true;
    }

    @Override
    protected final String getDeprecatedType() {
        return "water_heater";
    }

    @Override
    public String getPluralType() {
        return "water_heaters";
    }

    @Override
    public boolean isNameable() {
        return false;
    }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        // The automatable fields are power, mode and set point.
        return Arrays.asList(new String[]{"powered", "mode", "set_point"});
    }

    @Override
    public List<String> automatedPoweredOnlyFields(Context context) {
        // This is the desired-state list without powered.
        return Arrays.asList(new String[]{"mode", "set_point"});
    }
}
