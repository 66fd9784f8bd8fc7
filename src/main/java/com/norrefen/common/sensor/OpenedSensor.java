/*
 * Maps a sensor category and an open or closed state to the drawable resource id of the matching
 * icon.
 */
package com.norrefen.common.sensor;

import com.norrefen.common.R;

public class OpenedSensor extends BinarySensor {
    /**
     * Categories are matched exactly, including case; calling equals on the literal makes a null
     * category fall through to 0.
     */
    public static int getIconResource(String category, boolean isOpened) {
        if("@window_sensors".equals(category)) {
            return isOpened ? R.drawable.ic_device_window_open_stroke : R.drawable.ic_device_window_closed_stroke;
        } else if("@door_sensors".equals(category)) {
            return isOpened ? R.drawable.ic_device_door_open_stroke : R.drawable.ic_device_door_closed_stroke;
        } else if("@cabinet_sensors".equals(category)) {
            return isOpened ? R.drawable.ic_device_cabinet_open_stroke : R.drawable.ic_device_cabinet_closed_stroke;
        } else if("@garage_door_sensors".equals(category)) {
            return isOpened ? R.drawable.ic_device_garagedoor_open_stroke : R.drawable.ic_device_garagedoor_closed_stroke;
        } else if("@sliding_door_sensors".equals(category)) {
            return isOpened ? R.drawable.ic_device_patiodoor_open_stroke : R.drawable.ic_device_patiodoor_closed_stroke;
        } else if("@drawer_sensors".equals(category)) {
            return isOpened ? R.drawable.ic_small_drawer_open : R.drawable.ic_small_drawer_closed;
        }

        // Any other category gets 0, which Android never assigns as a resource id, so callers can
        // test for it.
        return 0;
    }
}
