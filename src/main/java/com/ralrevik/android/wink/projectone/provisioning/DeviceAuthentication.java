/*
 * Builds OAuth token requests and posts them to the API base URL from HubAgentService plus the
 * /token path. Both methods start from the app credentials as a JSON object, add the grant fields
 * and post through ApiClient. The caller's handler receives the response.
 */
package com.ralrevik.android.wink.projectone.provisioning;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ralrevik.android.wink.api.ApiClient;
import com.ralrevik.android.wink.api.AppCredentials;
import com.ralrevik.android.wink.api.JsonResponseHandler;
import com.ralrevik.android.wink.api.OAuth;
import com.ralrevik.android.wink.hubagent.HubAgentService;

public class DeviceAuthentication {

    private final static String TOKEN_ENDING = "/token";

    /**
     * Exchanges an authorization code for an OAuth token.
     *
     * @param context The application context
     * @param token   The authorization code
     * @param handler Receives the token response
     */
    public static void getToken(Context context,
                                String token,
                                JsonResponseHandler handler) {

        JsonObject params = AppCredentials.toJsonObject();
        params.addProperty("grant_type", "authorization_code");
        params.addProperty("code", token);

        String tokenUrl = HubAgentService.getApiUrl(context) + TOKEN_ENDING;
        ApiClient.postJson(context,
                tokenUrl,
                params,
                handler);
    }

    /**
     * Sends the refresh_token grant using the refresh_token stored in the given OAuth object,
     * which must be non-null.
     */
    public static void refreshToken(Context context,
                                    OAuth oAuth,
                                    OAuth.OAuthResponseHandler handler) {
        JsonObject params = AppCredentials.toJsonObject();
        params.addProperty("grant_type", "refresh_token");
        params.addProperty("refresh_token", oAuth.refresh_token);

        String tokenUrl = HubAgentService.getApiUrl(context) + TOKEN_ENDING;
        ApiClient.postJson(context,
                tokenUrl,
                params,
                handler);
    }
}
