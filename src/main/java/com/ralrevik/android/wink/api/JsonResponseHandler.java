package com.ralrevik.android.wink.api;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * A response handler for dealing with JSON data and the normal subscription wrapper
 */

public class JsonResponseHandler extends BaseResponseHandler {

    private static final String TAG = "JsonResponseHandler";
    private static final String CONTAINER_FIELD_NAME = "data";
    private static final String SUBSCRIPTION_FIELD_NAME = "subscription";
    private static final String ERROR_FIELD_NAME = "errors";


    public JsonResponseHandler() {
        super();
    }

    public JsonResponseHandler(Looper looper) {
        super(looper);
    }

    /**
     * The success callback
     *
     * @param jsonObject JSON data
     */
    public void onSuccess(com.google.gson.l jsonObject) { }

    /**
     * The success callback
     *
     * @param jsonArray JSON data
     */
    public void onSuccess(com.google.gson.h jsonArray) { }

    /**
     * The success callback
     *
     * @param jsonObject JSON data
     * @param subscription Subscription object - null if the JsonObject was not wrapped in a Subscription
     */
    public void onSuccess(com.google.gson.l jsonObject, Subscription subscription) {
        onSuccess(jsonObject);
    }

    /**
     * The success callback
     *
     * @param jsonArray JSON data
     * @param subscription Subscription object - null if the JSONArray was not wrapped in a Subscription
     */
    public void onSuccess(com.google.gson.h jsonArray, Subscription subscription) {
        onSuccess(jsonArray);
    }

    @Override
    public void onSuccess(final String responseBody) {
        final Handler mHandler = new Handler();
        AsyncTask<String, Void, com.google.gson.j> asyncTask = new AsyncTask<String, Void, com.google.gson.j>() {

            Subscription subscription = null;

            @Override
            protected com.google.gson.j doInBackground(String... params) {
                return parseResponse();
            }

            @Override
            protected void onPostExecute(com.google.gson.j responseElement) {
                if (responseElement instanceof com.google.gson.h) {
                    onSuccess(responseElement.i(), subscription);
                } else if (responseElement instanceof com.google.gson.l){
                    onSuccess(responseElement.h(), subscription);
                } else {
                    Exception e = new Exception("not processable");
                    onFailure(e, "Not processable");
                }


            }

            private com.google.gson.j parseResponse() {
                com.google.gson.j responseElement = null;
                try {
                    com.google.gson.j element = new com.google.gson.m().a(responseBody);

                    if (element != null) {
                        com.google.gson.l json = (com.google.gson.l)element;
                        responseElement = json;
                        com.google.gson.l subscriptionElement = (com.google.gson.l) json.c(SUBSCRIPTION_FIELD_NAME);
                        if (subscriptionElement != null) {
                            subscription = GsonProvider.getDefaultGson().a(subscriptionElement, Subscription.class);
                        }
                        if (json.b(CONTAINER_FIELD_NAME)) {
                            responseElement = json.c(CONTAINER_FIELD_NAME);
                        }
                    }
                } catch (final Exception ex) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onFailure(ex, responseBody);
                        }
                    });
                    responseElement = null;
                }
                return responseElement;
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, responseBody);
        } else {
            asyncTask.execute(responseBody);
        }
    }

    @Override
    public void onFailure(final Throwable e, final String response) {
        AsyncTask<String, Void, String[]> asyncTask = new AsyncTask<String, Void, String[]>() {

            @Override
            protected String[] doInBackground(String... params) {
                String[] errorFields = parseErrors(params);
                return errorFields;
            }

            private String[] parseErrors(String... params) {
                //attempt to retrieve friendlier error descriptions
                String winkResponse = params[0];
                String[] errorFields = {};

                if (winkResponse != null) {
                    try {
                        com.google.gson.m parser = new com.google.gson.m();
                        com.google.gson.j responseJsonElement = parser.a(winkResponse);

                        if (responseJsonElement != null) {
                            if (responseJsonElement instanceof com.google.gson.l) {
                                com.google.gson.l json = (com.google.gson.l)responseJsonElement;
                                if (json.b(ERROR_FIELD_NAME)) {
                                    com.google.gson.h errors = (com.google.gson.h)json.a.get(ERROR_FIELD_NAME);
                                    errorFields = new String[errors.a()];

                                    for (int i = 0; i < errors.a(); i++) {
                                        errorFields[i] = errors.a(i).c();
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) { }
                }
                return errorFields;
            }

            @Override
            protected void onPostExecute(String[] errorFields) {
                onFailure(e, errorFields);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
        } else {
            asyncTask.execute(response);
        }
    }

    /**
     * The failure callback
     *
     * @param e Thrown exception or error
     * @param friendlyErrorFields Error description(s) from API response, if available
     */
    public void onFailure(Throwable e, String[] friendlyErrorFields) {}

}
