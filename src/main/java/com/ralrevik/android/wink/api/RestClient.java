package com.ralrevik.android.wink.api;

import android.content.Context;

/**
 * Thin wrapper over WinkRequests for posting an element to an API path.
 */
public final class RestClient {

    /**
     * Posts the element with the given request id as its nonce, so the server can match the
     * request to a local activation reported under the same id.
     */
    public static void sendTracked(Context context, String path, ApiElement body, String requestId, BaseResponseHandler callback) {
        WinkRequests.postElementWithNonce(context, path, body, requestId, callback);
    }

    /**
     * Posts the element under a fresh nonce.
     */
    public static void send(Context context, String path, ApiElement body, BaseResponseHandler callback) {
        WinkRequests.postElementDefault(context, path, body, callback);
    }
}
