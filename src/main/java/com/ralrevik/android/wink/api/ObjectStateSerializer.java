package com.ralrevik.android.wink.api;

import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Map;

/**
 * Converts an ObjectState to a JSON object keyed by its value-hash keys, and parses such an object
 * back into an ObjectState.
 */
public class ObjectStateSerializer implements com.google.gson.i, com.google.gson.o {
    @Override
    public final com.google.gson.j a(Object object) {
        ObjectState objectState = (ObjectState) object;
        com.google.gson.l result = new com.google.gson.l();
        // A null state skips the loop and returns the initial result unchanged.
        if (objectState != null) {
            com.google.gson.l jsonObject = new com.google.gson.l();
            com.google.gson.e defaultGson = GsonProvider.getDefaultGson();
            int size = objectState.mValueHash.size();
            for (int i = 0; i < size; i++) {
                boolean handled;
                Object value = objectState.mValueHash.c(i);
                String key = objectState.mValueHash.b(i);
                // Entries with a null key are never written. A null value with a key is written as
                // null further down.
                if (value == null || key == null) {
                    handled = false;
                } else if (value instanceof Boolean) {
                    jsonObject.a(key, com.google.gson.l.a((Boolean) value));
                    handled = true;
                } else if (value instanceof String) {
                    jsonObject.a(key, (String) value);
                    handled = true;
                } else if (value instanceof Double) {
                    jsonObject.a(key, (Double) value);
                    handled = true;
                } else if (value instanceof Long) {
                    jsonObject.a(key, (Long) value);
                    handled = true;
                } else if (value instanceof ArrayList) {
                    jsonObject.a(key, defaultGson.a(value).i());
                    handled = true;
                } else if (value instanceof ObjectState.EmptyValue) {
                    // the empty placeholder is written as JSON null
                    jsonObject.a(key, (com.google.gson.j) null);
                    handled = true;
                } else {
                    handled = false;
                }
                // Any type not matched above falls back to defaultGson's general conversion of the
                // value.
                if (!(handled || value == null)) {
                    if (key != null) {
                        jsonObject.a(key, defaultGson.a(value));
                    }
                }
                if (value == null && key != null) {
                    jsonObject.a(key, (com.google.gson.j) null);
                }
            }
            result = jsonObject;
        }
        return result;
    }

    @Override
    public final Object a(com.google.gson.j element) throws JsonParseException {
        return toObjectState(element);
    }

    private static ObjectState toObjectState(com.google.gson.j element) throws JsonParseException {
        ObjectState objectState = new ObjectState();
        if (element instanceof com.google.gson.l) {
            com.google.gson.l jsonObject = (com.google.gson.l) element;
            // Keep this call ahead of the loop. Its result is ignored, and the loop reads
            // ObjectState.sClassMap directly.
            ObjectState.getClassMap();
            com.google.gson.e defaultGson = GsonProvider.getDefaultGson();
            for (Map.Entry<String, com.google.gson.j> entry : jsonObject.a.entrySet()) {
                // A failure on one entry drops only that entry, and parsing continues with the
                // rest.
                try {
                    String str = entry.getKey();
                    // Keys whose normalized form is not in the class map are dropped silently.
                    if (ObjectState.sClassMap.containsKey(ObjectState.normalizeKey(str))) {
                        com.google.gson.j value = entry.getValue();
                        com.google.gson.b.a_2 type = com.google.gson.b.a_2.a(Boolean.class);
                        com.google.gson.b.a_2 longType = com.google.gson.b.a_2.a(Long.class);
                        // timestamps are always longs, "_true" keys stay booleans, others use the registered type
                        if (str.contains("_updated_at") || str.contains("_changed_at")) {
                            type = longType;
                        } else if (!str.contains("_true")) {
                            type = (com.google.gson.b.a_2) ObjectState.getClassMap().get(ObjectState.normalizeKey(str));
                        }
                        Object parsed = defaultGson.a(value, type.b);
                        android.support.v4.c.i<String, Object> valueHash = objectState.mValueHash;
                        // Store a placeholder for a value that parses to null so the key still
                        // counts as present.
                        if (parsed == null) {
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
