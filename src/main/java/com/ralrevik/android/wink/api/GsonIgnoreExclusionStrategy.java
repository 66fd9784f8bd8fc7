/*
 * Tells Gson to skip any field or class that carries the GsonIgnore annotation; GsonProvider adds
 * it only to its exclusion instance, and only for serialization.
 */
package com.ralrevik.android.wink.api;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * For use with the GsonIgnore annotation
 */
public final class GsonIgnoreExclusionStrategy implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return (f.getAnnotation(GsonIgnore.class) != null);
    }

    @Override
    public boolean shouldSkipClass(Class<?> cls) {
        return (cls.getAnnotation(GsonIgnore.class) != null);
    }
}
