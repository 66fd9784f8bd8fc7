/*
 * Describes a smoke alarm that acts only as a cause. The manufacturer string decides two
 * behaviours: whether the device can be renamed and whether it reports battery percentage.
 */
package com.ralrevik.android.wink.api.smokealarm;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.List;

public class SmokeAlarm extends WinkDevice {

    public String smoke_detector_id;


    @Override
    public String getDisplayType() {
        return "Smoke Alarm";
    }

    @Override
    protected final String getDeprecatedId() {
        return smoke_detector_id;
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
        return "smoke_detector";
    }

    @Override
    public String getPluralType() {
        return "smoke_detectors";
    }

    @Override
    public boolean isNameable() {
        // Nameability is the inverse of isNest, so a device whose manufacturer is nest cannot be
        // renamed.
        return !isNest();
    }

    @Override
    public boolean isNest(){
        // The comparison is case-sensitive and tolerates null, so a null or differently cased
        // manufacturer does not count as nest.
        return "nest".equals(getDeviceManufacturer());
    }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        // Returns null rather than an empty list, so no desired-state fields are offered for this
        // type.
        return null;
    }

    @Override
    public boolean hasBatteryPercentagePostbacks() {
        // Every manufacturer except exactly kidde reports battery percentage, and so does a null
        // manufacturer.
        return !"kidde".equals(getDeviceManufacturer());
    }

}
