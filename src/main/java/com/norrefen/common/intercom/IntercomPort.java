package com.norrefen.common.intercom;

/**
 * A simple data class to hold the port on which intercom
 * packets reside
 *
 */
public final class IntercomPort {

    // The UDP port on which intercom packets will be broadcasted
    public static int PORT = 10444;

}
