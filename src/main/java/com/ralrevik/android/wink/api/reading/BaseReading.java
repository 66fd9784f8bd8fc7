/*
 * Represents one keyed reading with a creation time and an untyped value. It also supplies a
 * response handler that turns a JSON array into a list of readings and passes that list to
 * onReadings.
 */
package com.ralrevik.android.wink.api.reading;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.ralrevik.android.wink.api.ApiElement;
import com.ralrevik.android.wink.api.GsonProvider;
import com.ralrevik.android.wink.api.JsonResponseHandler;

import java.lang.reflect.Type;
import java.util.List;

public class BaseReading extends ApiElement {

    public Long created_at;
    public String key;
    public Object value;

    public abstract static class ReadingsHandler extends JsonResponseHandler {

        public abstract void onReadings(final List<BaseReading> readings);

        public ReadingsHandler() { }

        public ReadingsHandler(Looper looper) { super(looper); }

        @Override
        public void onSuccess(final JsonArray response) {
            // The anonymous TypeToken subclass keeps the List<BaseReading> element type, which
            // erasure would otherwise drop, so Gson builds BaseReading objects.
            final Type cachedReadingsType = new TypeToken<List<BaseReading>>(){}.getType();
            final List<BaseReading> cachedReadings =
                    (List<BaseReading>) GsonProvider.getDefaultGson().fromJson(response, cachedReadingsType);
            onReadings(cachedReadings);
        }
    }

    /**
     * Returns the value only when it is a Double; strings, booleans, other number types and null
     * all give null.
     */
    public final Double getDoubleValue() {
        return (value instanceof Double) ? (Double) value : null;
    }
}
