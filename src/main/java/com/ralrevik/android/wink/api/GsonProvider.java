package com.ralrevik.android.wink.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Provides an instance of Gson
 */
public final class GsonProvider {

    private static Gson defaultGson = null;
    private static Gson exclusionGson = null;
    private static Gson plainGson = null;

    /**
     * Returns an initialized Gson instance with our custom ObjectState adapter.
     *
     * @return  the Gson instance
     */
    public static Gson getDefaultGson() {
        if (defaultGson == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.serializeNulls();
            defaultGson = gsonBuilder.registerTypeAdapter(ObjectState.class, new ObjectStateSerializer()).create();
        }
        return defaultGson;
    }

    /**
     * Returns an initialized Gson instance with our custom ObjectState adapter and the
     * GsonIgnore exclusion strategy added.
     *
     * @return  the Gson instance
     */
    public static Gson getExclusionGson() {
        if (exclusionGson == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.serializeNulls();

            GsonIgnoreExclusionStrategy ies = new GsonIgnoreExclusionStrategy();
            gsonBuilder.addSerializationExclusionStrategy(ies);

            exclusionGson = gsonBuilder.registerTypeAdapter(ObjectState.class, new ObjectStateSerializer()).create();
        }
        return exclusionGson;
    }

    /**
     * Returns a Gson instance with our custom ObjectState adapter and otherwise default
     * builder settings.
     *
     * @return the Gson instance
     */
    public static Gson getPlainGson() {
        if (plainGson == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            plainGson = gsonBuilder.registerTypeAdapter(ObjectState.class, new ObjectStateSerializer()).create();
        }
        return plainGson;
    }
}
