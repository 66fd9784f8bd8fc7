/*
 * Ties the LinkedServiceAuthenticatorActivity sign-in flow to Fitbit by returning fitbit_oauth2 as
 * the account type and fitbit as the service name.
 */
package com.ralrevik.android.wink.projectone.linkedservices.fitbit;

import com.ralrevik.android.wink.projectone.linkedservices.LinkedServiceAuthenticatorActivity;

public class FitbitAuthenticatorActivity extends LinkedServiceAuthenticatorActivity {
    public static final String ACCOUNT_NAME = "fitbit";
    public static final String AUTHTOKEN_TYPE = "Fitbit Auth";
    public static final String ACCOUNT_TYPE = "fitbit_oauth2";

    @Override
    protected final String getAccountType() {
        return ACCOUNT_TYPE;
    }

    @Override
    protected final String getServiceName() {
        return ACCOUNT_NAME;
    }
}
