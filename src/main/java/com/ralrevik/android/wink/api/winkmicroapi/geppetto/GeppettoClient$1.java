package com.ralrevik.android.wink.api.winkmicroapi.geppetto;

import com.ralrevik.android.wink.api.winkmicroapi.base.DataWrapper;
import com.ralrevik.android.wink.api.winkmicroapi.base.ErrorListener;
import com.ralrevik.android.wink.api.winkmicroapi.base.ExpiringValue;
import com.ralrevik.android.wink.api.winkmicroapi.base.UpdateListener;
import com.ralrevik.android.wink.api.winkmicroapi.geppetto.model.AutomationService;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Caches each successful AutomationService under its service name, then hands it to the listener.
 */
public final class GeppettoClient$1 implements Callback<DataWrapper<AutomationService>> {
  final GeppettoClient val$client;
  final String val$serviceName;
  final UpdateListener val$listener;
  final ErrorListener val$errorListener;

  public GeppettoClient$1(GeppettoClient client, String serviceName, UpdateListener listener) {
    val$client = client;
    val$serviceName = serviceName;
    val$listener = listener;
    // Always null here, so error statuses and failures are dropped silently.
    val$errorListener = null;
  }

  @Override
  public final void onResponse(Call<DataWrapper<AutomationService>> call, Response<DataWrapper<AutomationService>> response) {
    if (response.isSuccessful()) {
      AutomationService service = response.body().data;
      // The cache is written before the listener runs, so a listener that reads serviceCache sees
      // this value. A failed call leaves the older entry in place.
      val$client.serviceCache.put(val$serviceName, new ExpiringValue<>(service));
      val$listener.update(service);
    } else if (val$errorListener != null) {
      val$errorListener.onError(new IOException(response.message()));
    }
  }

  @Override
  public final void onFailure(Call<DataWrapper<AutomationService>> call, Throwable t) {
    if (val$errorListener != null) {
      val$errorListener.onError(t);
    }
  }
}
