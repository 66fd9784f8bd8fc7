package com.ralrevik.android.wink.api.binaryswitch;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.Arrays;
import java.util.List;

/**
 * An on/off switch, also used for shutoff valves. On a relay panel the switches with local ids
 * "1" (top) and "2" (bottom) drive the panel's own relays.
 */
public class BinarySwitch extends WinkDevice {

    public static final String SINGULAR_TYPE = "binary_switch";

    public String binary_switch_id;

    @Override public boolean isCause() { return true; }
    @Override public boolean isEffect() { return true; }
    @Override public boolean canCauseSelf() { return false; }

    @Override protected final String getDeprecatedId() {
        return binary_switch_id;
    }

    @Override protected final String getDeprecatedType() {
        return SINGULAR_TYPE;
    }

    @Override public String getPluralType() { return "binary_switches"; }

    @Override public String getDisplayType() {
        return "Switch";
    }

    public static List<BinarySwitch> retrieveList() {
        // The unchecked cast relies on the cache returning only BinarySwitch objects for the
        // "binary_switch" type.
        return (List<BinarySwitch>) retrieveList(SINGULAR_TYPE);
    }

    public static BinarySwitch retrieve(String id) {
        return (BinarySwitch) retrieve(SINGULAR_TYPE, id);
    }

    /**
     * What the switch does at power-up: "smart", "dumb" or "none"; null when unknown.
     */
    public String getPoweringMode() {
        return getDisplayStringValue("powering_mode");
    }

    public boolean getPowered() {
        return getDisplayBooleanValue("powered");
    }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        return Arrays.asList("powered");
    }
}
