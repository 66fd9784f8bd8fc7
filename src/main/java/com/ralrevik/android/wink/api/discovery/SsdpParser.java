package com.ralrevik.android.wink.api.discovery;

import java.net.DatagramPacket;
import java.util.Scanner;

/**
 * Wraps SSDP services from devices.
 */
public final class SsdpParser {

    /**
     * Gets header from response body.
     *
     * @param body body
     * @param name name of header
     * @return value
     */
    private static String getHeader(final String body, final String name) {
        Scanner mScanner = new Scanner(body);
        String retval = null;
        // The first line is the start line, not a header, so it is skipped; an empty body throws
        // here.
        mScanner.nextLine();
        while (mScanner.hasNextLine()) {
            String extracted = mScanner.nextLine();
            int pos = extracted.indexOf(':');
            if (pos >= 0) {
                // Header names match case-insensitively and the first match wins. Only the first
                // colon splits, so a value like host:port keeps its colon. Returns null when no
                // line matches.
                if (name.equalsIgnoreCase(extracted.substring(0, pos).trim())) {
                    retval = extracted.substring(pos + 1).trim();
                    break;
                }
            }
        }
        return retval;
    }

    /**
     * Gets a header from a packet.
     *
     * @param packet packet
     * @param name   name of header
     * @return value
     */
    public static String getHeader(final DatagramPacket packet, final String name) {
        String retval;
        retval = getHeader(new String(packet.getData(), packet.getOffset(), packet.getLength()), name);
        return retval;
    }

}
