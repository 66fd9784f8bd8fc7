package com.ralrevik.android.wink.hubagent;

/*
 * Server endpoint given as host, path and port
 */

public final class ServerEndpoint {
    public String host;
    public String path;
    public int    port;

    public ServerEndpoint(final String host, final String path, final String port) {
        this.host = host;
        this.path = path;
        this.port = Integer.parseInt(port);
    }
}
