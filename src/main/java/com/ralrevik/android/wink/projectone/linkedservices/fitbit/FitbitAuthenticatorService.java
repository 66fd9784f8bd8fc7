/*
 * A bound service that creates one FitbitAuthenticator in onCreate and gives each binding client
 * that authenticator's binder.
 */
package com.ralrevik.android.wink.projectone.linkedservices.fitbit;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.logging.Logger;

public class FitbitAuthenticatorService extends Service {
    private FitbitAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new FitbitAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info("binding authenticator");
        return mAuthenticator.getIBinder();
    }
}
