package com.ralrevik.android.wink.api.local;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.ralrevik.android.wink.api.ApiEnvironment;
import com.ralrevik.android.wink.api.discovery.SsdpParser;
import com.ralrevik.android.wink.api.discovery.SsdpSearchMessage;
import com.ralrevik.android.wink.api.discovery.SsdpSocket;
import app.logging.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Scanner;

public final class SsdpDiscovery {
    private static Thread discoveryThread;

    public interface DetectionListener {
        void onDetected(String deviceType, String location, String siteId);

        void onTimeout();
    }

    /**
     * Starts an SSDP search for the given targets on a background thread that runs for ten seconds.
     * The listener is notified of each detected device, or of a timeout if nothing was detected.
     */
    public static synchronized boolean startDiscovery(final List<String> searchTargets,
                                                      final DetectionListener listener) {
        // already running. Report to caller that the request has been ignored.
        if (discoveryThread != null && discoveryThread.isAlive()) {
            Logger.log("Thread already running");
            return false;
        }

        // Listener callbacks run on this background thread, not on the caller's thread.
        discoveryThread = new Thread(new Runnable() {

            @Override
            public void run() {
                SsdpSocket socket = null;
                boolean callbackCalled = false;
                WifiManager wifi = (WifiManager) ApiEnvironment.getContext().getSystemService
                        (Context.WIFI_SERVICE);
                // Wi-Fi filters multicast packets unless this lock is held.
                WifiManager.MulticastLock lock = wifi.createMulticastLock("ssdp");

                try {
                    lock.acquire();

                    socket = new SsdpSocket(ApiEnvironment.getContext());
                    final long startTime = System.currentTimeMillis();

                    while (true) {
                        DatagramPacket packet;

                        long timerMs = System.currentTimeMillis() - startTime;
                        // Checked only between receives, so a run can exceed ten seconds by one
                        // receive wait.
                        if (timerMs > 10000) {
                            // timed out looking for gateways stop the thread
                            Logger.log("end SSDP discovery");
                            break;
                        }

                        // the search is repeated until something has been detected
                        if (!callbackCalled) {
                            // Every target is sent again on each pass until the first match, then
                            // only listening continues, so more devices can still be reported
                            // until the time runs out.
                            for (String searchTarget : searchTargets) {
                                if (!socket.send(new SsdpSearchMessage(searchTarget).toString())) {
                                    Logger.log("Unable to send to socket");
                                }
                            }
                        }

                        try {
                            // try to receive upnp response
                            byte[] buf = new byte[1024];
                            // Responses longer than 1024 bytes are truncated; only the status line
                            // and headers are read.
                            packet = new DatagramPacket(buf, buf.length);
                            socket.socket.receive(packet);

                            // validate response
                            String status = new Scanner(new String(packet.getData(), packet.getOffset(), packet.getLength())).nextLine();
                            boolean isValidStatus = "HTTP/1.1 200 OK".equals(status);

                            if (isValidStatus) {
                                final String location = SsdpParser.getHeader(packet, "LOCATION");
                                final String usn = SsdpParser.getHeader(packet, "USN");
                                final String searchTarget = SsdpParser.getHeader(packet, "ST");

                                if (location != null && !location.isEmpty() && usn != null
                                        && !usn.isEmpty()) {

                                    // Replies whose ST is not among the requested targets are
                                    // ignored.
                                    if (searchTargets.contains(searchTarget)) {
                                        // Set even without a listener, so onTimeout never fires
                                        // after any match.
                                        callbackCalled = true;
                                        if (listener != null) {
                                            String siteId = "";
                                            // The five characters before "::" are skipped, e.g.
                                            // "uuid:abc123::upnp:rootdevice" gives "abc123". A USN
                                            // without "::" or a shorter prefix gives an empty site
                                            // id.
                                            int start = usn.indexOf("::");
                                            if (start >= 5) {
                                                siteId = usn.substring(5, start);
                                            }
                                            listener.onDetected(searchTarget, location, siteId);
                                        }
                                    }
                                }
                            }

                        } catch (SocketTimeoutException e) {
                            // no data received we will try again in next iteration
                        }
                    }

                } catch (IOException e) {
                    // socket error; the finally block reports a timeout if nothing was detected

                } finally {
                    // clean up, close any resources

                    if (socket != null) {
                        socket.close();
                    }

                    // Released only when held, because releasing an unheld lock throws.
                    if (lock.isHeld()) {
                        lock.release();
                    }

                    // if no gateway detected then notify onGateway timeout
                    if (!callbackCalled && listener != null) {
                        listener.onTimeout();
                    }
                }
            }
        });

        Logger.log("findGateway start");
        discoveryThread.start();

        return true;

    }

}
