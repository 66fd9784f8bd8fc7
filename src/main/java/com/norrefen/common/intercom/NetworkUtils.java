package com.norrefen.common.intercom;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import app.logging.Logger;

import cz.msebera.android.httpclient.conn.util.InetAddressUtils;

/**
 * Simple class to get a UDP broadcast-compatible
 * <em>InetAddress</em> that is valid for the
 * device's current IP address and netmask
 */
public final class NetworkUtils {

    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {

                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {

                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {
                        String hostAddress = inetAddress.getHostAddress();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(hostAddress);
                        if (isIPv4) {
                            return hostAddress;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Logger.error(e.toString());
        }

        return null;
    }

    /**
     * Gets the UDP compatible broadcast <em>InetAddress</em> for this
     * device, based on this device's IP address and netmask
     *
     * @param ctx the Context necessary to get the WiFi service
     * @return a valid broadcast InetAddress
     *
     * @throws IOException if unable to determine the address
     * @see InetAddress
     */
    public static InetAddress getBroadcastAddress(Context ctx) throws IOException {
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // Get the device's IP address and netmask
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }
}
