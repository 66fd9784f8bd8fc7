/*
 * Holds a client id and secret. Each construction replaces one static instance, and toJsonObject
 * writes the latest instance's two values as client_id and client_secret, or returns an empty
 * object if no instance was ever built.
 */
package com.ralrevik.android.wink.api;

import com.google.gson.JsonObject;

/**
 * Represents the client credentials, needed to identify ourselves with API calls
 */
public class AppCredentials extends ApiElement {

    public AppCredentials(String id, String secret) {
        client_id = id;
        client_secret = secret;

        instance = this;
    }

    private final String client_id;
    private final String client_secret;

    private static transient AppCredentials instance;

    public static JsonObject toJsonObject() {

        JsonObject jsonObject = new JsonObject();

        if (instance != null) {
            jsonObject.addProperty("client_id", instance.client_id);
            jsonObject.addProperty("client_secret", instance.client_secret);
        }

        return jsonObject;
    }
}
