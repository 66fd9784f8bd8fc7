/*
 * Pairs a value with the wall-clock time it was set and reports it expired once 180000 ms (three
 * minutes) have passed.
 */
package com.ralrevik.android.wink.api.winkmicroapi.base;

public final class ExpiringValue<T> {
    private static final long EXPIRE_MILLIS = 180000;
    public T v;
    public long updatedAtMillis;

    public ExpiringValue(T v) {
        setValue(v);
    }

    /**
     * updatedAtMillis stays 0 here, so isExpired is true until setValue is called.
     */
    public ExpiringValue() {
    }

    public final boolean isExpired() {
        return System.currentTimeMillis() - this.updatedAtMillis >= EXPIRE_MILLIS;
    }

    public final void setValue(T v) {
        this.v = v;
        this.updatedAtMillis = System.currentTimeMillis();
    }
}
