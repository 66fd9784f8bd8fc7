/*
 * Talks to the concierge service over Retrofit. getService builds the service proxy once against
 * the staging or production host, and FeatureFlagsCallback turns the result of a feature-flag
 * fetch into a call on one of two listeners. Successful bodies go to the update listener, while
 * HTTP errors and transport failures go to the error listener.
 */
package com.ralrevik.android.wink.api.winkmicroapi.concierge;

import com.ralrevik.android.wink.api.ApiEnvironment;
import com.ralrevik.android.wink.api.winkmicroapi.base.BaseApiClient;
import com.ralrevik.android.wink.api.winkmicroapi.base.DataWrapper;
import com.ralrevik.android.wink.api.winkmicroapi.base.ErrorListener;
import com.ralrevik.android.wink.api.winkmicroapi.base.ExpiringValue;
import com.ralrevik.android.wink.api.winkmicroapi.base.UpdateListener;
import com.ralrevik.android.wink.api.winkmicroapi.concierge.model.FeatureFlag;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ConciergeClient extends BaseApiClient {
  public static ConciergeClient instance;

  private ExpiringValue<List<Object>> cache = new ExpiringValue<>();

  private ConciergeService service;

  /**
   * Built on the first call and reused afterwards, so the host picked by isStagingBuild at that
   * moment stays in use for this client's lifetime.
   */
  public final ConciergeService getService() {
    if (service == null) {
      String url = ApiEnvironment.isStagingBuild() ?
        "https://concierge-staging.service.example" : "https://concierge-production.service.example";
      service = createRetrofit(url).create(ConciergeService.class);
    }
    return service;
  }

  public static final class FeatureFlagsCallback implements Callback<DataWrapper<List<FeatureFlag>>> {
    final ConciergeClient client;
    final UpdateListener listener;
    final ErrorListener errorListener;

    public FeatureFlagsCallback(ConciergeClient client, UpdateListener listener, ErrorListener errorListener) {
      this.client = client;
      this.listener = listener;
      this.errorListener = errorListener;
    }

    @Override
    public final void onResponse(Call<DataWrapper<List<FeatureFlag>>> call, Response<DataWrapper<List<FeatureFlag>>> response) {
      if (response.isSuccessful()) {
        // Only the unwrapped data list reaches the listener, not the DataWrapper around it.
        listener.update(response.body().data);
      } else {
        // A non-2xx reply carries no thrown error, so one is made from the HTTP status message to
        // give the error listener a Throwable, as onFailure does.
        errorListener.onError(new IOException(response.message()));
      }
    }

    @Override
    public final void onFailure(Call<DataWrapper<List<FeatureFlag>>> call, Throwable t) {
      errorListener.onError(t);
    }
  }
}
