package com.ralrevik.android.wink.api.zendesk;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.i;
import com.google.gson.j;
import com.ralrevik.android.wink.api.ObjectState;
import com.ralrevik.android.wink.api.ObjectStateSerializer;
import com.ralrevik.android.wink.api.activity.ActivityElement;

public class ActivityElementSerializer implements i {
    @Override
    public final Object a(j jsonElement) throws JsonParseException {
        GsonBuilder gson = new GsonBuilder();
        gson.a(ObjectState.class, new ObjectStateSerializer());
        return gson.a().a(jsonElement, ActivityElement.class);
    }
}
