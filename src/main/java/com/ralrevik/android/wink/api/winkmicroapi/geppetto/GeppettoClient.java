/*
 * Reaches the automation service backend through Retrofit and keeps fetched automation services by
 * name. getService builds a Gson with custom serializers for AutomationService and ActivityElement
 * and uses it for the Retrofit proxy. AutomationServiceCallback stores each successful fetch in
 * serviceCache before notifying its listener.
 */
package com.ralrevik.android.wink.api.winkmicroapi.geppetto;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrevik.android.wink.api.activity.ActivityElement;
import com.ralrevik.android.wink.api.ApiEnvironment;
import com.ralrevik.android.wink.api.winkmicroapi.base.BaseApiClient;
import com.ralrevik.android.wink.api.winkmicroapi.base.DataWrapper;
import com.ralrevik.android.wink.api.winkmicroapi.base.ErrorListener;
import com.ralrevik.android.wink.api.winkmicroapi.base.ExpiringValue;
import com.ralrevik.android.wink.api.winkmicroapi.base.UpdateListener;
import com.ralrevik.android.wink.api.winkmicroapi.geppetto.model.AutomationService;
import com.ralrevik.android.wink.api.zendesk.ActivityElementSerializer;

import java.io.IOException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class GeppettoClient extends BaseApiClient {
  public static GeppettoClient instance;

  /**
   * Keyed by the name passed to AutomationServiceCallback, so a later fetch under the same name
   * replaces the entry. It is a plain HashMap, written from Retrofit callbacks.
   */
  public HashMap<String, ExpiringValue<AutomationService>> serviceCache = new HashMap<>();

  private GeppettoService service;

  public final GeppettoService getService() {
    if (service == null) {
      // These serializers only shape request bodies sent through this proxy, such as the one
      // updateAutomationService takes. Response parsing still uses Gson's default reflection for
      // these types.
      GsonBuilder gsonBuilder = new GsonBuilder();
      gsonBuilder.registerTypeAdapter(AutomationService.class, new AutomationService.AutomationServiceSerializer());
      gsonBuilder.registerTypeAdapter(ActivityElement.class, new ActivityElementSerializer());
      Gson gson = gsonBuilder.create();

      String url = ApiEnvironment.isStagingBuild() ?
        "https://geppetto-staging.service.example" : "https://geppetto.service.example";
      service = createRetrofit(url, gson).create(GeppettoService.class);
    }
    return service;
  }

  public static final class AutomationServiceCallback implements Callback<DataWrapper<AutomationService>> {
    final GeppettoClient client;
    final String serviceName;
    final UpdateListener listener;
    final ErrorListener errorListener;

    /**
     * This constructor always sets errorListener to null, so non-2xx replies and failures call
     * nothing.
     */
    public AutomationServiceCallback(GeppettoClient client, String serviceName, UpdateListener listener) {
      this.client = client;
      this.serviceName = serviceName;
      this.listener = listener;
      this.errorListener = null;
    }

    @Override
    public final void onResponse(Call<DataWrapper<AutomationService>> call, Response<DataWrapper<AutomationService>> response) {
      if (response.isSuccessful()) {
        AutomationService service = response.body().data;
        // The value is cached before the listener runs, so code it triggers that reads
        // serviceCache sees the new value.
        client.serviceCache.put(serviceName, new ExpiringValue<>(service));
        listener.update(service);
      } else if (errorListener != null) {
        errorListener.onError(new IOException(response.message()));
      }
    }

    @Override
    public final void onFailure(Call<DataWrapper<AutomationService>> call, Throwable t) {
      if (errorListener != null) {
        errorListener.onError(t);
      }
    }
  }
}
