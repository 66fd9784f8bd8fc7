/*
 * Subclass of AsyncHttpClient whose constructor only passes false, port 80 and port 443 to the
 * superclass.
 */
package com.ralrevik.android.wink.api;

final class SynchronousHttpClient extends com.loopj.android.http.AsyncHttpClient {
    SynchronousHttpClient() {
        super(false, 80, 443);
    }

}
