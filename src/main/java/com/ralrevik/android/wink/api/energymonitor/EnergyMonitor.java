/*
 * Describes an energy monitor that takes no part in automations and offers no automatable state
 * fields. Whether it is shown depends on its gang in local storage. fetchReadings builds a GET for
 * daily readings between two calendar instants and hands the response to the caller's handler.
 */
package com.ralrevik.android.wink.api.energymonitor;

import android.content.Context;
import android.net.Uri;
import android.text.format.Time;

import com.ralrevik.android.wink.api.Gang;
import com.ralrevik.android.wink.api.WinkDevice;
import com.ralrevik.android.wink.api.WinkRequests;
import com.ralrevik.android.wink.api.reading.BaseReading;

import java.util.Calendar;
import java.util.List;

public class EnergyMonitor extends WinkDevice {

    /**
     * Placed in the readings path by fetchReadings; protected, so only subclasses and this package
     * can set it.
     */
    protected String energy_monitor_id;

    @Override
    public boolean shouldDisplay() {
        // Shown only when a gang with this device's gang id is in local storage and that gang has
        // no hidden-at value. A missing gang or a hidden gang both hide the monitor.
        boolean display = true;
        String id = getGangId();
        Gang gang = Gang.retrieve(id);
        if (gang == null || gang.getHiddenAt() != null) {
            display = false;
        }
        return display;
    }

    @Override
    protected final String getDeprecatedType() {
        return "energy_monitor";
    }

    @Override
    public String getDisplayType() {
        return "Energy Monitor";
    }

    @Override
    public boolean isCause() {
        return false;
    }

    /**
     * Calendar millis become whole seconds by integer division, so 90500 ms is sent as since=90.
     * The Uri builder encodes each query value. The timezone is the device's current one, the
     * filter is always daily, and paramKey is passed through unchanged as the keys value.
     */
    public final void fetchReadings(Context context, Calendar start, Calendar end,
                                    String paramKey, BaseReading.ReadingsHandler readingsHandler) {
        WinkRequests.getWithDefaults(
                context,
                Uri.parse(
                        String.format("/energy_monitors/%s/readings", energy_monitor_id)
                )
                        .buildUpon()
                        .appendQueryParameter(
                                "since", String.format("%d", start.getTimeInMillis() / 1000)
                        )
                        .appendQueryParameter(
                                "until", String.format("%d", end.getTimeInMillis() / 1000)
                        )
                        .appendQueryParameter("keys", paramKey)
                        .appendQueryParameter("timezone", Time.getCurrentTimezone())
                        .appendQueryParameter("filter_type", "daily")
                        .build().toString(),
                readingsHandler);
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
     * Null rather than an empty list; callers must null-check.
     */
    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        // there are no valid desired state fields for this type, so don't report any
        return null;
    }

    @Override
    public String getPluralType() {
        return "energy_monitors";
    }
}
