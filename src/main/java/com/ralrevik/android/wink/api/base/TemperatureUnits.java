package com.ralrevik.android.wink.api.base;

import com.ralrevik.android.wink.api.User;

import java.util.Locale;

/**
 * Temperatures are stored in Celsius; the user's unit ("c" or "f") lives in the signed-in user's
 * "units" state (User.getUnitConfiguration).
 */
public final class TemperatureUnits {

    private TemperatureUnits() {
    }

    /**
     * Converts a stored Celsius value to the user's unit. Null stays null.
     */
    public static Double convertForUser(Double celsius) {
        if (celsius == null) {
            return null;
        }
        // Example: 20 °C becomes 20 * 1.8 + 32 = 68 °F.
        return "f".equals(User.getUnitConfiguration().getTemperature()) ? Double.valueOf(celsius.doubleValue() * 1.8d + 32.0d) : celsius;
    }

    /**
     * The default unit when the user has none stored: "f" in the United States, "c" elsewhere.
     */
    public static String getTemperatureUnit() {
        return Locale.US.getCountry().equals(Locale.getDefault().getCountry()) ? "f" : "c";
    }
}
