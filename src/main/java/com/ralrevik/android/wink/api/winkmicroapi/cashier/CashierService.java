/*
 * Retrofit endpoints for reading features and reading, creating and updating purchases, with every
 * response wrapped in DataWrapper.
 */
package com.ralrevik.android.wink.api.winkmicroapi.cashier;

import com.ralrevik.android.wink.api.winkmicroapi.base.DataWrapper;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CashierService {
    /**
     * Even a lookup by a single id is typed as returning a list of features.
     */
    @GET("/features/{id}")
    Call<DataWrapper<List<Feature>>> getFeature(@Path("id") String id, @Query("log_type") String logType, @Query("request_id") String requestId);

    /**
     * The boolean is sent as the ab_filtering query value true or false.
     */
    @GET("/features")
    Call<DataWrapper<List<Feature>>> getFeatures(@Query("ab_filtering") boolean abFiltering);

    @GET("/purchases")
    Call<DataWrapper<List<Purchase>>> getPurchases();

    @POST("/purchases")
    Call<DataWrapper<Purchase>> makePurchase(@Body PurchaseRequest purchaseRequest);

    @PUT("/purchases/{id}")
    Call<DataWrapper<Purchase>> updatePurchase(@Path("id") String id, @Body Purchase purchase);
}
