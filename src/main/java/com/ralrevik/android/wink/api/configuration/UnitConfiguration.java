/*
 * Carries the currency and temperature unit used by a channel configuration.
 */
package com.ralrevik.android.wink.api.configuration;

import com.ralrevik.android.wink.api.ApiElement;
import com.ralrevik.android.wink.api.base.TemperatureUnits;

public class UnitConfiguration extends ApiElement {
    public String currency;
    public String temperature;

    /**
     * Fills an unset temperature from TemperatureUnits once and stores it, so later calls return
     * that value even if the global unit changes.
     */
    public final String getTemperature() {
        if (temperature == null) {
            temperature = TemperatureUnits.getTemperatureUnit();
        }
        return temperature;
    }
}
