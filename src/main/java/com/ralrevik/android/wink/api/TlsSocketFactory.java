/*
 * Opens TLS sockets for the HTTP client, checked only by PinnedTrustManager instead of the
 * platform trust store. The constructor builds an SSLContext around that one trust manager.
 * connectSocket then connects to the resolved host, turns off protocols named SSL and tries to set
 * SNI.
 */
package com.ralrevik.android.wink.api;

import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.params.HttpParams;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import app.logging.Logger;

public final class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Created before the constructor body runs, so the NoSuchAlgorithmException that getInstance
     * can throw surfaces from the constructor.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TlsSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, IOException, CertificateException {
        super((KeyStore) null);
        setHostnameVerifier(BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        PinnedTrustManager tm = new PinnedTrustManager();
        // No key managers are passed, so no client certificate is offered.
        sslContext.init(null, new TrustManager[]{tm}, null);
    }

    @Override
    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(InetAddress.getByName(host), port);
        List<String> protocols = new ArrayList<String>();
        for (String protocol : sslSocket.getSupportedProtocols()) {
            // A name such as SSLv3 is dropped, and TLSv1.2 is kept.
            if (!protocol.startsWith("SSL")) {
                protocols.add(protocol);
            }
        }
        sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        // enable SNI when the platform socket supports it
        try {
            // setHostname is looked up by reflection on the concrete socket class. If it is
            // absent, the failure is logged and the socket is returned without SNI.
            Method method = sslSocket.getClass().getMethod("setHostname", new Class[] {String.class});
            method.invoke(sslSocket, new Object[] {host});
        } catch (Exception e) {
            Logger.log("SNI not useable", e);
        }
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return null;
    }
}
