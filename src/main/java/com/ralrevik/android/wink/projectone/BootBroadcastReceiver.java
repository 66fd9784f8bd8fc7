/*
 * Logs each broadcast it receives and calls the application's initialize(), which returns early if
 * onCreate already ran it.
 */
package com.ralrevik.android.wink.projectone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "ProjectOne";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "RECEIVE_BOOT_COMPLETED");
        // The cast requires the process's application object to be a ProjectOneApplication.
        ProjectOneApplication app = (ProjectOneApplication)context.getApplicationContext();
        app.initialize();
    }
}
