package com.ralrevik.android.wink.util.weather;

import com.ralrevik.android.wink.api.User;

/**
 * One forecast point: the service gives the temperature in Fahrenheit, time in epoch seconds.
 */
public class WeatherInfo {

    public long time;
    public double temperature;
    public String icon;
    public String summary;

    /**
     * Rounded, in the signed-in user's unit, e.g. "72°" or "22°".
     */
    public String getTemperatureString() {
        double value = "c".equals(User.getUnitConfiguration().getTemperature()) ? (temperature - 32) * 5 / 9 : temperature;
        return Math.round(value) + "\u00b0";
    }
}
