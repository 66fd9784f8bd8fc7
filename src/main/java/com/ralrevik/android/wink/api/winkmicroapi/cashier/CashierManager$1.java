/*
 * Retrofit callback for the purchase list. A successful response updates the manager's shared
 * purchase cache and then hands the cached list to the fetch listener. Failures are routed to the
 * error listener whenever one is held.
 */
package com.ralrevik.android.wink.api.winkmicroapi.cashier;

import com.ralrevik.android.wink.api.winkmicroapi.base.DataWrapper;
import com.ralrevik.android.wink.api.winkmicroapi.base.ErrorListener;
import com.ralrevik.android.wink.api.winkmicroapi.base.UpdateListener;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class CashierManager$1 implements Callback<DataWrapper<List<Purchase>>> {
    final CashierManager this$0;
    final UpdateListener val$fetchListener;
    final ErrorListener val$errorListener;

    public CashierManager$1(CashierManager this$0, UpdateListener listener) {
        this.this$0 = this$0;
        this.val$fetchListener = listener;
        this.val$errorListener = null;
    }

    @Override
    public final void onResponse(Call<DataWrapper<List<Purchase>>> call, Response<DataWrapper<List<Purchase>>> response) {
        if (response.isSuccessful()) {
            // setValue updates the existing cache object in place, refreshing its timestamp, so
            // references already held to purchaseCache see the new list.
            this.this$0.purchaseCache.setValue(response.body().data);
            // The listener receives the value read back from the cache, which is the same list
            // just stored.
            this.val$fetchListener.update(this.this$0.purchaseCache.v);
        } else if (this.val$errorListener != null) {
            this.val$errorListener.onError(new IOException(response.message()));
        }
    }

    @Override
    public final void onFailure(Call<DataWrapper<List<Purchase>>> call, Throwable t) {
        if (this.val$errorListener != null) {
            this.val$errorListener.onError(t);
        }
    }
}
