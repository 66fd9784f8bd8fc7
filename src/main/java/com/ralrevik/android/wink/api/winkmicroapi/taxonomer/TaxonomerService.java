/*
 * Retrofit interface with one GET per collection, each returning a Call for the matching Taxonomer
 * wrapper. The leading slash makes each path resolve from the root of the base URL.
 */
package com.ralrevik.android.wink.api.winkmicroapi.taxonomer;

import retrofit2.Call;
import retrofit2.http.GET;

interface TaxonomerService {
    @GET("/supported_devices")
    Call<Taxonomer.SupportedDeviceWrapper> getSupportedDevices();
    
    @GET("/upcs")
    Call<Taxonomer.UpcsWrapper> getUpcs();
    
    @GET("/documents")
    Call<Taxonomer.DocumentsWrapper> getDocuments();
    
    @GET("/categories")
    Call<Taxonomer.CategoriesWrapper> getCategories();
    
    @GET("/manufacturers")
    Call<Taxonomer.ManufacturersWrapper> getManufacturers();
}
