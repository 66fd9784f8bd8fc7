/*
 * Retrofit interface with one GET that fetches a device image by id, wrapped in DataWrapper.
 */
package com.ralrevik.android.wink.api.winkmicroapi.arlo;

import com.ralrevik.android.wink.api.winkmicroapi.base.DataWrapper;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ArloService {
    @GET("/devices/{id}/image")
    Call<DataWrapper> getImage(@Path("id") String id);
}
