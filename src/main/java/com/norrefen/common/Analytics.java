/*
 * Sends named events and user profile properties to a shared Mixpanel tracker, and picks the
 * project token for the current environment. Every send method checks the static tracker first, so
 * calls made before it is assigned are dropped without error.
 */
package com.norrefen.common;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.ralrevik.android.wink.api.WinkRequests;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;

public final class Analytics {
    /**
     * Shared by all methods here and assigned outside this class; while it is null, every tracking
     * call does nothing.
     */
    public static MixpanelAPI tracker;

    /**
     * Copies each map entry into a JSONObject first; if any put throws JSONException, the whole
     * event is skipped rather than sent with partial properties.
     */
    public static void trackWithProperties(String eventName, Map<String, String> params) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry: params.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }

            if (tracker != null) {
                tracker.track(eventName, json);
            }
        }
        catch (JSONException ignored) {
        }
    }

    public static void trackWithJson(String eventName, JSONObject jsonObject) {
        if (tracker != null) {
            tracker.track(eventName, jsonObject);
        }
    }

    public static void trackEvent(String event) {
        // Logs the event name even when no tracker is set.
        Logger.info("MIXPANEL " + event);
        if (tracker != null) {
            tracker.track(event, null);
        }
    }

    /**
     * Compares the environment name exactly: "integration" and "staging" each get their own token,
     * and any other value falls through to the production token.
     */
    public static String getToken(Context ctx) {
        String baseUrl = WinkRequests.getEnvironment(ctx);

        if (baseUrl.equals("integration")) {
            return "YOUR_MIXPANEL_INTEGRATION_TOKEN";
        }
        else if (baseUrl.equals("staging")) {
            return "YOUR_MIXPANEL_STAGING_TOKEN";
        }
        else {
            return "YOUR_MIXPANEL_PRODUCTION_TOKEN";
        }
    }

    /**
     * Sets two profile properties: a boolean that is true when the list is non-empty, and the list
     * itself as a JSON array that keeps its order and duplicates.
     */
    public static void setDeviceProperties(List<String> deviceTypes) {
        if (tracker != null) {
            tracker.getPeople().set("Has Devices", deviceTypes.size() > 0);

            JSONArray deviceList = new JSONArray();
            for (String type: deviceTypes) {
                deviceList.put(type);
            }
            tracker.getPeople().set("Devices Owned", deviceList);
        }
    }
}
