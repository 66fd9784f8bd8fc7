/*
 * Maps a temperature to one of three display colors by where it falls within a given range.
 */
package com.ralrevik.android.wink.api.util;

import android.content.Context;

import com.ralrevik.android.wink.api.R;

/**
 * Bulb's color temperature for bulb
 */
public class ColorTemperature {

    private final static String TAG = ColorTemperature.class.getSimpleName();

    /**
     * Nine stops from 2000 to 7000, spaced 625 apart; TEMPERATURE_COLORS has the same nine
     * entries.
     */
    public static final int[] TEMPERATURE_STOPS = new int[] {
            2000,
            2625,
            3250,
            3875,
            4500,
            5125,
            5750,
            6375,
            7000
    };
    public static final int[] TEMPERATURE_COLORS = new int[] {
            -563423,
            -231640,
            -412066,
            -268884,
            -1,
            -2364172,
            -7421730,
            -11899449,
            -14401099
    };

    /**
     * Scales the temperature to its fraction of the range, so 2500 in 2000 to 7000 gives 500/5000
     * = 0.1, which is the cool color. A fraction below 0.333 gives cool, above 0.667 gives warm,
     * and anything else gives opaque white. If min equals max, the float division yields infinity
     * or NaN instead of throwing, and NaN falls through to white.
     */
    public static int getTemperatureColor(Context context, int temperature, int minTemperature, int maxTemperature) {
        float normalizedTemperature = (float) (temperature - minTemperature) / (maxTemperature - minTemperature);

        if (normalizedTemperature < 0.333) {
            return context.getResources().getColor(R.color.color_temperature_cool);
        } else if (normalizedTemperature > 0.667) {
            return context.getResources().getColor(R.color.color_temperature_warm);
        } else {
            return 0xffffffff;
        }
    }
}
