/*
 * Implements the Android account authenticator for linked third-party OAuth2 services, and
 * subclasses supply the token exchange, the token refresh and the login activity class. addAccount
 * answers with an intent that starts that activity. getAuthToken returns the cached token, or else
 * refreshes it with the refresh token stored as the account password, saves the new tokens and
 * uploads them to the API. exchangeCredentialsAsync swaps an authorization code for tokens,
 * registers the linked service with the API and ends in the activity's finishLogin. Uploads and
 * exchanges go through one worker HandlerThread, made in the constructor, so posted tasks run one
 * at a time in the order they are posted.
 */
package com.ralrevik.android.wink.projectone.linkedservices;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.ralrevik.android.wink.api.WinkRequests;
import com.ralrevik.android.wink.api.OAuth;
import com.ralrevik.android.wink.api.linkedservice.LinkedService;
import com.norrefen.common.Analytics;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LinkedServiceAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Background thread shared by every instance method that posts work; mWorkerHandler is the
     * only way work reaches it.
     */
    private HandlerThread mWorker;
    private Handler mWorkerHandler;
    protected final Context mContext;

    public LinkedServiceAuthenticator(Context context) {
        super(context);
        this.mContext = context;
        // The thread must be started before getLooper is called, because a HandlerThread that has
        // not started has no looper to hand to the Handler.
        mWorker = new HandlerThread("AuthenticatorWorker");
        mWorker.start();
        mWorkerHandler = new Handler(mWorker.getLooper());
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String s) {
        // Editing account properties is not supported, so this always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
            throws NetworkErrorException {
        timber.log.Timber.d("addAccount");
        // The result is an intent rather than an account: AccountManager starts the subclass
        // activity with it, and the embedded response lets that activity report the new account
        // back. The requested token type travels under KEY_AUTHTOKEN.
        final Intent intent = new Intent(mContext, getAssociatedAuthenticatorActivityClass());
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle bundle) throws NetworkErrorException {
        timber.log.Timber.d("confirmCredentials");
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, final Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        Bundle result;
        timber.log.Timber.d("getAuthToken");
        // Return the cached token, or refresh it with the refresh token stored
        // as the account password.
        if (!authTokenType.equals("authtoken")) {
            // Unrecognized auth token type
            timber.log.Timber.d("wrong auth token type");
            // Only the token type "authtoken" is served; any other type gets a bundle with just an
            // error message and no token or account fields.
            result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
        } else {
            AccountManager am = AccountManager.get(mContext);

            // Reads the token kept by AccountManager without any network call, so a token set
            // earlier by setAuthToken here or in finishLogin is returned directly.
            String authToken = am.peekAuthToken(account, authTokenType);

            // No cached token, so try to refresh it
            if (TextUtils.isEmpty(authToken)) {
                timber.log.Timber.d("no cached auth token");
                // The refresh token is kept as the account password, which is where finishLogin
                // and the code below write it.
                String refreshToken = am.getPassword(account);
                timber.log.Timber.d("refreshToken present: " + !TextUtils.isEmpty(refreshToken));
                if (!TextUtils.isEmpty(refreshToken)) {
                    // refreshCredentials runs synchronously on the calling thread, so the
                    // subclass's network request blocks this call; only the later API upload is
                    // moved to the worker.
                    JSONObject newCredentials = refreshCredentials(refreshToken);
                    timber.log.Timber.d("newCredentials received: " + (newCredentials != null));
                    if (newCredentials != null) {
                        try {
                            // getString throws JSONException when "access_token" is missing, so
                            // the catch below logs it and the method returns the empty peeked
                            // token unchanged.
                            String newAccessToken = newCredentials.getString("access_token");
                            // A provider may leave out a new refresh token. With a response of
                            // {"access_token":"A"}, the cached token becomes "A" and the old
                            // refresh token is written back as the password.
                            String newRefreshToken = newCredentials.optString("refresh_token", null);
                            Bundle bundle = new Bundle();
                            String newToken;
                            if (newAccessToken != null) {
                                newToken = newAccessToken;
                                bundle.putString(AccountManager.KEY_AUTHTOKEN, newAccessToken);
                                am.setAuthToken(account, "authtoken", newAccessToken);
                            } else {
                                newToken = authToken;
                            }
                            if (newRefreshToken != null) {
                                refreshToken = newRefreshToken;
                            }
                            am.setPassword(account, refreshToken);
                            // Final copies so the Runnable below can capture the tokens as they
                            // are at this point.
                            final String aToken = newToken;
                            final String nToken = refreshToken;
                            authToken = newToken;
                            // The upload is posted to the worker, so the new token is returned to
                            // AccountManager before the API has received it.
                            mWorkerHandler.post(new Runnable() {
                                public void run() {
                                    timber.log.Timber.d("account.type: " + account.type);
                                    // The linked service is looked up by account type, and when
                                    // none is found no upload happens.
                                    LinkedService linkedService = LinkedService.findByService(account.type);
                                    timber.log.Timber.d("LinkedService=" + linkedService);
                                    if (linkedService != null) {
                                    timber.log.Timber.d("LinkedService=" + linkedService.linked_service_id + " " + linkedService.service);
                                        // The account name is the id that finishLogin received,
                                        // either the API's linked_service_id or the provider's
                                        // user_id when registering failed, so it is written back
                                        // as the id.
                                        linkedService.linked_service_id = account.name;
                                        OAuth oauth = new OAuth();
                                        oauth.access_token = aToken;
                                        oauth.refresh_token = nToken;
                                        linkedService.credentials = oauth;
                                        // The element path is built from the service's id; an id
                                        // of "42" gives "/linked_services/42".
                                        WinkRequests.postElementNewNonce(mContext, String.format("/linked_services/%s", linkedService.getId()), linkedService, mLinkedServiceResponseHandler);
                                        timber.log.Timber.d("Uploaded fresh credentials to API");
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            timber.log.Timber.d(e, "Unable to parse new credentials");
                        }
                    } else {
                        timber.log.Timber.w("Got nothing from the refresh! WTF");
                        // A refresh that yields nothing makes the returned token null.
                        authToken = null;
                    }
                }
            }

            timber.log.Timber.d("got one: " + !TextUtils.isEmpty(authToken));
            // Return whatever token we ended up with
            result = new Bundle();
            // Account name and type are returned even when the token ended up null or empty.
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        }
        return result;
    }

    /**
     * Results of the refresh upload are only logged, and neither success nor failure changes the
     * stored account.
     */
    private LinkedService.LinkedServiceCallback mLinkedServiceResponseHandler = new LinkedService.LinkedServiceCallback() {
        public void onSuccess(LinkedService linkedService) {
            super.onSuccess(linkedService);
            timber.log.Timber.d("onSuccess LinkedService: " + linkedService.service );
        }

        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            timber.log.Timber.d("onFailure: " + content, error);
        }
    };

    @Override
    public String getAuthTokenLabel(String s) {
        timber.log.Timber.d("getAuthTokenLabel");
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String s, Bundle bundle) throws NetworkErrorException {
        timber.log.Timber.d("updateCredentials");
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] strings) throws NetworkErrorException {
        timber.log.Timber.d("hasFeatures");
        final Bundle result = new Bundle();
        // No features are supported, so every query answers false, whatever features are asked
        // for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    /**
     * The third-party oauth2 implementations differ in the response to the final step in the oauth2 flow, so each derivation defines this call.
     *
     * @param authCode The oauth2 authorization_code in the third-party remote flow
     * @return The json credentials, or null if the exchange failed
     */
    public abstract JSONObject exchangeCredentials(String authCode, LinkedServiceAuthenticatorActivity activity);

    /**
     * The third-party oauth2 implementations differ in the response to the refresh oauth2 step.
     *
     * @param refreshToken The refresh token stored for the account
     * @return If we can refresh, return the json credentials.  Else, tell us you couldn't by returning null
     */
    protected abstract JSONObject refreshCredentials(String refreshToken);

    /**
     * Activity class that addAccount puts into its launch intent.
     */
    protected abstract Class getAssociatedAuthenticatorActivityClass();

    /**
     * The whole exchange runs on the worker thread, so every callback to the activity, success or
     * failure, comes from that thread and not from the main thread.
     */
    public void exchangeCredentialsAsync(final String authorizationCode, final LinkedServiceAuthenticatorActivity activity) {
        mWorkerHandler.post(new Runnable() {

            @Override
            public void run() {
                JSONObject newCredentials = exchangeCredentials(authorizationCode, activity);

                // A null from the subclass means the exchange failed and is reported as a failure
                // with no URI.
                if (newCredentials == null) {
                    activity.onThirdPartyAuthFailure(null);
                } else {
                    final String accessToken;
                    final String refreshToken;
                    final String accountName;
                    try {
                        // All three fields are required, and a missing one stops the flow with a
                        // failure before anything is uploaded.
                        accessToken = newCredentials.getString("access_token");
                        refreshToken = newCredentials.getString("refresh_token");
                        accountName = newCredentials.getString("user_id");
                    } catch (JSONException e) {
                        timber.log.Timber.d(e, "Unable to extract credentials from response from exchangeCredentials");
                        activity.onThirdPartyAuthFailure(null);
                        return;
                    }

                    // The upload is queued as a second task, so it runs only after this task
                    // returns and after any task posted before it.
                    mWorkerHandler.post(new Runnable() {
                        public void run() {
                            // The service type is fixed to "fitbit_oauth2" whatever the subclass,
                            // and the provider's user_id becomes the account id.
                            final LinkedService linkedService = new LinkedService("fitbit_oauth2", accountName);
                            timber.log.Timber.d("Fitbit LinkedService=" + accountName);

                            OAuth oauth = new OAuth();
                            oauth.access_token = accessToken;
                            oauth.refresh_token = refreshToken;
                            linkedService.credentials = oauth;
                            timber.log.Timber.d("Uploading fresh credentials to API");

                            WinkRequests.postElementWithHeaders(mContext, "/users/me/linked_services", linkedService, new LinkedService.LinkedServiceCallback() {
                                public void onSuccess(LinkedService linkedService) {
                                    // On success the record is stored locally and the server's
                                    // linked_service_id becomes the account name.
                                    linkedService.persist(mContext);
                                    timber.log.Timber.d("onSuccess id: " + linkedService.linked_service_id + " service: " + linkedService.service);
                                    activity.finishLogin(linkedService.linked_service_id, accessToken, refreshToken);
                                    Analytics.trackEvent("Fitbit auth succeeded");
                                }

                                public void onFailure(Throwable error, String content) {
                                    // On failure the login still completes, with the provider's
                                    // user_id as account name and the same tokens.
                                    activity.finishLogin(accountName, accessToken, refreshToken);
                                }

                            }, linkedService.service.equals("honeywell")
                                    ? new Header[]{new BasicHeader("X-HONEYWELL-PASSWORD", null)} : null);
                        }
                    });
                }
            }
        });
    }
}
