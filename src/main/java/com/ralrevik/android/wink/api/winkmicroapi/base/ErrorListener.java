/*
 * Callback that receives the Throwable from a failed asynchronous operation.
 */
package com.ralrevik.android.wink.api.winkmicroapi.base;

public interface ErrorListener {
    void onError(Throwable error);
}
