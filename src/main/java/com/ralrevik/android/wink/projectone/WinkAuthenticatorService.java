/*
 * A started service that does nothing on creation and returns null from onBind, so nothing can
 * bind to it.
 */
package com.ralrevik.android.wink.projectone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WinkAuthenticatorService extends Service {

    @Override
    public void onCreate() {
    }

    @Override
    public IBinder onBind(Intent intent) {
            return null;
    }
}
