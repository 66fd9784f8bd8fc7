/*
 * Turns raw API responses into Gson trees for subclasses. BaseResponseHandler's byte-level success
 * and failure callbacks call this class's String overloads, which parse in an AsyncTask and
 * deliver results through onPostExecute. A successful body is unwrapped from its "data" container,
 * with any "subscription" object parsed alongside, and routed to the JsonObject or JsonArray
 * overloads. A failure is reduced to the strings of its "errors" array and routed to
 * onFailure(Throwable, String[]). Subclasses override the end callbacks they need, which by
 * default are empty or forward to the one-argument form.
 */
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
    public void onSuccess(com.google.gson.JsonObject jsonObject) { }

    /**
     * The success callback
     *
     * @param jsonArray JSON data
     */
    public void onSuccess(com.google.gson.JsonArray jsonArray) { }

    /**
     * The success callback
     *
     * @param jsonObject JSON data
     * @param subscription Subscription object - null if the JsonObject was not wrapped in a Subscription
     */
    public void onSuccess(com.google.gson.JsonObject jsonObject, Subscription subscription) {
        onSuccess(jsonObject);
    }

    /**
     * The success callback
     *
     * @param jsonArray JSON data
     * @param subscription Subscription object - null if the JSONArray was not wrapped in a Subscription
     */
    public void onSuccess(com.google.gson.JsonArray jsonArray, Subscription subscription) {
        onSuccess(jsonArray);
    }

    @Override
    public void onSuccess(final String responseBody) {
        // The Handler is bound to the Looper of the thread calling onSuccess, so a parse failure's
        // callback is posted back to that thread instead of running on the worker.
        final Handler mHandler = new Handler();
        AsyncTask<String, Void, com.google.gson.JsonElement> asyncTask = new AsyncTask<String, Void, com.google.gson.JsonElement>() {

            // Written by parseResponse on the worker thread and read in onPostExecute; parseFailed
            // stops onPostExecute from raising a second failure after the Handler has already
            // posted one.
            Subscription subscription = null;
            boolean parseFailed = false;

            @Override
            protected com.google.gson.JsonElement doInBackground(String... params) {
                return parseResponse();
            }

            @Override
            protected void onPostExecute(com.google.gson.JsonElement responseElement) {
                // A "data" value that is neither an array nor an object, such as a JSON null,
                // reaches the last branch and is reported as not processable; that string then
                // passes through this class's onFailure(Throwable, String) and arrives as an empty
                // error array.
                if (responseElement instanceof com.google.gson.JsonArray) {
                    onSuccess(responseElement.getAsJsonArray(), subscription);
                } else if (responseElement instanceof com.google.gson.JsonObject){
                    onSuccess(responseElement.getAsJsonObject(), subscription);
                } else if (!parseFailed) {
                    Exception e = new Exception("not processable");
                    onFailure(e, "Not processable");
                }


            }

            private com.google.gson.JsonElement parseResponse() {
                com.google.gson.JsonElement responseElement = null;
                try {
                    com.google.gson.JsonElement element = new com.google.gson.JsonParser().parse(responseBody);

                    if (element != null) {
                        // The cast requires the top-level value to be an object, so a bare
                        // top-level array throws here and takes the failure path, even though an
                        // array inside "data" is accepted.
                        com.google.gson.JsonObject json = (com.google.gson.JsonObject)element;
                        responseElement = json;
                        // A "subscription" value that is not an object, such as a JSON null, also
                        // makes this cast throw and fails the whole response.
                        com.google.gson.JsonObject subscriptionElement = (com.google.gson.JsonObject) json.get(SUBSCRIPTION_FIELD_NAME);
                        if (subscriptionElement != null) {
                            subscription = GsonProvider.getDefaultGson().fromJson(subscriptionElement, Subscription.class);
                        }
                        // For {"data":[...],"subscription":{...}} the array becomes the result and
                        // the subscription is kept; without a "data" key the whole object is
                        // delivered, still with any subscription.
                        if (json.has(CONTAINER_FIELD_NAME)) {
                            responseElement = json.get(CONTAINER_FIELD_NAME);
                        }
                    }
                } catch (final Exception ex) {
                    // The failure is posted through the Handler because this runs on the worker
                    // thread, and nulling the result means onPostExecute matches no branch.
                    parseFailed = true;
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

        // From Honeycomb on, the thread-pool executor lets several responses parse in parallel;
        // older releases lack executeOnExecutor and fall back to execute.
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
                // Stays empty when the body is null, cannot be parsed, is not an object, has no
                // "errors" key, or "errors" is not an array, because every exception is swallowed
                // below.
                String[] errorFields = {};

                if (winkResponse != null) {
                    try {
                        com.google.gson.JsonParser parser = new com.google.gson.JsonParser();
                        com.google.gson.JsonElement responseJsonElement = parser.parse(winkResponse);

                        if (responseJsonElement != null) {
                            if (responseJsonElement instanceof com.google.gson.JsonObject) {
                                com.google.gson.JsonObject json = (com.google.gson.JsonObject)responseJsonElement;
                                if (json.has(ERROR_FIELD_NAME)) {
                                    // Each element is read with getAsString, so ["Name taken"]
                                    // yields {"Name taken"}, while ["a", {}] throws at the object
                                    // and leaves {"a", null}.
                                    com.google.gson.JsonArray errors = (com.google.gson.JsonArray)json.get(ERROR_FIELD_NAME);
                                    errorFields = new String[errors.size()];

                                    for (int i = 0; i < errors.size(); i++) {
                                        errorFields[i] = errors.get(i).getAsString();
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
