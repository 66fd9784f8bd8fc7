/*
 * Opens a multicast UDP socket for SSDP discovery and sends request text to the group on port
 * 1900. The constructor first requires Wi-Fi to report a local address, then creates the socket,
 * sets a two-second receive timeout and joins the group if it is multicast. close leaves that
 * group and closes the socket. Callers can receive replies through the public socket field.
 */
package com.ralrevik.android.wink.api.discovery;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.logging.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Socket for SSDP discovery
 */
public final class SsdpSocket {

    public MulticastSocket socket;
    SocketAddress multicastAddress;
    // The SSDP group; the setting ssdp.group points it elsewhere (the start's stand-ins on this machine).
    private static final String GROUP = System.getProperty("ssdp.group", "239.255.255.250");


    /**
     * WifiInfo.getIpAddress returns the IPv4 address as a little-endian int, while
     * BigInteger.toByteArray is big-endian, so the bytes are reversed into network order. The
     * constructor uses the result only as a non-null check.
     */
    private static InetAddress getLocalAddress(final WifiManager wm) {
        InetAddress retval = null;
        final WifiInfo wifiInfo = wm.getConnectionInfo();
        final int ipAddress = wifiInfo.getIpAddress();
        final byte[] ipAddressBytes = BigInteger.valueOf(ipAddress).toByteArray();
        // reverse the byte order of the address
        if (ipAddressBytes != null) {
            int times = ipAddressBytes.length - 1;
            // Swaps bytes from both ends toward the middle: with four bytes, index 0 swaps with 3,
            // then 1 with 2.
            for (int i = 0; i < times; i++, times--) {
                byte x = ipAddressBytes[i];
                ipAddressBytes[i] = ipAddressBytes[times];
                ipAddressBytes[times] = x;

            }
        }
        try {
            retval = InetAddress.getByAddress(ipAddressBytes);
        } catch (UnknownHostException e) {
            Logger.log("Unknown host: " + e.getMessage());
        }
        return retval;
    }

    /**
     * Constructs an SsdpSocket.
     *
     * @param context context
     * @throws java.io.IOException
     */
    public SsdpSocket(final Context context) throws IOException {
        final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (getLocalAddress(wm) == null) {
            throw new IOException("No local address");
        }
        multicastAddress = new InetSocketAddress(GROUP, 1900);
        socket = new MulticastSocket();
        try {
            socket.setSoTimeout(2000);
            // Joins only when the group is a multicast address, because joinGroup rejects a
            // unicast address set through ssdp.group.
            if (InetAddress.getByName(GROUP).isMulticastAddress()) {
                socket.joinGroup(InetAddress.getByName(GROUP));
            }
        } catch (IOException e) {
            // Closes the socket before rethrowing, so a failed setup does not leave it open.
            socket.close();
            throw e;
        }
    }

    /**
     * Sends an SSDP request.
     *
     * @param request request
     * @return success or fail
     * @throws java.io.IOException
     */
    public final boolean send(final String request) throws IOException {
        boolean retval = false;
        try {
            final DatagramPacket sendPacket = new DatagramPacket(request.getBytes(),
                    request.length(), multicastAddress);
            socket.send(sendPacket);
            retval = true;
        } catch (SocketTimeoutException e) {
            //intentionally left blank
        }
        return retval;
    }

    public final void close() {
        if (socket != null) {
            try {
                // Leaving the group mirrors the join in the constructor. A failure here is
                // printed, and the socket is still closed.
                if (InetAddress.getByName(GROUP).isMulticastAddress()) {
                    socket.leaveGroup(InetAddress.getByName(GROUP));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket.close();
        }
    }

}
