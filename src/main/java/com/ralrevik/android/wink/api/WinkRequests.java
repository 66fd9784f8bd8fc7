package com.ralrevik.android.wink.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.logging.Logger;

/**
 * All the core methods for connecting to the network
 */
public final class WinkRequests {

    /**
     * Http client for making async requests
     */
    private static AsyncHttpClient asyncClient;

    /** Synchronous client. */
    private static SyncHttpClient syncClient;

    /** Oauth token. */
    private static OAuth authToken;

    /** Http date format that the server is expecting. */
    private static final SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    /** Flag to when a refresh is in progress. */
    private static boolean refreshInProgress = false;

    /**
     * Check if the network is connected
     *
     * @param context
     * @return true if we have connected to a network
     */
    public static boolean isNetworkConnected(final Context context) {
        boolean connected = false;
        if (context == null) {
            connected = false;
        } else {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && !"0x".equals(info.getExtraInfo())) {
                connected = info.isConnected();
            } else {
                connected = false;
            }
        }
        return connected;
    }

    /**
     * Get the auth headers required to make a request
     *
     * @return Array of all the auth headers needed to make a request, null if there aren't currrently any
     */
    public static Header[] getAuthHeaders() {
        final OAuth authToken = loadAuth();
        return authToken != null ? authToken.getAuthHeaders() : null;
    }

    /**
     * Build the date header
     *
     * @return Header for the date
     */
    private static Header createDateHeader() {
        final Calendar calendar = Calendar.getInstance();
        final String dateStr;
        synchronized (httpDateFormat) {
            httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            dateStr = httpDateFormat.format(calendar.getTime());
        }

        return new BasicHeader("Date", dateStr);
    }

    /**
     * Merge the auth headers and the given headers into a new single array, with a date header added
     *
     * @param oHeaders
     * @return merged array header array
     */
    private static Header[] buildHeaders(final Header[] oHeaders) {
        final Header[] authHeaders = getAuthHeaders();
        final List<Header> headers = new ArrayList<>();
        if (authHeaders != null) {
            headers.addAll(Arrays.asList(authHeaders));
        }
        if (oHeaders != null) {
            headers.addAll(Arrays.asList(oHeaders));
        }
        headers.add(createDateHeader());

        return headers.toArray(new Header[headers.size()]);
    }

    /**
     * Save the oauth token to preferences
     *
     * @param email
     * @param authToken
     */
    public static void saveAuth(final String email, final OAuth authToken) {
        final SharedPreferences.Editor editor = ApiEnvironment.getContext().getSharedPreferences("user", Context.MODE_PRIVATE).edit();

        final Gson gson = GsonProvider.getDefaultGson();
        String emailHash;
        String typeKey;

        typeKey = email;
        while (typeKey.length() < 8) {
            typeKey += typeKey;
        }
        String[] tup = DesCrypto.encrypt(typeKey.toLowerCase(), gson.toJson(authToken));
        emailHash = tup[0];
        typeKey = tup[1];

        editor.putString("00b8cf9f2700508f158cfcdd572b478f", emailHash);
        editor.putString("2e4af5373f018c22856e7c92b9889a05", typeKey);
        editor.apply();

        WinkRequests.authToken = authToken;
    }

    /**
     * Return the oauth token
     *
     * @return token!
     */
    public static OAuth loadAuth() {
        if (authToken == null) {
            final SharedPreferences shared = ApiEnvironment.getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
            final String enc = shared.getString("00b8cf9f2700508f158cfcdd572b478f", null);

            final String typeKey = shared.getString("2e4af5373f018c22856e7c92b9889a05", null);
            final Gson gson = GsonProvider.getDefaultGson();

            if (enc != null) {
                // there was a user logged
                User user = User.getAuthUser();
                if (user == null) {
                    authToken = null;
                } else {
                    String key = user.email;
                    while (key.length() < 8) {
                        key += key;
                    }
                    authToken = gson.fromJson(DesCrypto.decrypt(key.toLowerCase(), enc, typeKey), OAuth.class);
                }
            } else {
                // migrate to des
                String authJson = shared.getString("auth_token", null);
                if (authJson != null) {
                    final OAuth tmpAuth = gson.fromJson(authJson, OAuth.class);
                    User user = User.getAuthUser();
                    if (user != null) {
                        clearAuth();
                        saveAuth(user.email, tmpAuth);
                    }
                } else {
                    return null;
                }
            }
        }
        return authToken;
    }

    /**
     * Mark the user as no longer logged in by clearing the oauth token
     */
    public static void clearAuth() {
        authToken = null;
        final SharedPreferences.Editor editor = ApiEnvironment.getContext().getSharedPreferences("user", Context.MODE_PRIVATE).edit();
        editor.remove("auth_token");
        editor.apply();
    }

    /**
     * Refresh the oauth token
     *
     * @param responseHandler
     */
    public static void refreshAuth(final OAuth.OAuthResponseHandler responseHandler) {
        final OAuth oAuth = loadAuth();
        if (oAuth != null && !refreshInProgress) {
            refreshInProgress = true;
            Context context = ApiEnvironment.getContext();
            OAuth.OAuthResponseHandler handler = new OAuth.OAuthResponseHandler() {
                @Override
                public void onSuccess(final OAuth auth) {
                    final String email = User.getAuthUser().email;
                    WinkRequests.saveAuth(email, auth);

                    refreshInProgress = false;
                    if (responseHandler != null) {
                        responseHandler.onSuccess(auth);
                    }
                }

                @Override
                public void onFailure(final Throwable error, final String msg) {
                    refreshInProgress = false;

                    if (error instanceof HttpResponseException) {
                        switch (((HttpResponseException) error).getStatusCode()) {
                            case 400:
                                // an invalid grant means the refresh token was revoked
                                if (msg != null && msg.contains("invalid_grant")) {
                                    Intent intent = new Intent("com.ralrevik.wink.api.TOKEN_REVOKED");
                                    LocalBroadcastManager.getInstance(ApiEnvironment.getContext()).sendBroadcast(intent);
                                }
                                if (responseHandler != null) {
                                    responseHandler.onFailure(error, msg);
                                }
                                break;
                            default:
                                if (responseHandler != null) {
                                    responseHandler.onFailure(error, msg);
                                }
                                break;
                        }
                    } else if (responseHandler != null) {
                        responseHandler.onFailure(error, msg);
                    }
                }
            };

            JsonObject params = AppCredentials.toJsonObject();
            params.addProperty("refresh_token", oAuth.refresh_token);
            params.addProperty("grant_type", "refresh_token");
            postParams(context, "/oauth2/token", params, handler);
        }
    }

    /**
     * Perform a GET request
     *
     * @param context
     * @param uri
     * @param responseHandler
     */
    public static void get(final Context context, final String uri, final BaseResponseHandler responseHandler) {
        getWithHeaders(context, uri, (Header[]) null, responseHandler);
    }

    /**
     * Perform a GET request
     *
     * @param context
     * @param uri
     * @param headers
     * @param responseHandler
     **/
    public static void getWithHeaders(final Context context, final String uri, final Header[] headers, BaseResponseHandler responseHandler) {
        final android.net.Uri aUri = android.net.Uri.parse(uri);
        String path = uri;
        if (aUri.getScheme() == null) {
            path = getBaseUrl(context) + uri;
        }
        try {
            if (responseHandler == null) {
                responseHandler = new BaseResponseHandler();
            }
            getClient(context, responseHandler).get(context, path, headers, null, responseHandler);
        } catch (ConcurrentModificationException e) {
        }
    }

    /**
     * Perform a GET request with the auth headers that would be required to perform it on the network
     *
     * @param context
     * @param uri
     * @param responseHandler
     */
    public static void getWithDefaults(final Context context, final String uri, final BaseResponseHandler responseHandler) {
        getWithExtraHeaders(context, uri, responseHandler, null);
    }

    /**
     * Checks for refresh as well
     *
     * @param context
     * @param uri
     * @param responseHandler
     * @param extraHeaders
     */
    public static void getWithExtraHeaders(final Context context, final String uri, final BaseResponseHandler responseHandler, final Header[] extraHeaders) {
        if (refreshInProgress) {
            notifyTokenRefreshing(responseHandler);
        } else {
            final Header[] headers = buildHeaders(extraHeaders);

            WinkRequests.getWithHeaders(context, uri, headers, responseHandler);
        }
    }

    /**
     * Perform a request with the provided full list of headers
     *
     * @param context
     * @param uri
     * @param headers
     * @param params
     * @param responseHandler
     */
    private static void requestWithParams(final Context context, final String uri, final Header[] headers, final JsonObject params, final BaseResponseHandler responseHandler) {
        executeRequest(context, uri, headers, params, GsonProvider.getExclusionGson(), null, getClient(ApiEnvironment.getContext(), responseHandler), responseHandler);
    }

    /**
     * Construct appropriate url and data from given parameters to perform finished request.
     *
     * @param context
     * @param uri Url required by request
     * @param headers Headers to send with the request
     * @param params JsonObject of json data, may be null
     * @param gson object used to generate json
     * @param nonce A nonce to add to the requests parameters. Only done if params is not null.
     * @param client httpClient to use
     * @param responseHandler ResponseHandler to use with request
     */
    private static void executeRequest(final Context context, final String uri, final Header[] headers, final JsonObject params, final Gson gson, final String nonce, AsyncHttpClient client, final BaseResponseHandler responseHandler) {
        String path = uri;

        final Uri aUri = android.net.Uri.parse(uri);
        if (aUri.getScheme() == null) {
            path = getBaseUrl(context) + uri;
        }

        String json = "";
        if (params != null) {
            String tmpNonce = nonce;
            if (tmpNonce == null) {
                tmpNonce = UniqueIdGenerator.getInstance().nextId();
            }
            params.addProperty("nonce", tmpNonce);
            json = gson.toJson(params);
        }
        try {
            final StringEntity ent = new StringEntity(json, "UTF-8");
            final String contentType = "application/json";
            ent.setContentType(contentType);

            BaseResponseHandler cb = responseHandler;
            if (responseHandler == null) {
                cb = new BaseResponseHandler();
            }
            cb.setRequestURI(URI.create(path));
            if (client == null) {
                client = getClient(context, cb);
            }
            client.post(context, path, headers, ent, contentType, cb);
        } catch (ConcurrentModificationException e) {
            Logger.log("Modification exception: " + e.getMessage());
        }
    }

    public static void postParams(final Context context, final String uri, final JsonObject params, final BaseResponseHandler responseHandler) {
        requestWithParams(context, uri, null, params, responseHandler);
    }

    public static void postElement(final Context context, final String uri, final ApiElement element, final BaseResponseHandler responseHandler) {
        final Header[] eHeaders = null;
        final Gson gson = GsonProvider.getPlainGson();
        final JsonObject params = element != null ? (JsonObject) gson.toJsonTree(element) : null;
        if (refreshInProgress) {
            notifyTokenRefreshing(responseHandler);
        } else {
            final Header[] headers = buildHeaders(eHeaders);
            executeRequest(context, uri, headers, params, gson, null, getClient(context, responseHandler), responseHandler);
        }
    }

    /**
     * @param context
     * @param uri
     * @param element
     * @param responseHandler
     */
    public static void postElementDefault(final Context context, final String uri, final ApiElement element, final BaseResponseHandler responseHandler) {
        sendElement(context, uri, element, null, responseHandler, null);
    }

    /**
     * @param context
     * @param uri
     * @param element
     * @param uuid
     */
    public static void postElementNoCallback(final Context context, final String uri, final ApiElement element, final String uuid) {
        sendElementWithNonce(context, uri, element, uuid, null, null);
    }

    /**
     * @param context
     * @param uri
     * @param element
     * @param responseHandler
     */
    public static void postElementNewNonce(final Context context, final String uri, final ApiElement element, final BaseResponseHandler responseHandler) {
        sendElementWithNonce(context, uri, element, UniqueIdGenerator.getInstance().nextId(), responseHandler, null);
    }

    /**
     * @param context
     * @param uri
     * @param element
     * @param nonce
     * @param responseHandler
     */
    public static void postElementWithNonce(final Context context, final String uri, final ApiElement element, final String nonce, final BaseResponseHandler responseHandler) {
        sendElement(context, uri, element, nonce, responseHandler, null);
    }

    /**
     * @param context
     * @param uri
     * @param element
     * @param responseHandler
     * @param eHeaders
     */
    public static void postElementWithHeaders(final Context context, final String uri, final ApiElement element, final BaseResponseHandler responseHandler, final Header[] eHeaders) {
        sendElement(context, uri, element, null, responseHandler, eHeaders);
    }

    /**
     * @param context
     * @param uri
     * @param element
     * @param responseHandler
     * @param eHeaders
     * @param nonce
     */
    public static void postElementNonceAndHeaders(final Context context, final String uri, final ApiElement element, final BaseResponseHandler responseHandler, final Header[] eHeaders, final String nonce) {
        sendElementWithNonce(context, uri, element, nonce, responseHandler, eHeaders);
    }

    /**
     * @param context
     * @param uri
     * @param element
     * @param nonce
     * @param responseHandler
     * @param eHeaders
     */
    private static void sendElement(final Context context, final String uri, final ApiElement element, final String nonce, final BaseResponseHandler responseHandler, final Header[] eHeaders) {
        if (refreshInProgress) {
            notifyTokenRefreshing(responseHandler);
        } else {
            final Header[] headers = buildHeaders(eHeaders);
            final Gson gson = GsonProvider.getExclusionGson();
            executeRequest(context, uri, headers, element != null ? (JsonObject) gson.toJsonTree(element) : null, gson, nonce, getClient(ApiEnvironment.getContext(), responseHandler), responseHandler);
        }
    }

    /**
     * @param ctx
     * @param url
     * @param params
     * @param response
     */
    public static void postWithAuthHeaders(Context ctx, String url, JsonObject params, BaseResponseHandler response) {
        if (refreshInProgress) {
            notifyTokenRefreshing(response);
        } else {
            requestWithParams(ctx, url, getAuthHeaders(), params, response);
        }
    }

    /**
     * @param response
     */
    private static void notifyTokenRefreshing(BaseResponseHandler response) {
        if (response != null) {
            response.onStart();
            response.onFailure(new HttpException(), "token refreshing");
            response.onFinish();
        }
    }

    public static void deleteWithAuth(Context ctx, String url, BaseResponseHandler response) {
        if (refreshInProgress) {
            notifyTokenRefreshing(response);
        } else {
            // Add the auth headers, if we have a token
            final List<Header> headers = new ArrayList<>();
            final Header[] authHeaders = getAuthHeaders();
            if (authHeaders != null) {
                headers.addAll(Arrays.asList(authHeaders));
            }

            headers.add(createDateHeader());
            final Header[] finalHeaders = headers.toArray(new Header[headers.size()]);
            final String path = getBaseUrl(ctx) + url;

            try {
                if (response == null) {
                    response = new BaseResponseHandler();
                }
                getClient(ctx, response).delete(ctx, path, finalHeaders, response);
            } catch (ConcurrentModificationException e) {
            }
        }
    }

    /**
     * @param context
     * @param uri
     * @param element
     * @param nonce
     * @param responseHandler
     * @param eHeaders
     */
    private static void sendElementWithNonce(final Context context, final String uri, final ApiElement element, final String nonce, final BaseResponseHandler responseHandler, final Header[] eHeaders) {
        if (refreshInProgress) {
            notifyTokenRefreshing(responseHandler);
        } else {
            final Header[] headers = buildHeaders(eHeaders);
            executeElementRequest(null, context, uri, headers, element, nonce, responseHandler);
        }
    }

    /**
     * @param client
     * @param context
     * @param uri Url required by request
     * @param headers Headers to send with the request
     * @param element provides json data
     * @param nonce A nonce to add to the requests parameters. Only done if element is not null.
     * @param responseHandler ResponseHandler to use with request
     */
    public static void executeElementRequest(final AsyncHttpClient client, final Context context, final String uri, final Header[] headers, final ApiElement element, final String nonce, final BaseResponseHandler responseHandler) {
        if (context != null) {
            String path = uri;
            final android.net.Uri aUri = android.net.Uri.parse(uri);
            if (aUri.getScheme() == null) {
                path = getBaseUrl(context) + uri;
            }

            String json = "";
            if (element != null) {
                String tmpNonce = nonce;
                if (tmpNonce == null) {
                    tmpNonce = UniqueIdGenerator.getInstance().nextId();
                }
                final Gson gson = GsonProvider.getExclusionGson();
                final JsonObject params = (JsonObject) gson.toJsonTree(element);
                params.addProperty("nonce", tmpNonce);
                json = gson.toJson(params);
            }
            final StringEntity ent = new StringEntity(json, "UTF-8");
            final String contentType = "application/json";
            ent.setContentType(contentType);
            try {
                BaseResponseHandler cb = responseHandler;
                if (responseHandler == null) {
                    cb = new BaseResponseHandler();
                }
                AsyncHttpClient realClient = client;
                if (realClient == null) {
                    realClient = getClient(context, cb);
                }
                realClient.put(context, path, headers, ent, contentType, cb);
            } catch (ConcurrentModificationException e) {
            }
        }
    }

    public static String getStagingBaseUrl() {
        return "https://staging.api.example";
    }

    public static String getProductionBaseUrl() {
        return "https://api.example";
    }

    public static String getStagingHerokuUrl() {
        return "https://staging-app.example";
    }

    public static String getWinkApiUrl() {
        return "https://legacy-api.example";
    }

    public static String getWinkAppUrl() {
        return "https://app.example";
    }

    public static String getIntegrationUrl() {
        return "https://integration.api.example";
    }

    /**
     * Get the base url for the current environment
     *
     * @return the base url
     */
    public static String getBaseUrl(Context ctx) {
        String baseUrl;
        if (ctx == null) {
            baseUrl = getProductionBaseUrl();
        } else {
            String env = getEnvironment(ctx);
            if (env.equals(ENVIRONMENT.ENV_INTEGRATION)) {
                baseUrl = getIntegrationUrl();
            } else if (env.equals(ENVIRONMENT.ENV_STAGING)) {
                baseUrl = getStagingBaseUrl();
            } else {
                //ENV_PRODUCTION BY DEFAULT
                baseUrl = getProductionBaseUrl();
            }
        }
        return baseUrl;
    }

    public static String getEnvironment(Context ctx) {
        String env = ENVIRONMENT.ENV_PRODUCTION;
        if (ApiEnvironment.isIntegrationBuild()) {
            SharedPreferences shared = ctx.getSharedPreferences("server_pref_file", Context.MODE_PRIVATE);
            env = shared.getString(ENVIRONMENT.KEY, ENVIRONMENT.ENV_PRODUCTION);
        } else if (ApiEnvironment.isStagingBuild()) {
            env = ENVIRONMENT.ENV_STAGING;
        }

        return env;
    }

    /**
     * @param response
     * @return A new or already existing client
     */
    private static AsyncHttpClient getClient(final Context context, BaseResponseHandler response) {
        if (response != null && response.getUseSynchronousMode()) {
            return getSyncClient(context);
        } else {
            return getAsyncClient(context);
        }
    }

    /**
     * @return A new or already existing client
     */
    public synchronized static AsyncHttpClient getAsyncClient(final Context context) {
        if (asyncClient == null) {
            asyncClient = new AsyncApiClient();
            WinkRequests.configureClient(context, asyncClient);
        }

        final String host = System.getProperty("http.proxyHost");
        final String port = System.getProperty("http.proxyPort");
        if (host != null && !host.isEmpty() && port != null) {
            asyncClient.setProxy(host, Integer.parseInt(port));
        }

        return asyncClient;
    }

    /**
     * @return sync client to reuse
     */
    private static synchronized SyncHttpClient getSyncClient(final Context context) {
        if (syncClient == null) {
            syncClient = new SyncHttpClient();
            WinkRequests.configureClient(context, syncClient);
        }

        final String host = System.getProperty("http.proxyHost");
        final String port = System.getProperty("http.proxyPort");
        if (host != null && !host.isEmpty() && port != null) {
            syncClient.setProxy(host, Integer.parseInt(port));
        }

        return syncClient;
    }

    /**
     * Reset the clients, to create new ones with new settings
     */
    public synchronized static void resetClients() {
        Logger.log("resetting clients");
        syncClient = null;
        asyncClient = null;
    }

    /**
     * @param client Async client used by requests, but could also be applied to sync
     */
    public static void configureClient(final Context context, final AsyncHttpClient client) {
        client.addHeader("Accept", "application/json");
        client.addHeader("User-Agent", getUserAgent(context));

        client.addHeader("X-DEVICE-IDENTIFIER", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        client.setLoggingEnabled(false);
        if (!ENVIRONMENT.ENV_INTEGRATION.equals(getEnvironment(context))) {
            try {
                client.setSSLSocketFactory(new TlsSocketFactory());
            } catch (Exception e) {
                throw new IllegalStateException("could not initialize ssl certs");
            }
        }
    }

    public static String getUserAgent(final Context context) {
        final LinkedHashMap<String, String> userAgentInfo = new LinkedHashMap<>();

        String manufacturer = android.os.Build.MANUFACTURER + "-" + Build.MODEL;
        manufacturer = manufacturer.replace(" ", "_");
        userAgentInfo.put("Manufacturer", manufacturer);
        userAgentInfo.put("Android", Build.VERSION.RELEASE);

        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            // ignore
        }

        final String type = ApiEnvironment.isStagingBuild() ? "staging" : "production";
        final String debug = "debug";
        userAgentInfo.put("HubAndroid", String.format("%s-%s-%s", version, type, debug));

        final StringBuilder builder = new StringBuilder();
        for (final String key : userAgentInfo.keySet()) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(key + "/" + userAgentInfo.get(key));
        }

        return builder.toString();
    }

    public static class ENVIRONMENT {
        public static final String ENV_STAGING = "staging";
        public static final String ENV_PRODUCTION = "production";
        public static final String ENV_INTEGRATION = "integration";
        public static final String KEY = "environment";
    }
}
