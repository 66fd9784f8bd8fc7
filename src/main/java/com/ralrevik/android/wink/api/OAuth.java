/*
 * Holds the tokens from an OAuth response and builds the Authorization header from the token type
 * and access token. OAuthResponseHandler parses a JSON response into an OAuth and hands it to an
 * overridable callback.
 */
package com.ralrevik.android.wink.api;

import android.os.Looper;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

public class OAuth extends ApiElement {

    public String access_token;

    public String refresh_token;

    private String token_type;

    private String access_token_secret;

    private String password;

    private Header[] mAuthHeaders;

    public static class OAuthResponseHandler extends JsonResponseHandler {
        public OAuthResponseHandler() {
            // Callbacks are delivered on the main thread's looper.
            super(Looper.getMainLooper());
        }

        /**
         * Subclasses override this to receive the parsed object, and by default it does nothing.
         */
        public void onSuccess(OAuth oauth) {
        }

        @Override
        public void onSuccess(com.google.gson.JsonObject response) {
            OAuth oa = GsonProvider.getDefaultGson().fromJson(response, OAuth.class);
            onSuccess(oa);
        }
    }

    public final Header[] getAuthHeaders() {
        if (this.mAuthHeaders == null) {
            // The array is built on the first call and the same array is returned afterwards. It
            // holds a null entry when token_type is null.
            this.mAuthHeaders = new Header[] { getAuthHeader() };
        }
        return this.mAuthHeaders;
    }

    public final Header getAuthHeader() {
        if (this.token_type != null) {
            String capitalizedAuth = new StringBuilder().append(this.token_type.substring(0, 1).toUpperCase()).append(this.token_type.substring(1)).toString();
            return new BasicHeader("Authorization", getAuthorizationValue());
        }

        return null;
    }

    public final String getAuthorizationValue() {
        if (this.token_type != null) {
            // The token type's first letter is upper-cased, so "bearer" with token "abc" gives
            // "Bearer abc". An empty token_type makes substring throw
            // StringIndexOutOfBoundsException.
            String capitalizedAuth = new StringBuilder().append(this.token_type.substring(0, 1).toUpperCase()).append(this.token_type.substring(1)).toString();
            return capitalizedAuth + " " + this.access_token;
        }
        return null;
    }
}
