package com.ralrevik.android.wink.api.winkmicroapi.geppetto;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrevik.android.wink.api.activity.ActivityElement;
import com.ralrevik.android.wink.api.ApiEnvironment;
import com.ralrevik.android.wink.api.winkmicroapi.base.BaseApiClient;
import com.ralrevik.android.wink.api.winkmicroapi.base.ExpiringValue;
import com.ralrevik.android.wink.api.winkmicroapi.geppetto.model.AutomationService;
import com.ralrevik.android.wink.api.zendesk.ActivityElementSerializer;

import java.util.HashMap;

/**
 * Unlike the other clients, this one uses a Gson with custom serializers for AutomationService and
 * ActivityElement.
 */
public final class GeppettoClient extends BaseApiClient {
  public static GeppettoClient instance;

  /**
   * Keyed by service type. Public and shared, so any holder of the instance can read or replace
   * entries.
   */
  public HashMap<String, ExpiringValue<AutomationService>> serviceCache = new HashMap<>();

  private GeppettoService service;

  public final GeppettoService getService() {
    if (service == null) {
      GsonBuilder gsonBuilder = new GsonBuilder();
      // This Gson is given only to this service's Retrofit, so other clients keep their own
      // converters.
      gsonBuilder.registerTypeAdapter(AutomationService.class, new AutomationService.AutomationServiceSerializer());
      gsonBuilder.registerTypeAdapter(ActivityElement.class, new ActivityElementSerializer());
      Gson gson = gsonBuilder.create();

      String url = ApiEnvironment.isStagingBuild() ?
        "https://geppetto-staging.service.example" : "https://geppetto.service.example";
      service = createRetrofit(url, gson).create(GeppettoService.class);
    }
    return service;
  }
}
