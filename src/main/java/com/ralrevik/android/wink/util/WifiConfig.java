package com.ralrevik.android.wink.util;

/**
 * A network to join: its SSID and password as the user entered them, and its security type.
 */
public final class WifiConfig {

    public String ssid;
    public String password;
    public WifiUtil.SecurityType securityType;

    /**
     * bssid and capabilities are not kept: nothing reads them.
     */
    public WifiConfig(String ssid, String password, String bssid, String capabilities) {
        this.ssid = ssid;
        this.password = password;
    }
}
