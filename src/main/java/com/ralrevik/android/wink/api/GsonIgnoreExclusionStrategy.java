package com.ralrevik.android.wink.api;

import com.google.gson.c;

/**
 * For use with the GsonIgnore annotation
 */
public final class GsonIgnoreExclusionStrategy implements com.google.gson.b_2 {
    @Override
    public boolean a(c f) {
        return (f.a.getAnnotation(GsonIgnore.class) != null);
    }

    @Override
    public boolean a(Class<?> cls) {
        return (cls.getAnnotation(GsonIgnore.class) != null);
    }
}
