package com.ralrevik.android.wink.util;

/**
 * A network to join: its SSID and password as the user entered them, and its security type.
 */
public final class WifiConfig {

    public String ssid;
    public String password;
    /** BSSID and capabilities of the scan result, empty when the network was typed in. */
    public String bssid;
    public String capabilities;
    public WifiUtil.SecurityType securityType;

    public WifiConfig(String ssid, String password, String bssid, String capabilities) {
        this.ssid = ssid;
        this.password = password;
        this.bssid = bssid;
        this.capabilities = capabilities;
    }
}
