/*
 * Declares the automation service endpoints for Retrofit. They read, update and refresh a service
 * by type, and list or dismiss its activities.
 */
package com.ralrevik.android.wink.api.winkmicroapi.geppetto;

import com.ralrevik.android.wink.api.activity.ActivityElement;
import com.ralrevik.android.wink.api.winkmicroapi.base.DataWrapper;
import com.ralrevik.android.wink.api.winkmicroapi.geppetto.model.AutomationService;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GeppettoService {
  @GET("/automation_services/{service_type}")
  Call<DataWrapper<AutomationService>> getAutomationService(@Path("service_type") String serviceType);

  @PUT("/automation_services/{service_type}")
  Call<DataWrapper<AutomationService>> updateAutomationService(@Path("service_type") String serviceType, @Body AutomationService body);

  @POST("/automation_services/refresh")
  Call<DataWrapper<Void>> refreshAutomationService();

  /**
   * Dismissing is a POST to the activities collection, where the body is serialized as given and
   * the reply has no content.
   */
  @POST("/automation_services/{service_type}/activities")
  Call<Void> dismissActivity(@Path("service_type") String serviceType, @Body Object body);

  /**
   * Every query parameter is boxed or a String, so a null argument omits it. For example, passing
   * only a limit of 20 sends just limit=20.
   */
  @GET("/automation_services/{service_type}/activities")
  Call<DataWrapper<List<ActivityElement>>> getActivities(
    @Path("service_type") String serviceType,
    @Query("until") Long until,
    @Query("since") String since,
    @Query("limit") Integer limit,
    @Query("sort") String sort);
}
