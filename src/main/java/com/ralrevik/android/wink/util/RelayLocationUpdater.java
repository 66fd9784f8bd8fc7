/*
 * Writes a new latitude, longitude and location string onto the hub whose id is stored in
 * preferences and sends the update. It then holds a static lock for one minute, which callers can
 * check with isLocked. Each successful update sets the lock, and a delayed runnable on a shared
 * Handler clears it.
 */
package com.ralrevik.android.wink.util;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;

import com.ralrevik.android.wink.api.Hub;

import app.logging.Logger;

public final class RelayLocationUpdater {

    private static boolean locked = false;

    private static long unlockDelayMs = DateUtils.MINUTE_IN_MILLIS;
    private static Handler handler = new Handler();

    private static Runnable unlockRunnable = new Runnable() {
        @Override
        public final void run() {
            Logger.log("unlocked");
            locked = false;
        }
    };

    public static boolean isLocked() {
        return locked;
    }

    public static void updateRelayLocation(final Context context, final double lat,
                                           final double lon, final String locationStr) {

        final String relId = WinkPreferences.getHubId(context);
        Logger.log("updateRelayLatLon relay id=" + relId);

        final Hub relay = Hub.getById(relId);
        // If no hub matches the stored id, nothing changes, including the lock.
        if (relay != null) {

            // An existing array of two or more slots is reused; only a missing or shorter one is
            // replaced.
            if (relay.lat_lng == null || relay.lat_lng.length < 2) {
                Logger.log("allocate");
                relay.lat_lng = new Double[2];
            }

            relay.lat_lng[0] = lat;
            relay.lat_lng[1] = lon;
            relay.location = locationStr;

            // A pending unlock from a previous call is removed, so the lock clears a minute after
            // this update.
            handler.removeCallbacks(unlockRunnable);
            locked = true;
            handler.postDelayed(unlockRunnable, unlockDelayMs);

            relay.update(context, null);

            Logger.log("update Relay " + relay.getId() + " [" + lat + ", " + lon + "] = " + locationStr);
        }
    }
}
