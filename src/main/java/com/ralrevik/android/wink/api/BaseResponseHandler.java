package com.ralrevik.android.wink.api;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralrevik.android.wink.api.events.AccessTokenRefreshedEvent;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.event.EventBus;

import app.logging.Logger;

import java.net.URI;

/**
 * A base response handler that reports request start and finish to the PendingRequestTracker.
 */

public class BaseResponseHandler extends AsyncHttpResponseHandler {

    private static final String TAG = "BaseResponseHandler";

    /**
     * Posted to the GreenRobot bus on an HTTP 429 server response. This response is returned
     * when we hit an API rate limit. This is only triggered in staging builds.
     */
    public static final class RateLimitEvent { }

    public BaseResponseHandler() {
        super();
    }

    public BaseResponseHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void onStart() {
        PendingRequestTracker.getInstance().onRequestStarted();
    }

    @Override
    public void onFinish() {
        PendingRequestTracker.getInstance().onRequestFinished();
    }

    @Override
    public void onSuccess(int i, Header[] headers, byte[] responseBody) {
        onSuccess(responseBody != null ? new String(responseBody) : null);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        WinkRequests.resetClients();

        // On an auth failure against our API host, try to refresh the access token.
        URI uri = getRequestURI();
        if (uri != null && uri.getHost() != null && WinkRequests.getBaseUrl(ApiEnvironment.getContext()).endsWith(uri.getHost())) {
            if (statusCode == 429 && ApiEnvironment.isStagingBuild()) {
                // Notify listeners that the API rate limit was hit
                EventBus.getDefault().post(new RateLimitEvent());
            } else if (statusCode == 401) {
                Logger.logMessage("trying to refresh access token");
                WinkRequests.refreshAuth(
                        new OAuth.OAuthResponseHandler() {
                            @Override
                            public final void onSuccess(OAuth oAuth) {
                                Logger.logMessage("access token refreshed");
                                EventBus.getDefault().post(new AccessTokenRefreshedEvent());
                            }
                        });
            }
        }
        onFailure(error, responseBody != null ? new String(responseBody) : null);
    }

    @Override
    public void onProgress(long bytesRead, long bytesTotal) { }

    /**
     * The success callback
     *
     * @param response Body of successful HTTP response as String
     */
    public void onSuccess(String response) { }

    /**
     * The failure callback
     *
     * @param e Thrown exception or error
     * @param response Response data, if any, as String
     */
    public void onFailure(Throwable e, String response) { }
}
