/*
 * Describes a doorbell to the shared device model: it can trigger automations but is never their
 * target or its own trigger. It cannot be renamed, sends no battery percentage updates and offers
 * no automatable state fields.
 */
package com.ralrevik.android.wink.api.doorbell;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.List;

public class Doorbell extends WinkDevice {
    @Override
    public boolean isNameable() {
        return false;
    }

    @Override
    public String getDisplayType() {
        return "door_bell";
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

    /**
     * Final, so subclasses keep this type string; it is the same value getDisplayType returns.
     */
    @Override
    protected final String getDeprecatedType() {
        return "door_bell";
    }

    @Override
    public String getPluralType() {
        return "door_bells";
    }

    @Override
    public boolean hasBatteryPercentagePostbacks() {
        return false;
    }

    /**
     * Returns null rather than an empty list, so any caller of this method has to check for null
     * before iterating.
     */
    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        // there are no valid desired state fields for this type, so don't report any
        return null;
    }
}
