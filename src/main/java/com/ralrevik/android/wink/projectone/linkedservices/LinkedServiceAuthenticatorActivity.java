/*
 * Hosts a web-view login for one linked service, and subclasses name the service and its account
 * type. onCreate hands WebviewAuthFragment the account type and a list of URLs that end the flow,
 * and the fragment's outcome comes back through the AuthenticationListener methods. For the
 * "fitbit" service, the authorization code is pulled out of the returned string and exchanged
 * through FitbitAuthenticator, which later calls finishLogin. For other services, all linked
 * services are fetched from the API and the credentials of the matching one are used. finishLogin
 * stores the account and its tokens in AccountManager, sets the activity result and finishes.
 */
package com.ralrevik.android.wink.projectone.linkedservices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.ralrevik.android.wink.api.WinkRequests;
import com.ralrevik.android.wink.api.linkedservice.LinkedService;
import com.ralrevik.android.wink.projectone.linkedservices.fitbit.FitbitAuthenticator;
import com.norrefen.common.Analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;

public abstract class LinkedServiceAuthenticatorActivity extends AccountAuthenticatorFragmentActivity implements AuthenticationListener {
    private ProgressDialog mProgressDialog = null;
    private AccountManager mAccountManager;

    private static final String FLEX_LIVING_PROD_URL = "https://partner-service-production.example/oauth";
    private static final String FLEX_LIVING_STAG_URL = "https://partner-service-staging.example/oauth";

    /**
     * Compared with the literals "uber", "fitbit" and "flex_living" and with
     * LinkedService.service, and used as the account name outside the fitbit path.
     */
    abstract protected String getServiceName();

    /**
     * The string that is the Account type for our service/provider.
     */
    abstract protected String getAccountType();

    public void showFragment(Fragment newFragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Committing while allowing state loss lets the fragment be added even after the state has
        // been saved, but the transaction is then not kept across a restore.
        ft.add(android.R.id.content, newFragment, null);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        timber.log.Timber.v("onCreate(" + savedInstanceState + ")");
        super.onCreate(savedInstanceState);
        mAccountManager = AccountManager.get(this);
        WebviewAuthFragment loginFragment = new WebviewAuthFragment();
        Bundle args = new Bundle();
        args.putString("linked_service_type", getAccountType());

        ArrayList<String> dismissalUrls = new ArrayList<String>();
        dismissalUrls.add(WinkRequests.getProductionBaseUrl());
        dismissalUrls.add(WinkRequests.getStagingBaseUrl());
        dismissalUrls.add(WinkRequests.getWinkAppUrl());
        dismissalUrls.add(WinkRequests.getWinkApiUrl());
        dismissalUrls.add(WinkRequests.getStagingHerokuUrl());
        dismissalUrls.add(WinkRequests.getIntegrationUrl());
        dismissalUrls.add(FLEX_LIVING_PROD_URL);
        dismissalUrls.add(FLEX_LIVING_STAG_URL);
        dismissalUrls.add(WinkRequests.getProductionBaseUrl().replace("https", "http"));
        dismissalUrls.add(WinkRequests.getStagingBaseUrl().replace("https", "http"));
        dismissalUrls.add(WinkRequests.getWinkAppUrl().replace("https", "http"));
        dismissalUrls.add(WinkRequests.getWinkApiUrl().replace("https", "http"));
        dismissalUrls.add(WinkRequests.getStagingHerokuUrl().replace("https", "http"));
        dismissalUrls.add(WinkRequests.getIntegrationUrl().replace("https", "http"));
        // The account type for this service is "fitbit_oauth2" while its service name is "fitbit".
        // Only this type gets an explicit start URL and its redirect URL as a dismissal URL.
        if (getAccountType().equals("fitbit_oauth2")) {
            args.putString("url", FitbitAuthenticator.getAuthorizationUrl());
            args.putBoolean("dismiss_with_prejudice", true);
            dismissalUrls.add(FitbitAuthenticator.getRedirectUrl());
        }
        args.putStringArrayList("dismissal_url", dismissalUrls);

        loginFragment.setArguments(args);
        showFragment(loginFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        timber.log.Timber.v("onActivityResult: " + requestCode);
        // Only results that are not OK go to the superclass, and OK results are ignored here.
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Create the account object from the data and stuff it in the account
     * manager so we can be called by the authenticator plugin later.
     */
    public void finishLogin(String accountName, String authToken, String refreshToken) {
        timber.log.Timber.v("finishLogin: " + (authToken != null ? "[redacted]" : null));
        timber.log.Timber.v("accountName: " + accountName + " accountType: " + getAccountType());
        // An account is identified by name plus type, so a repeated name for the same type refers
        // to the existing account.
        final Account account = new Account(accountName, getAccountType());
        Bundle userData = new Bundle();
        // userData is used only when the account is newly added; for an existing account, only the
        // password and the token below are updated.
        userData.putString(AccountManager.KEY_AUTHTOKEN, authToken);

        // The refresh token is stored as the password, where getAuthToken reads it back. The call
        // returns false if the account already exists. The password is then updated in place, and
        // the token below is still set.
        if (!mAccountManager.addAccountExplicitly(account, refreshToken, userData)) {
            mAccountManager.setPassword(account, refreshToken);
        }
        mAccountManager.setAuthToken(account, "authtoken", authToken);

        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getAccountType());
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
        // The token is also stored under a key with the account type appended, for example
        // "authtoken-fitbit_oauth2".
        intent.putExtra(AccountManager.KEY_AUTHTOKEN + "-" + getAccountType(), authToken);
        // The response result is set before finishing, so that whoever called addAccount receives
        // the account bundle.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * @param authenticationCode The token returned by the authentication flow;
     *                           null or empty means authentication failed.
     */
    public void onAuthenticationResult(String authenticationCode) {
        // Both null and "" count as failure, and failure is only logged.
        final boolean success = authenticationCode != null && authenticationCode.length() > 0;

        timber.log.Timber.v("onAuthenticationResult(" + success + ")");

        if (success) {
            // The account is named after the service and gets a null refresh token, so there is no
            // stored password to refresh with.
            finishLogin(getServiceName(), authenticationCode, null);
        } else {
            timber.log.Timber.w("onAuthenticationResult: failed to authenticate");
        }
    }

    public void onAuthenticationCancel() {
        timber.log.Timber.v("onAuthenticationCancel()");
        // Cancellation is tracked only for the three known names; any other service does nothing
        // here.
        if (getServiceName().equals("uber")) {
            Analytics.trackEvent("Uber auth canceled");
        } else if (getServiceName().equals("fitbit")) {
            Analytics.trackEvent("Fitbit auth canceled");
        } else if (getServiceName().equals("flex_living")) {
            Analytics.trackEvent("Flex Living auth canceled");
        }
    }

    @Override
    public void onThirdPartyAuthSuccess(String authenticationCode) {
        timber.log.Timber.v("authSuccess");
        if (getServiceName().equals("uber")) {
            Analytics.trackEvent("Uber auth succeeded");
        } else if (getServiceName().equals("fitbit")) {
            // for fitbit only, exchange the authorization code for oauth credentials
            final LinkedServiceAuthenticator authenticator = new FitbitAuthenticator(this);
            // The whole string must match the pattern, and group 1 is the code that is passed on.
            // A string that does not match is reported as a failure with that string.
            final Matcher matcher = FitbitAuthenticator.AUTHORIZATION_CODE_PATTERN.matcher(authenticationCode);
            if (matcher.matches()) {
                authenticator.exchangeCredentialsAsync(matcher.group(1), this);
            } else {
                onThirdPartyAuthFailure(authenticationCode);
            }
            // Returning here skips the fetch below, because for this service finishLogin is called
            // from the exchange's callbacks.
            return;
        } else if (getServiceName().equals("flex_living")) {
            Analytics.trackEvent("Flex Living auth succeeded");
        }
        LinkedService.fetchAll(this, new LinkedService.LinkedServicesCallback() {
            @Override
            public void onSuccess(LinkedService[] bunchOfLinkedServices) {
                timber.log.Timber.v("LinkedService onSuccess: " + bunchOfLinkedServices.length);
                for (LinkedService linkedService : Arrays.asList(bunchOfLinkedServices)) {
                    timber.log.Timber.v("service: " + linkedService.service + " account: " + linkedService.account);
                    // Every entry whose service equals the service name leads to a finishLogin
                    // call.
                    if (getServiceName().equals(linkedService.service)) {
                        // use the oauth tokens stored in the linked service credentials
                        if (linkedService.credentials != null) {
                            finishLogin(getServiceName(), linkedService.credentials.access_token, linkedService.credentials.refresh_token);
                        } else {
                            // A matching entry without credentials creates the account with an
                            // empty token and an empty password.
                            finishLogin(getServiceName(), "", "");
                        }
                    }
                }
                // The whole fetched list is saved, matched or not, after the loop.
                LinkedService.saveAll(Arrays.asList(bunchOfLinkedServices));
            }
        });
    }

    @Override
    public void onThirdPartyAuthFailure(String uri) {
        // Failure is only tracked: no result is set and the activity is not finished here.
        if (getServiceName().equals("uber")) {
            Analytics.trackEvent("Uber auth failed");
        } else if (getServiceName().equals("fitbit")) {
            Analytics.trackEvent("Fitbit auth failed");
        } else if (getServiceName().equals("flex_living")) {
            Analytics.trackEvent("Flex Living auth failed");
        }
    }
}
