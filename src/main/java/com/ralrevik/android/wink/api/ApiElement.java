package com.ralrevik.android.wink.api;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Top-level API element that can be represented in JSON and gets converted from JSON on return from API calls.
 */
public abstract class ApiElement implements Serializable {


    /**
     * Make a copy of the element through codec.
     * @return a new element with the same fields.
     */
    public ApiElement copy() {
        // Round-trips this element through JSON, so nested objects come back as new instances and
        // fields Gson does not serialize come back at their defaults.
        Gson gson = GsonProvider.getDefaultGson();
        return gson.fromJson(gson.toJson(this), this.getClass());
    }
}
