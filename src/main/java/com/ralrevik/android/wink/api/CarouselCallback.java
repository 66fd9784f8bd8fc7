/*
 * Handles the reply to a carousel poll. It parses the XML body with the gateway's shared
 * DocumentBuilder and passes each device element to TCPGateway.applyStateReport, together with the
 * local-id references of the tcp hub that matches the gateway's mUdid. A failed request clears the
 * gateway's connection flag, so pollCarousel stops rescheduling.
 */
package com.ralrevik.android.wink.api;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class CarouselCallback extends AsyncHttpResponseHandler {
    final TCPGateway gateway;

    CarouselCallback(TCPGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        Document root;
        try {
            root = gateway.mDocumentBuilder.parse(new ByteArrayInputStream(responseBody));
        } catch (SAXException | IOException e) {
            // An unparseable body is dropped without touching the connection flag, so polling
            // carries on.
            return;
        }

        NodeList deviceNodes = root.getElementsByTagName("device");
        int count = deviceNodes.getLength();
        Hub tcpHub = Hub.getByManufacturer("tcp", gateway.mUdid);
        // If no hub matches, the parsed reports are discarded.
        if (tcpHub != null) {

            Map<String, WinkObjectReference> references = tcpHub.getLocalIdReferences();
            for (int i = 0; i < count; i++) {
                com.ralrevik.android.wink.api.TCPGateway.applyStateReport(deviceNodes.item(i), references);
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        gateway.mConnection = false;
    }
}
