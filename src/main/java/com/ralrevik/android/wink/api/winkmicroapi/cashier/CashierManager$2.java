/*
 * Retrofit callback for the feature list. A successful response replaces the manager's feature
 * cache and then passes the new list to the fetch listener. Failures are routed to the error
 * listener whenever one is held.
 */
package com.ralrevik.android.wink.api.winkmicroapi.cashier;

import com.ralrevik.android.wink.api.winkmicroapi.base.DataWrapper;
import com.ralrevik.android.wink.api.winkmicroapi.base.ErrorListener;
import com.ralrevik.android.wink.api.winkmicroapi.base.ExpiringValue;
import com.ralrevik.android.wink.api.winkmicroapi.base.UpdateListener;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class CashierManager$2 implements Callback<DataWrapper<List<Feature>>> {
    final CashierManager this$0;
    final UpdateListener val$fetchListener;
    final ErrorListener val$errorListener;

    public CashierManager$2(CashierManager this$0, UpdateListener listener) {
        this.this$0 = this$0;
        this.val$fetchListener = listener;
        this.val$errorListener = null;
    }

    @Override
    public final void onResponse(Call<DataWrapper<List<Feature>>> call, Response<DataWrapper<List<Feature>>> response) {
        if (response.isSuccessful()) {
            // Unlike the purchase callback, this assigns a fresh ExpiringValue, so any reference
            // held to the old featureCache object keeps its old list and timestamp.
            this.this$0.featureCache = new ExpiringValue<>(response.body().data);
            this.val$fetchListener.update(this.this$0.featureCache.v);
        } else if (this.val$errorListener != null) {
            this.val$errorListener.onError(new IOException(response.message()));
        }
    }

    @Override
    public final void onFailure(Call<DataWrapper<List<Feature>>> call, Throwable t) {
        if (this.val$errorListener != null) {
            this.val$errorListener.onError(t);
        }
    }
}
