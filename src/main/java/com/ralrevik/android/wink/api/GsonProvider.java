package com.ralrevik.android.wink.api;

import com.google.gson.internal.Excluder;

import java.util.ArrayList;

/**
 * Provides an instance of Gson
 */
public final class GsonProvider {

    private static com.google.gson.e defaultGson = null;
    private static com.google.gson.e exclusionGson = null;
    private static com.google.gson.e plainGson = null;

    /**
     * Returns an initialized Gson instance with our custom ObjectState adapter.
     *
     * @return  the Gson instance
     */
    public static com.google.gson.e getDefaultGson() {
        if (defaultGson == null) {
            com.google.gson.f gsonBuilder = new com.google.gson.f();
            gsonBuilder.b = true;
            defaultGson = gsonBuilder.a(ObjectState.class, new ObjectStateSerializer()).a();
        }
        return defaultGson;
    }

    /**
     * Returns an initialized Gson instance with our custom ObjectState adapter and the
     * GsonIgnore exclusion strategy added.
     *
     * @return  the Gson instance
     */
    public static com.google.gson.e getExclusionGson() {
        if (exclusionGson == null) {
            com.google.gson.f gsonBuilder = new com.google.gson.f();
            gsonBuilder.b = true;

            GsonIgnoreExclusionStrategy ies = new GsonIgnoreExclusionStrategy();
            Excluder base = gsonBuilder.a;
            Excluder copy = base.a();
            copy.f = new ArrayList<>(base.f);
            copy.f.add(ies);
            gsonBuilder.a = copy;

            exclusionGson = gsonBuilder.a(ObjectState.class, new ObjectStateSerializer()).a();
        }
        return exclusionGson;
    }

    /**
     * Returns a Gson instance with our custom ObjectState adapter and otherwise default
     * builder settings.
     *
     * @return the Gson instance
     */
    public static com.google.gson.e getPlainGson() {
        if (plainGson == null) {
            com.google.gson.f gsonBuilder = new com.google.gson.f();
            plainGson = gsonBuilder.a(ObjectState.class, new ObjectStateSerializer()).a();
        }
        return plainGson;
    }
}
