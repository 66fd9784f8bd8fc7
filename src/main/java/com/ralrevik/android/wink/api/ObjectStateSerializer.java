/*
 * Converts ObjectState to and from a flat JSON object for Gson. Serializing walks the state's
 * key/value map by index and writes each entry according to its runtime type, sending anything
 * without its own branch through the default Gson. Deserializing keeps only keys whose normalized
 * form is registered in ObjectState's class map, and picks each value's parse type from the key
 * text. JSON nulls read in are stored as ObjectState.sEmptyElement rather than as null.
 */
package com.ralrevik.android.wink.api;

import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Map;

public class ObjectStateSerializer implements com.google.gson.JsonDeserializer<ObjectState>, com.google.gson.JsonSerializer<ObjectState> {
    @Override
    public final com.google.gson.JsonElement serialize(ObjectState object, java.lang.reflect.Type typeOfSrc, com.google.gson.JsonSerializationContext context) {
        ObjectState objectState = (ObjectState) object;
        // A null state yields an empty JSON object rather than JSON null.
        com.google.gson.JsonObject result = new com.google.gson.JsonObject();
        if (objectState != null) {
            com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();
            com.google.gson.Gson defaultGson = GsonProvider.getDefaultGson();
            // The map is read by position with keyAt and valueAt, so entries are written in the
            // map's own order.
            int size = objectState.mValueHash.size();
            for (int i = 0; i < size; i++) {
                boolean handled;
                Object value = objectState.mValueHash.valueAt(i);
                String key = objectState.mValueHash.keyAt(i);
                // Entries with a null key are never written; a null value under a non-null key is
                // written as JSON null by the last check in the loop.
                if (value == null || key == null) {
                    handled = false;
                } else if (value instanceof Boolean) {
                    jsonObject.addProperty(key, (Boolean) value);
                    handled = true;
                } else if (value instanceof String) {
                    jsonObject.addProperty(key, (String) value);
                    handled = true;
                } else if (value instanceof Double) {
                    jsonObject.addProperty(key, (Double) value);
                    handled = true;
                } else if (value instanceof Long) {
                    jsonObject.addProperty(key, (Long) value);
                    handled = true;
                } else if (value instanceof ArrayList) {
                    // An ArrayList goes through the default Gson, which turns it into a JSON array
                    // of its converted elements.
                    jsonObject.add(key, defaultGson.toJsonTree(value).getAsJsonArray());
                    handled = true;
                } else if (value instanceof ObjectState.EmptyValue) {
                    // the empty placeholder is written as JSON null
                    jsonObject.add(key, (com.google.gson.JsonElement) null);
                    handled = true;
                } else {
                    handled = false;
                }
                // Any other non-null type, such as an Integer, has no branch above and falls back
                // to the default Gson's tree conversion; an Integer 3 is written as 3.
                if (!(handled || value == null)) {
                    if (key != null) {
                        jsonObject.add(key, defaultGson.toJsonTree(value));
                    }
                }
                if (value == null && key != null) {
                    jsonObject.add(key, (com.google.gson.JsonElement) null);
                }
            }
            result = jsonObject;
        }
        return result;
    }

    @Override
    public final ObjectState deserialize(com.google.gson.JsonElement element, java.lang.reflect.Type typeOfT, com.google.gson.JsonDeserializationContext context) throws JsonParseException {
        // Delegates to the static helper; the Gson context is not used, so values are parsed with
        // the default Gson.
        return toObjectState(element);
    }

    private static ObjectState toObjectState(com.google.gson.JsonElement element) throws JsonParseException {
        ObjectState objectState = new ObjectState();
        // Anything other than a JSON object, including JSON null or an array, yields an empty
        // ObjectState.
        if (element instanceof com.google.gson.JsonObject) {
            com.google.gson.JsonObject jsonObject = (com.google.gson.JsonObject) element;
            // The return value is discarded; the class map is then read through the static
            // sClassMap field.
            ObjectState.getClassMap();
            com.google.gson.Gson defaultGson = GsonProvider.getDefaultGson();
            for (Map.Entry<String, com.google.gson.JsonElement> entry : jsonObject.entrySet()) {
                // Any exception while parsing one entry, such as a type mismatch, is caught and
                // ignored, so that key is skipped and the remaining entries are still read.
                try {
                    String str = entry.getKey();
                    // Keys whose normalized form is not registered are dropped silently, and a
                    // kept value is stored under the original key, not the normalized one.
                    if (ObjectState.sClassMap.containsKey(ObjectState.normalizeKey(str))) {
                        com.google.gson.JsonElement value = entry.getValue();
                        com.google.gson.reflect.TypeToken type = com.google.gson.reflect.TypeToken.get(Boolean.class);
                        com.google.gson.reflect.TypeToken longType = com.google.gson.reflect.TypeToken.get(Long.class);
                        // timestamps are always longs, "_true" keys stay booleans, others use the registered type
                        if (str.contains("_updated_at") || str.contains("_changed_at")) {
                            type = longType;
                        } else if (!str.contains("_true")) {
                            type = (com.google.gson.reflect.TypeToken) ObjectState.getClassMap().get(ObjectState.normalizeKey(str));
                        }
                        // Example, assuming the normalized key is registered: "level_changed_at"
                        // parses as Long, "x_true" as Boolean, and any other key as the type the
                        // class map holds for it.
                        Object parsed = defaultGson.fromJson(value, type.getType());
                        android.support.v4.util.SimpleArrayMap<String, Object> valueHash = objectState.mValueHash;
                        if (parsed == null) {
                            // A JSON null parses to null, which is replaced by the shared
                            // placeholder before storing.
                            parsed = ObjectState.sEmptyElement;
                        }
                        valueHash.put(str, parsed);
                    }
                } catch (Exception e) {
                }
            }
        }
        return objectState;
    }
}
