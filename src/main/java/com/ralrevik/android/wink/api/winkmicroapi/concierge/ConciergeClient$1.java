package com.ralrevik.android.wink.api.winkmicroapi.concierge;

import com.ralrevik.android.wink.api.winkmicroapi.base.DataWrapper;
import com.ralrevik.android.wink.api.winkmicroapi.base.ErrorListener;
import com.ralrevik.android.wink.api.winkmicroapi.base.UpdateListener;
import com.ralrevik.android.wink.api.winkmicroapi.concierge.model.FeatureFlag;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Passes on the unwrapped data list, not the DataWrapper. Any non-2xx status reaches the error
 * listener as an IOException.
 */
public final class ConciergeClient$1 implements Callback<DataWrapper<List<FeatureFlag>>> {
  final ConciergeClient val$client;
  final UpdateListener val$listener;
  final ErrorListener val$errorListener;

  public ConciergeClient$1(ConciergeClient client, UpdateListener listener, ErrorListener errorListener) {
    val$client = client;
    val$listener = listener;
    val$errorListener = errorListener;
  }

  @Override
  public final void onResponse(Call<DataWrapper<List<FeatureFlag>>> call, Response<DataWrapper<List<FeatureFlag>>> response) {
    if (response.isSuccessful()) {
      val$listener.update(response.body().data);
    } else {
      // Carries only the HTTP reason phrase, not the status code or body.
      val$errorListener.onError(new IOException(response.message()));
    }
  }

  @Override
  public final void onFailure(Call<DataWrapper<List<FeatureFlag>>> call, Throwable t) {
    // Network errors and body conversion errors land here, not in onResponse.
    val$errorListener.onError(t);
  }
}
