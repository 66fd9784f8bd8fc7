/*
 * Holds the Pubnub channel and subscribe key nested inside a subscription.
 */
package com.ralrevik.android.wink.api;

public class Subscription extends ApiElement {
    public Pubnub pubnub;

    public static class Pubnub extends ApiElement {
        public String channel;
        public String subscribe_key;
    }
}
