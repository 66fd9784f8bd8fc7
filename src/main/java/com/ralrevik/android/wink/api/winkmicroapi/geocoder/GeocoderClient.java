/*
 * Sends place searches and reverse geocoding requests to the geocoder service and hands the
 * results to update listeners. getInstance gives one shared client. createClient adds a
 * bearer-token interceptor to the base HTTP client, and getService builds the Retrofit proxy on
 * first use with the staging or production host. Both request methods enqueue their calls, so
 * listeners run later from Retrofit's callback, not before the method returns.
 */
package com.ralrevik.android.wink.api.winkmicroapi.geocoder;

import com.ralrevik.android.wink.api.ApiEnvironment;
import com.ralrevik.android.wink.api.winkmicroapi.base.BaseApiClient;
import com.ralrevik.android.wink.api.winkmicroapi.base.ErrorListener;
import com.ralrevik.android.wink.api.winkmicroapi.base.UpdateListener;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class GeocoderClient extends BaseApiClient {
  private static GeocoderClient instance;

  private GeocoderService service;

  /**
   * Created on the first call and returned thereafter, so every caller shares one client and its
   * cached service proxy.
   */
  public static GeocoderClient getInstance() {
    if (instance == null) {
      instance = new GeocoderClient();
    }
    return instance;
  }

  @Override
  protected final OkHttpClient createClient() {
    // Starting from the base client and calling newBuilder keeps its timeouts and interceptors,
    // and this interceptor is appended after them.
    OkHttpClient client = super.createClient();

    OkHttpClient.Builder builder = client.newBuilder();
    // Replaces any Authorization header with the bearer token of the current environment.
    builder.interceptors().add(new Interceptor() {
      @Override
      public final okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
        // The token is chosen for each request, so it follows isStagingBuild at call time, even
        // though the service host was fixed when getService first ran.
        String token = ApiEnvironment.isStagingBuild() ? "YOUR_STAGING_TOKEN" : "YOUR_PRODUCTION_TOKEN";
        String authHeader = "bearer " + token;
        Request newRequest = chain.request().newBuilder().removeHeader("Authorization").header("Authorization", authHeader).build();
        return chain.proceed(newRequest);
      }
    });
    return builder.build();
  }

  /**
   * Built once, so the host picked by isStagingBuild on the first call is kept for every later
   * request.
   */
  private GeocoderService getService() {
    if (service == null) {
      String url = ApiEnvironment.isStagingBuild() ?
        "https://geocoder-staging.service.example" : "https://geocoder.service.example";
      service = createRetrofit(url).create(GeocoderService.class);
    }
    return service;
  }

  /**
   * lat and lon are boxed, so passing null drops those query parameters and the search is sent
   * with the query alone.
   */
  public final void searchLocations(String query, Double lat, Double lon, final UpdateListener<List<Location>> listener) {
    // No error listener is supplied on this path.
    final ErrorListener errorListener = null;
    Call<List<Location>> locations = getService().getLocations(query, lat, lon);

    locations.enqueue(new Callback<List<Location>>() {
      @Override
      public final void onResponse(Call<List<Location>> call, Response<List<Location>> response) {
        // Only a 2xx reply calls the listener, and the branches below are skipped because
        // errorListener is null here.
        if (response.isSuccessful()) {
          listener.update(response.body());
        } else if (errorListener != null) {
          errorListener.onError(new IOException(response.message()));
        }
      }

      @Override
      public final void onFailure(Call<List<Location>> call, Throwable t) {
        if (errorListener != null) {
          errorListener.onError(t);
        }
      }
    });
  }

  /**
   * Unlike searchLocations, the coordinates here are primitives, so both are always sent, and the
   * single Location returned goes to the listener on success.
   */
  public final void reverseGeocode(double lat, double lon, final UpdateListener<Location> listener) {
    // No error listener is supplied on this path.
    final ErrorListener errorListener = null;
    getService().getReverse(lat, lon).enqueue(new Callback<Location>() {
      @Override
      public final void onResponse(Call<Location> call, Response<Location> response) {
        if (response.isSuccessful()) {
          listener.update(response.body());
        } else if (errorListener != null) {
          errorListener.onError(new IOException(response.message()));
        }
      }

      @Override
      public final void onFailure(Call<Location> call, Throwable t) {
        if (errorListener != null) {
          errorListener.onError(t);
        }
      }
    });
  }
}
