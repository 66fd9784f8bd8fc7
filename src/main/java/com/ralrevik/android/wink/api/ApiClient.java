/*
 * Sends GET requests and JSON POST requests through two HTTP clients that are built lazily and
 * shared statically. A URL with no scheme counts as an API path: it is prefixed with a base URL
 * chosen from the build flavor (and, on integration builds, a stored environment preference) and
 * goes through the client set up with the TLS socket factory and any system proxy. A URL with a
 * scheme is sent unchanged through the other client. Both clients carry Accept, User-Agent and
 * device-identifier headers that are built once, from the Context passed on the first call that
 * creates each client.
 */
package com.ralrevik.android.wink.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ApiClient {
    private static String cachedBaseUrl;
    /**
     * Both clients are created on first use and then reused, so the headers built from the first
     * Context stay on every later request.
     */
    private static com.loopj.android.http.AsyncHttpClient syncClient;
    private static com.loopj.android.http.AsyncHttpClient asyncClient;

    private static final SimpleDateFormat gmtDateFormat = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    private static boolean loggingEnabled = false;

    /**
     * Returns false for a null context, for no active network, for extra info equal to the literal
     * "0x", or for a network that is not connected.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        if (ctx == null) return false;
        ConnectivityManager connManager = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        return (netInfo != null && !"0x".equals(netInfo.getExtraInfo())) && (netInfo.isConnected());
    }

    public static void get(Context context, String url, Header[] headers, BaseResponseHandler callback) {
        boolean useSyncClient = (Uri.parse(url).getScheme() == null);

        if (useSyncClient) {
            url = getBaseUrl(context) + url;
        }

        try {
            // A null callback is replaced by a plain BaseResponseHandler, so the client always
            // receives a handler.
            if (callback == null) callback = new BaseResponseHandler();
            if (useSyncClient) {
                getSyncClient(context).get(context, url, headers, null, callback);
            } else {
                getAsyncClient(context).get(context, url, headers, null, callback);
            }
        } catch (ConcurrentModificationException ignored) {
            // concurrent modification inside the http client is ignored
        }
    }

    /**
     * Posts params as a JSON body. When params is null, an empty body is still sent with the
     * application/json content type.
     */
    public static void postJson(Context context, String url, JsonObject params, BaseResponseHandler callback) {
        final Gson gson = GsonProvider.getExclusionGson();

        boolean useSyncClient = (Uri.parse(url).getScheme() == null);

        if (useSyncClient) {
            url = getBaseUrl(context) + url;
        }

        String entity = "";
        if (params != null) {
            // addProperty writes into the caller's own JsonObject, so posting the same object
            // twice replaces the earlier nonce with a fresh one.
            params.addProperty("nonce", UniqueIdGenerator.getInstance().nextId());
            entity = gson.toJson(params);
        }

        try {
            StringEntity requestEntity = new StringEntity(entity, "UTF-8");
            requestEntity.setContentType("application/json");
            if (callback == null) callback = new BaseResponseHandler();
            if (useSyncClient) {
                // No per-request headers are passed, so only the client-wide headers from
                // configureClient are sent.
                getSyncClient(context).post(context, url, null, requestEntity, "application/json", callback);
            } else {
                getAsyncClient(context).post(context, url, null, requestEntity, "application/json", callback);
            }
        } catch (ConcurrentModificationException ignored) {
            // concurrent modification inside the http client is ignored
        }
    }

    /**
     * A null context yields the production URL. Otherwise integration builds use the stored
     * "environment" preference (default "production"), staging builds use "staging", and all other
     * builds use "production". A stored value other than "integration" or "staging", such as "qa",
     * maps to the production URL.
     */
    private static String getBaseUrl(Context context) {
        if (context == null) return "https://api.example";
        if (cachedBaseUrl == null) {
            // getIdentifier returns 0 when the is_staging_build bool resource is absent, and
            // getBoolean then throws Resources.NotFoundException.
            int identifier = ApiEnvironment.getContext().getResources().getIdentifier("is_staging_build", "bool", ApiEnvironment.getContext().getPackageName());
            cachedBaseUrl = context.getResources().getBoolean(identifier)
                    ? "https://staging-api.example" : "https://api.example";
        }
        String environment = "production";
        if (ApiEnvironment.isIntegrationBuild()) {
            environment = context.getSharedPreferences("server_pref_file", Context.MODE_PRIVATE)
                    .getString("environment", "production");
        } else if (ApiEnvironment.isStagingBuild()) {
            environment = "staging";
        }

        String baseUrl;
        if (environment.equals("integration")) {
            baseUrl = "https://api-integration.example";
        } else if (environment.equals("staging")) {
            baseUrl = "https://staging-api.example";
        } else {
            baseUrl = "https://api.example";
        }

        return baseUrl;
    }

    /**
     * Built once with the TLS socket factory. The proxy is applied only when both the
     * http.proxyHost and http.proxyPort system properties are set, and the port must parse as an
     * int.
     */
    private static com.loopj.android.http.AsyncHttpClient getSyncClient(Context ctxt) {
        if (syncClient == null) {
            syncClient = new SynchronousHttpClient();
            configureClient(ctxt, syncClient, true);

            String proxyHost = System.getProperty("http.proxyHost");
            String proxyPort = System.getProperty("http.proxyPort");

            if (proxyHost != null && proxyPort != null) {
                syncClient.setProxy(proxyHost, Integer.parseInt(proxyPort));
            }
        }
        return syncClient;
    }

    /**
     * Configured without the TLS socket factory and without a proxy, unlike getSyncClient.
     */
    private static com.loopj.android.http.AsyncHttpClient getAsyncClient(Context ctxt) {
        if (asyncClient == null) {
            asyncClient = new SynchronousHttpClient();
            configureClient(ctxt, asyncClient, false);
        }
        return asyncClient;
    }

    /**
     * Headers added here go on every request the client sends. Any failure while creating
     * TlsSocketFactory is rethrown as IllegalStateException, which ends the calling get or
     * postJson.
     */
    private static void configureClient(Context ctxt, com.loopj.android.http.AsyncHttpClient client, boolean requireCert) {
        client.addHeader("Accept", "application/json");
        client.addHeader("User-Agent", buildUserAgent(ctxt));
        client.addHeader("X-DEVICE-IDENTIFIER", Settings.Secure.getString(ctxt.getContentResolver(), Settings.Secure.ANDROID_ID));
        client.setLoggingEnabled(loggingEnabled);

        if (requireCert) {
            try {
                client.setSSLSocketFactory(new TlsSocketFactory());
            } catch (Exception ex) {
                throw new IllegalStateException("could not initialize ssl certs");
            }
        }
    }

    /**
     * The LinkedHashMap keeps insertion order. Manufacturer "Acme", model "Phone X", release "9",
     * app version "2.1" on a non-staging build give "Manufacturer/Acme-Phone_X Android/9
     * WinkAndroid/2.1-production-debug".
     */
    private static String buildUserAgent(Context ctxt) {
        Map<String, String> userAgentMap = new LinkedHashMap<String, String>();
        String manufacturer = Build.MANUFACTURER + "-" + Build.MODEL;
        String sanitizedModel = manufacturer.replace(" ", "_");
        userAgentMap.put("Manufacturer", sanitizedModel);
        userAgentMap.put("Android", Build.VERSION.RELEASE);

        String name = null;
        try {
            // If the package is not found, name stays null and String.format writes "null" into
            // the WinkAndroid part.
            name = ctxt.getPackageManager().getPackageInfo(
                    ctxt.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        String deployment = ApiEnvironment.isStagingBuild() ? "staging" : "production";
        String buildType = "debug";
        String winkAndroid = String.format("%s-%s-%s", name, deployment, buildType);
        userAgentMap.put("WinkAndroid", winkAndroid);

        StringBuilder userAgentBuilder = new StringBuilder();
        Set<String> keys = userAgentMap.keySet();
        for (String key : keys) {
            // Adds a space before every key/value pair except the first.
            if (userAgentBuilder.length() > 0) {
                userAgentBuilder.append(" ");
            }
            userAgentBuilder.append(key + "/" + userAgentMap.get(key));
        }

        return userAgentBuilder.toString();
    }
}
