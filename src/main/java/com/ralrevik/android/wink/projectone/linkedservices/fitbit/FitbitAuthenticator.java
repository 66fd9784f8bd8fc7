/*
 * Handles OAuth 2 tokens for Fitbit on top of LinkedServiceAuthenticator. It builds the browser
 * authorization URL, exchanges the returned code for tokens, and refreshes them later. The client
 * id and secret are chosen per build with ApiEnvironment.isStagingBuild. Both token calls send a
 * form-encoded POST to the same token endpoint with HTTP Basic client credentials, block while
 * they read the reply, and return the parsed JSON, or null on any failure.
 * FitbitAuthenticatorActivity is returned as the associated activity class.
 */
package com.ralrevik.android.wink.projectone.linkedservices.fitbit;

import android.content.Context;
import android.util.Base64;

import app.logging.Logger;

import com.ralrevik.android.wink.api.ApiEnvironment;
import com.ralrevik.android.wink.projectone.linkedservices.LinkedServiceAuthenticator;
import com.ralrevik.android.wink.projectone.linkedservices.LinkedServiceAuthenticatorActivity;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FitbitAuthenticator extends LinkedServiceAuthenticator {
    /**
     * Chosen per build through getClientId and getClientSecret. getClientSecret is private and is
     * used only to build the two token requests below.
     */
    private static final String PRODUCTION_CLIENT_ID = "YOUR_PRODUCTION_CLIENT_ID";
    private static final String STAGING_CLIENT_ID = "YOUR_STAGING_CLIENT_ID";

    private static final String PRODUCTION_CLIENT_SECRET = "YOUR_PRODUCTION_CLIENT_SECRET";
    private static final String STAGING_CLIENT_SECRET = "YOUR_STAGING_CLIENT_SECRET";

    /**
     * Both environments hold the same value, and getRedirectUrl returns the production one. That
     * value is used both in the authorization URL and as redirect_uri in exchangeCredentials, so
     * the two always agree.
     */
    private static final String PRODUCTION_REDIRECT_URL = "https://127.0.0.1/integrations/fitbit";
    private static final String STAGING_REDIRECT_URL = "https://127.0.0.1/integrations/fitbit";

    public static String getRedirectUrl() {
        return PRODUCTION_REDIRECT_URL;
    }

    public static String getClientId() {
        return (ApiEnvironment.isStagingBuild() ? STAGING_CLIENT_ID : PRODUCTION_CLIENT_ID);
    }

    private static String getClientSecret() {
        return (ApiEnvironment.isStagingBuild() ? STAGING_CLIENT_SECRET : PRODUCTION_CLIENT_SECRET);
    }

    /**
     * Scopes are separated by +, the query-string form of a space. The result has the form
     * client_id=<id>&response_type=code&scope=...&redirect_uri=<redirect> after the fixed path.
     */
    public static String getAuthorizationUrl() {
        return "https://www.fitbit.com/oauth2/authorize?client_id=" +
                getClientId() +
                "&response_type=code&scope=activity+sleep+profile+social&redirect_uri=" +
                getRedirectUrl();
    }

    /**
     * Captures the code value up to the next & or #. For example, a URL ending in ?code=abc123#_=_
     * gives abc123 in group 1. The leading .* is greedy, so when code= appears more than once the
     * last occurrence is captured.
     */
    public static final Pattern AUTHORIZATION_CODE_PATTERN = Pattern.compile("^.*code=([^&#]+).*$");

    @Override
    protected final Class getAssociatedAuthenticatorActivityClass() {
        return FitbitAuthenticatorActivity.class;
    }

    public FitbitAuthenticator(Context context) {
        super(context);
    }

    @Override
    protected final JSONObject refreshCredentials(String oldRefreshToken) {
        Logger.debug("refreshing fitbit access token");
        URL refreshTokenUrl = null;
        try {
            refreshTokenUrl = new URL("https://api.fitbit.com/oauth2/token");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) refreshTokenUrl.openConnection();
        } catch (IOException e) {
            Logger.warn(e, "unable to refresh token");
            return null;
        }

        // Each name and value is URL-encoded as UTF-8 and the pairs are joined with &, giving
        // client_id=...&client_secret=...&grant_type=refresh_token&refresh_token=....
        // oldRefreshToken must be non-null, because URLEncoder.encode rejects null.
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("client_id", getClientId()));
        params.add(new BasicNameValuePair("client_secret", getClientSecret()));
        params.add(new BasicNameValuePair("grant_type", "refresh_token"));
        params.add(new BasicNameValuePair("refresh_token", oldRefreshToken));
        JSONObject jsonResponse = null;

        StringBuilder paramsAsString = new StringBuilder();

        for (NameValuePair param : params) {
            if (paramsAsString.length() > 0) {
                paramsAsString.append("&");
            }
            try {
                paramsAsString.append(URLEncoder.encode(param.getName(), "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Logger.warn(e, "unable to refresh token");
                return null;
            }
        }

        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body length does not need
            // to be known in advance.
            connection.setChunkedStreamingMode(0);
            String authField = getClientId() + ":" + getClientSecret();

            // The credentials are id:secret, Base64-encoded with NO_WRAP so the header carries no
            // trailing newline.
            connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(authField.getBytes(), Base64.NO_WRAP)));
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.connect();

            Logger.debug(refreshTokenUrl.toString());

            //write
            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            out.write(paramsAsString.toString().getBytes());
            out.flush();

            // Reading the response message sends the request and waits for the reply.
            Logger.debug(connection.getResponseMessage());

            // getInputStream throws an IOException for error statuses such as 400 or 401, so those
            // replies end in the catch below and return null.
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder total = new StringBuilder();
            String line;
            // Lines are joined without separators, which does not affect JSON parsing.
            while ((line = r.readLine()) != null) {
                total.append(line);
            }

            jsonResponse = new JSONObject(total.toString());
        } catch (IOException e) {
            Logger.warn(e, "unable to refresh token");
        } catch (JSONException e) {
            Logger.warn(e, "unable to refresh token");
        } finally {
            // The connection is released on every path after it was opened. jsonResponse stays
            // null unless parsing succeeded.
            connection.disconnect();
        }
        return jsonResponse;
    }

    @Override
    public JSONObject exchangeCredentials(String secretCode, LinkedServiceAuthenticatorActivity loginActivity) {
        Logger.debug("exchanging fitbit authorization code");
        URL authorizationCodeUrl = null;
        try {
            authorizationCodeUrl = new URL("https://api.fitbit.com/oauth2/token");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) authorizationCodeUrl.openConnection();
        } catch (IOException e) {
            Logger.warn(e, "unable to exchange authorization code");
            return null;
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("client_id", getClientId()));
        params.add(new BasicNameValuePair("client_secret", getClientSecret()));
        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
        params.add(new BasicNameValuePair("code", secretCode));
        params.add(new BasicNameValuePair("redirect_uri", getRedirectUrl()));

        JSONObject jsonResponse = null;

        StringBuilder paramsAsString = new StringBuilder();

        for (NameValuePair param : params) {
            if (paramsAsString.length() > 0) {
                paramsAsString.append("&");
            }
            try {
                paramsAsString.append(URLEncoder.encode(param.getName(), "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Logger.warn(e, "unable to exchange authorization code");
                return null;
            }
        }

        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(0);
            String authField = getClientId() + ":" + getClientSecret();

            connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(authField.getBytes(), Base64.NO_WRAP)));
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.connect();

            Logger.debug(authorizationCodeUrl.toString());

            //write
            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            out.write(paramsAsString.toString().getBytes());
            out.flush();

            Logger.debug(connection.getResponseMessage());

            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }

            // A body that is not a JSON object throws here and is logged. On an error status this
            // line is never reached, so the method returns null in both cases.
            jsonResponse = new JSONObject(total.toString());
        } catch (IOException e) {
            Logger.warn(e, "unable to exchange authorization code");
        } catch (JSONException e) {
            Logger.warn(e, "unable to exchange authorization code");
        } finally {
            connection.disconnect();
        }
        return jsonResponse;
    }
}
