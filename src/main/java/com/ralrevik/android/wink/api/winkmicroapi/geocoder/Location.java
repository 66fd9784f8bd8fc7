/*
 * Gson model for one geocoder result, where @SerializedName maps the JSON keys lat and long onto
 * latitude and longitude.
 */
package com.ralrevik.android.wink.api.winkmicroapi.geocoder;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Location {
  public String description;
  public Address address;
  @SerializedName("lat")
  public Double latitude;
  @SerializedName("long")
  public Double longitude;
}
