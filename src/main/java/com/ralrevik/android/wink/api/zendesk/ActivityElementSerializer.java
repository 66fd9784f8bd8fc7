/*
 * Gson deserializer for ActivityElement that parses each element with a fresh Gson instance in
 * which only ObjectState has a custom adapter.
 */
package com.ralrevik.android.wink.api.zendesk;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonParseException;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.ralrevik.android.wink.api.ObjectState;
import com.ralrevik.android.wink.api.ObjectStateSerializer;
import com.ralrevik.android.wink.api.activity.ActivityElement;

import java.lang.reflect.Type;

public class ActivityElementSerializer implements JsonDeserializer<ActivityElement> {
    @Override
    public final ActivityElement deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The new builder does not have this deserializer registered, so fromJson does not call
        // back into deserialize and recurse. It costs one new Gson instance per element.
        GsonBuilder gson = new GsonBuilder();
        gson.registerTypeAdapter(ObjectState.class, new ObjectStateSerializer());
        return gson.create().fromJson(jsonElement, ActivityElement.class);
    }
}
