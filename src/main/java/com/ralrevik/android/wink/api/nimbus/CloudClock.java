/*
 * Models a clock device with a timezone, its alarms and its dials. It reports itself as neither a
 * cause nor an effect and offers no automated state fields.
 */
package com.ralrevik.android.wink.api.nimbus;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.List;

public class CloudClock extends WinkDevice {
    public String cloud_clock_id;

    public String timezone;
    /**
     * Both arrays stay null until they are assigned.
     */
    public Alarm[] alarms;
    public Dial[] dials;

    @Override
    protected final String getDeprecatedId() {
        return cloud_clock_id;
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
    protected final String getDeprecatedType() {
        return "cloud_clock";
    }

    @Override
    public String getPluralType() {
        return "cloud_clocks";
    }

    @Override
    public String getDisplayType() {
        return "Nimbus";
    }

    /**
     * Returns null rather than an empty list.
     */
    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        return null;
    }
}
