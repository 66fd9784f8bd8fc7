/*
 * Started service that checks network availability on its own background thread and broadcasts the
 * outcome locally. onCreate starts a HandlerThread and binds a StatusHandler to its looper. The
 * first onStartCommand posts one message, and the handler checks availability, broadcasts the
 * status and stops the service. onDestroy quits the looper so the thread ends. The static
 * broadcastStatus uses the same action and extra key, so receivers handle both sources alike.
 */
package com.ralrevik.android.wink.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.ralrevik.android.wink.api.ApiClient;

/** Service that checks network connectivity once and broadcasts the result */
public class NetworkStatus extends Service {

    private Looper looper;
    private StatusHandler handler;

    /**
     * Ignores extra start requests while a check is pending; a new instance created after stopSelf
     * starts false again.
     */
    private boolean started = false;

    ConnectionStatus connectionStatus = ConnectionStatus.CONNECTED;

    public static void broadcastStatus(Context context, ConnectionStatus status) {
        final Intent intent = new Intent("com.ralrevik.android.wink.core.netstatus");
        intent.putExtra("NetworkStatus", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public enum ConnectionStatus {CONNECTED, NO_NETWORK, NO_SERVER, NO_INTERNET, SERVER_ERROR};

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final HandlerThread thread = new HandlerThread("NetworkStatus");
        thread.start();

        looper = thread.getLooper();
        handler = new StatusHandler(looper);
    }

    private final class StatusHandler extends Handler {

        public StatusHandler(Looper $looper) {
            super($looper);
        }

        @Override
        public final void handleMessage(final Message msg) {
            super.handleMessage(msg);

            final Context context = NetworkStatus.this;

            // Only NO_NETWORK or CONNECTED are chosen here; the other values can only arrive
            // through broadcastStatus.
            if (!ApiClient.isNetworkAvailable(context)) {
                connectionStatus = ConnectionStatus.NO_NETWORK;
            } else {
                connectionStatus = ConnectionStatus.CONNECTED;
            }

            // Broadcast an intent with the network status
          final Intent intent = new Intent("com.ralrevik.android.wink.core.netstatus");
            intent.putExtra("NetworkStatus", connectionStatus);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            // Each check is one-shot: a later startService creates a fresh instance that runs its
            // own check.
            NetworkStatus.this.stopSelf();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (!started) {
            started = true;
            handler.sendEmptyMessage(0);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        looper.quit();
    }

}
