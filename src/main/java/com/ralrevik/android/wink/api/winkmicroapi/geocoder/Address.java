/*
 * Holds a geocoder address and picks its most specific known locality.
 */
package com.ralrevik.android.wink.api.winkmicroapi.geocoder;

import android.support.annotation.Keep;

@Keep
public class Address {
  String city;
  String town;
  String village;
  String county;
  String state;

  /**
   * Tries city, town, village and county in turn, and if all are null it returns an empty string,
   * never null.
   */
  public String getLocality() {
    return city != null ? city : town != null ? town : village != null ? village : county != null ? county : "";
  }

  public String getState() {
    return state;
  }
}
