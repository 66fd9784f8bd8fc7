package com.ralrevik.android.wink.api.winkmicroapi.base;

import com.google.gson.Gson;
import com.ralrevik.android.wink.api.OAuth;
import com.ralrevik.android.wink.api.WinkRequests;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base of the micro-service clients: builds their Retrofit over an OkHttp client that sends the
 * signed-in user's token, with a Gson converter.
 */
public abstract class BaseApiClient {

    /**
     * Adds the Authorization header of the stored OAuth token, read on every request; without a
     * token the request goes out as it is.
     */
    protected OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.interceptors().add(new Interceptor() {
            @Override
            public final Response intercept(Interceptor.Chain chain) throws IOException {
                OAuth auth = WinkRequests.loadAuth();
                String authValue = auth == null ? null : auth.getAuthorizationValue();
                if (authValue == null) {
                    return chain.proceed(chain.request());
                }
                Request newRequest = chain.request().newBuilder().header("Authorization", authValue).build();
                return chain.proceed(newRequest);
            }
        });
        return builder.build();
    }

    protected Retrofit createRetrofit(String url) {
        return createRetrofit(url, new Gson());
    }

    protected Retrofit createRetrofit(String url, Gson gson) {
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(createClient())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }
}
