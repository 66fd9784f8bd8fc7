package com.ralrevik.android.wink.projectone.linkedservices;

/**
 * Listener for the outcome of a third-party authorization flow shown in the browser screen.
 *
 * When the remote service redirects to one of our dismissal URLs, the flow is finished and the result
 * is reported here, so that it can be turned into the OAuth token used to contact the remote service.
 */
public interface AuthenticationListener {

    /**
     * Called when the third-party authentication workflow succeeds.
     * @param authenticationCode Result handed back by the authorization flow.
     */
    void onThirdPartyAuthSuccess(String authenticationCode);

    /**
     * Called when the third-party authentication workflow fails
     */
    void onThirdPartyAuthFailure(String uri);
}
