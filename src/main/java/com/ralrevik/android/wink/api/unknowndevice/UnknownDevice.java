/*
 * Models a device whose type is not otherwise recognized. It reports no cause, effect or
 * self-cause ability and offers no automatable fields. Its navigation type is chosen from
 * manufacturer checks so that bridge devices can be routed apart from the rest.
 */
package com.ralrevik.android.wink.api.unknowndevice;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.ArrayList;
import java.util.List;

public class UnknownDevice extends WinkDevice {
    public static final String DISPLAY_TYPE = "Unknown Device";
    public static final String PELLA_BRIDGE_TYPE = "pella_bridge";
    public static final String PLURAL_TYPE = "unknown_devices";
    public static final String SINGULAR_TYPE = "unknown_device";
    public static final String SOMFY_BRIDGE_TYPE = "somfy_bridge";
    public String unknown_device_id;

    @Override
    protected final String getDeprecatedId() {
        return this.unknown_device_id;
    }

    @Override
    public String getDisplayType() {
        return DISPLAY_TYPE;
    }

    @Override
    protected final String getDeprecatedType() {
        return SINGULAR_TYPE;
    }

    @Override
    public String getPluralType() {
        return PLURAL_TYPE;
    }

    @Override
    public boolean isCause() {
        return false;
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
    public String getNavigationType() {
        // If both bridge checks matched, the first one listed would win; a device matching neither
        // falls back to SINGULAR_TYPE.
        return isPellaBridge() ? PELLA_BRIDGE_TYPE : isSomfyBridge() ? SOMFY_BRIDGE_TYPE : SINGULAR_TYPE;
    }

    public boolean isPellaBridge() {
        return "pella".equals(getDeviceManufacturer());
    }

    public boolean isSomfyBridge() {
        return isSomfy();
    }

    /**
     * Filters the full device list by the manufacturer check into a new list, which is empty when
     * nothing matches.
     */
    public static List<UnknownDevice> retrievePellaBridges() {
        List<UnknownDevice> pellaBridges = new ArrayList();
        for (UnknownDevice ud : retrieveDevices()) {
            if (ud.isPellaBridge()) {
                pellaBridges.add(ud);
            }
        }
        return pellaBridges;
    }

    public void togglePower() {
        // Negates the currently displayed powered value and sets it as the new state.
        setState("powered", !getDisplayBooleanValue("powered"));
    }

    public static List<UnknownDevice> retrieveDevices() {
        return (List<UnknownDevice>) retrieveList(SINGULAR_TYPE);
    }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        // Returns null rather than an empty list.
        return null;
    }
}
