/*
 * Describes a garage door that can trigger automations and be their target, but not its own
 * trigger. One manufacturer string turns off naming and sharing and limits it to shortcuts, and a
 * model string also limits it to shortcuts. Remote control follows the control_enabled value, and
 * state changes are not debounced.
 */
package com.ralrevik.android.wink.api.garagedoor;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.Arrays;
import java.util.List;

public class GarageDoor extends WinkDevice {

    public String garage_door_id;

    @Override
    protected final String getDeprecatedId() {
        return garage_door_id;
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

    /**
     * True when either the manufacturer or the model matches; the two checks are independent.
     */
    @Override
    public boolean isRestrictedToShortcuts() {
        return "chamberlain".equals(getDeviceManufacturer()) ||
                "quirky_ge_ascend".equals(getModel());
    }

    /**
     * Sharing is refused outright for the checked manufacturer; any other manufacturer defers to
     * the base rule.
     */
    @Override
    public boolean canBeShared(Context context) {
        boolean shared;

        if ("chamberlain".equals(getDeviceManufacturer())) {
            shared = false;
        } else {
            shared = super.canBeShared(context);
        }

        return shared;
    }

    @Override
    protected final String getDeprecatedType() {
        return "garage_door";
    }

    @Override
    public String getDisplayType() {
        return "Garage Door";
    }

    @Override
    public String getPluralType() {
        return "garage_doors";
    }

    @Override
    public boolean hasRemoteControl(Context context) {
        // Passes true as the fallback when reading control_enabled.
        return getDisplayBooleanValue("control_enabled", true);
    }

    @Override
    public long getDebounceInterval() {
        // Zero, so state updates for this door are not debounced.
        return 0L;
    }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        return Arrays.asList("position");
    }

    @Override
    public boolean isNameable() {
        // The same manufacturer string that blocks sharing here also blocks renaming.
        return !"chamberlain".equals(getDeviceManufacturer());
    }
}
