/*
 * Callback that receives a new value of type T.
 */
package com.ralrevik.android.wink.api.winkmicroapi.base;

public interface UpdateListener<T> {
    void update(T value);
}
