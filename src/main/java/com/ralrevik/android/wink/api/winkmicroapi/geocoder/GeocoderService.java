/*
 * Declares the geocoder's search and reverse-lookup endpoints for Retrofit.
 */
package com.ralrevik.android.wink.api.winkmicroapi.geocoder;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GeocoderService {
  /**
   * This is a relative path, resolved against the base URL, and the coordinates go out as lat and
   * long.
   */
  @GET("locations")
  Call<List<Location>> getLocations(@Query("q") String query, @Query("lat") Double lat, @Query("long") Double lon);

  @GET("reverse")
  Call<Location> getReverse(@Query("lat") double lat, @Query("long") double lon);
}
