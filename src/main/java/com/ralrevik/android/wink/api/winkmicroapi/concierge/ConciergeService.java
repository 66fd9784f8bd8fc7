/*
 * Declares the concierge REST endpoints as a Retrofit interface. It covers feature flags and
 * personas for the current user, each with list, create, update and delete calls, plus a trial
 * lookup by trial and seed.
 */
package com.ralrevik.android.wink.api.winkmicroapi.concierge;

import com.ralrevik.android.wink.api.winkmicroapi.base.DataWrapper;
import com.ralrevik.android.wink.api.winkmicroapi.concierge.model.FeatureFlag;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface ConciergeService {
  /**
   * Every path here starts with a slash, so Retrofit resolves it from the host root and drops any
   * path the base URL might carry.
   */
  @GET("/users/me/feature_flags")
  Call<DataWrapper<List<FeatureFlag>>> getFeatureFlags();

  /**
   * The flag name fills the path segment and is URL-encoded by Retrofit, and the reply has no
   * body.
   */
  @DELETE("/users/me/feature_flags/{flag}")
  Call<Void> deleteFeatureFlag(@Path("flag") String flag);

  @POST("/users/me/feature_flags")
  Call<DataWrapper<FeatureFlag>> setFeatureFlag(@Body Object body);

  @PUT("/users/me/feature_flags/{flag}")
  Call<DataWrapper<FeatureFlag>> updateFeatureFlag(@Path("flag") String flag, @Body FeatureFlag body);

  @GET("/personas")
  Call<DataWrapper<List<Object>>> getPersonas();

  @POST("/personas")
  Call<DataWrapper<Object>> createPersona(@Body Object body);

  @DELETE("/personas/{id}")
  Call<Void> deletePersona(@Path("id") int id);

  @PUT("/personas/{id}")
  Call<DataWrapper<Object>> updatePersona(@Path("id") int id, @Body Object body);

  /**
   * Both ids are Strings placed in the path, so the trial and seed values are sent as given after
   * encoding.
   */
  @GET("/trials/{trial}/seed/{seed}")
  Call<DataWrapper<Object>> getTrial(@Path("trial") String trialId, @Path("seed") String seedId);
}
