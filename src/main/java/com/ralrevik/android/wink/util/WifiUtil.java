/*
 * Static helpers for Wi-Fi state: finding a saved network's id by SSID, checking whether the
 * active network is connected, and blocking until the device joins a given SSID. Each reads the
 * system connectivity or Wi-Fi service through the given Context and returns false or -1 when that
 * context is null. SecurityType maps security kinds to display labels.
 */
package com.ralrevik.android.wink.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public final class WifiUtil {

    private static final String TAG = "WifiUtil";

    public static int getNetworkId(final Context context, final String ssid) {

        // Stays -1 when the Wi-Fi service is missing or nothing matches.
        int ret = -1;

        if (context == null || ssid == null) {
            return -1;
        }

        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            final List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();

            if (networks == null) {
                return -1;
            }

            for (WifiConfiguration config : networks) {
                // Matches by substring in list order. Saved SSIDs are often quoted, so home
                // matches the quoted name "home", but also home2 if that comes first.
                if (config.SSID != null && config.SSID.contains(ssid)) {
                    new StringBuilder().append("getNetworkID found network ").append(config.networkId);
                    ret = config.networkId;
                    break;
                }
            }
        }

        return ret;
    }

    public static boolean isConnected(final Context context) {
        if (context == null) {
            return false;
        }

        final ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks whichever network is active, which need not be Wi-Fi.
        final NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            final String extraInfo = networkInfo.getExtraInfo();

            if (extraInfo != null) {
                // Extra info of exactly "0x" counts as not connected, whatever the reported state.
                if (extraInfo.equals("0x")) {
                    return false;
                }
            }
            return networkInfo.getState() == NetworkInfo.State.CONNECTED;
        }
        return false;
    }

    public static boolean waitForWifi(final Context context, final String targetSSID) {

        boolean connected = false;

        if (context == null || targetSSID == null) {
            return connected;
        }

        // Counts down once per one-second sleep, giving 61 checks and 60 sleeps. The calling
        // thread is blocked for about a minute before giving up.
        int tries = 60;

        while (true) {

            try {

                if (context != null && targetSSID != null) {
                    final ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo networkInfo = null;
                    if (connectionManager != null) {
                        networkInfo = connectionManager.getActiveNetworkInfo();
                    }

                    if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {

                        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        new StringBuilder().append("connected to: ").append(wifiInfo.getSSID());

                        // Exact comparison with the reported SSID, unlike the substring match in
                        // getNetworkId, so targetSSID must be in the form the system reports.
                        connected = targetSSID.equals(wifiInfo.getSSID());
                    } else {
                        connected = false;
                    }
                }

                if (connected) {
                    return true;
                }

                if (tries == 0) {
                    return false;
                }

                Thread.sleep(1000);

                tries--;

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                return true; // punt
            }
        }
    }

    public enum SecurityType {
        OPEN, PSK, EAP, WEP,;

        public String toPrettyString() {
            switch (this) {
                case OPEN:
                    return "Open";
                case PSK:
                    return "WPA";
                case EAP:
                    return "WPA2";
                case WEP:
                    return "WEP";
                default:
                    return "UNKNOWN";
            }
        }
    }
}
