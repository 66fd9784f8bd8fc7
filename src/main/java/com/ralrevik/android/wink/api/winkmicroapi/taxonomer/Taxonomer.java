/*
 * Base URL, Gson setup and Retrofit service are created lazily on first use and then reused.
 */
package com.ralrevik.android.wink.api.winkmicroapi.taxonomer;

import android.support.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.ralrevik.android.wink.api.ApiEnvironment;
import com.ralrevik.android.wink.api.SupportedDevice;
import com.ralrevik.android.wink.api.winkmicroapi.base.BaseApiClient;

import io.realm.Realm;

import java.io.IOException;
import java.util.List;

import app.logging.Logger;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Client for the taxonomer service. Each load* call fetches one collection and hands every item to
 * the given Realm between realm.beginTransaction() and realm.commitTransaction().
 */
public final class Taxonomer extends BaseApiClient {
    
    /**
     * Created on the first getInstance call. Every caller shares the one instance and its cached
     * service.
     */
    private static Taxonomer instance;
    
    private TaxonomerService service;
    
    private Taxonomer() {}
    
    public static Taxonomer getInstance() {
        
        if (instance == null) {
            instance = new Taxonomer();
        }
    
        return instance;
    }
    
    /**
     * The staging or production host is chosen only on the first call, because the service is
     * cached afterwards. The Gson instance registers RealmPrimaryKeyTypeAdapter, so key lists
     * inside categories are resolved against the default Realm while the response is parsed.
     */
    private TaxonomerService getService() {
    
        if (service == null) {
    
            Gson gson = new GsonBuilder().registerTypeAdapterFactory(new RealmPrimaryKeyTypeAdapter()).create();
            
            String url;
            
            if (ApiEnvironment.isStagingBuild()) {
                url = "https://staging-taxonomer.company.example";
            } else {
                url = "https://taxonomer.company.example";
            }
    
            // createRetrofit comes from BaseApiClient and combines the chosen base URL with this
            // Gson.
            Retrofit retrofit = createRetrofit(url, gson);
            service = retrofit.create(TaxonomerService.class);
        }
    
        return service;
    }
    
    public final void loadSupportedDevices(Realm realm) throws IOException {
    
        // execute is synchronous and blocks the calling thread. Network errors come out as
        // IOException to the caller.
        Response<SupportedDeviceWrapper> response = getService().getSupportedDevices().execute();
        // A non-2xx response or a missing list writes nothing and only logs the status code.
        if (response.isSuccessful() && response.body().supportedDevices != null) {
            realm.beginTransaction();
            for (SupportedDevice sd : response.body().supportedDevices) {
                // copyToRealmOrUpdate inserts new objects and overwrites stored objects with the
                // same primary key, so running a load again refreshes rows instead of duplicating
                // them. All items go in one transaction.
                realm.copyToRealmOrUpdate(sd);
            }
            realm.commitTransaction();
            Logger.log("Supported devices success code = %d", response.code());
        } else {
            Logger.log("Supported devices failed code = %d", response.code());
        }
    }
    
    public final void loadUpcs(Realm realm) throws IOException {
    
        Response<UpcsWrapper> response = getService().getUpcs().execute();
        // Same pattern as loadSupportedDevices: one request, then every item written in one
        // transaction, or nothing written on failure.
        if (response.isSuccessful() && response.body().upcs != null) {
            realm.beginTransaction();
            for (UPC upc : response.body().upcs) {
                realm.copyToRealmOrUpdate(upc);
            }
            realm.commitTransaction();
            Logger.log("UPC success code = %d", response.code());
        } else {
            Logger.log("UPC failed code = %d", response.code());
        }
    }
    
    public final void loadDocuments(Realm realm) throws IOException {
    
        Response<DocumentsWrapper> response = getService().getDocuments().execute();
        if (response.isSuccessful() && response.body().documents != null) {
            realm.beginTransaction();
            for (Document document : response.body().documents) {
                realm.copyToRealmOrUpdate(document);
            }
            realm.commitTransaction();
            Logger.log("UPC success code = %d", response.code());
        } else {
            Logger.log("UPC failed code = %d", response.code());
        }
    }
    
    public final void loadCategories(Realm realm) throws IOException {
    
        Response<CategoriesWrapper> response = getService().getCategories().execute();
        // Parsing this response resolves each category's upcs and subcategories keys against rows
        // already in the Realm, so UPCs loaded earlier come back as stored objects.
        if (response.isSuccessful() && response.body().categories != null) {
            realm.beginTransaction();
            for (Category category : response.body().categories) {
                realm.copyToRealmOrUpdate(category);
            }
            realm.commitTransaction();
            Logger.log("categories success code = %d", response.code());
        } else {
            Logger.log("categories failed code = %d", response.code());
        }
    }
    
    public final void loadManufacturers(Realm realm) throws IOException {
        Response<ManufacturersWrapper> response = getService().getManufacturers().execute();
        if (response.isSuccessful() && response.body().manufacturers != null) {
            realm.beginTransaction();
            for (Manufacturer manufacturer : response.body().manufacturers) {
                realm.copyToRealmOrUpdate(manufacturer);
            }
            realm.commitTransaction();
            Logger.log("categories success code = %d", response.code());
        } else {
            Logger.log("categories failed code = %d", response.code());
        }
    }
    
    @Keep
    static class SupportedDeviceWrapper {
        /**
         * The JSON key differs from the field name. The other wrappers rely on their field names
         * matching the JSON keys exactly.
         */
        @SerializedName("supported_devices")
        List<SupportedDevice> supportedDevices;
    }
    
    @Keep
    public static class UpcsWrapper {
        List<UPC> upcs;
    }
    
    @Keep
    public static class DocumentsWrapper {
        List<Document> documents;
    }
    
    @Keep
    public static class CategoriesWrapper {
        List<Category> categories;
    }
    
    @Keep
    public static class ManufacturersWrapper {
        List<Manufacturer> manufacturers;
    }
}
