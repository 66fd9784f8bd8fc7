package com.ralrevik.android.wink.api.discovery;

/**
 * SSDP M-SEARCH request for one search target, as sent by SsdpSocket.
 */
public final class SsdpSearchMessage {

    private static final String NEWLINE = "\r\n";
    // Devices answer after a random delay of up to this many seconds.
    private static final int MX = 3;

    private final String searchTarget;

    /**
     * @param searchTarget value of the ST header, e.g. "ssdp:all"
     */
    public SsdpSearchMessage(final String searchTarget) {
        this.searchTarget = searchTarget;
    }

    /**
     * @return the request text: start line and headers, each ending in CRLF, then a blank line
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("M-SEARCH * HTTP/1.1").append(NEWLINE);
        builder.append("HOST: 239.255.255.250:1900").append(NEWLINE);
        builder.append("MAN: \"ssdp:discover\"").append(NEWLINE);
        builder.append("MX: ").append(MX).append(NEWLINE);
        builder.append("ST: ").append(searchTarget).append(NEWLINE);
        builder.append(NEWLINE);
        return builder.toString();
    }
}
