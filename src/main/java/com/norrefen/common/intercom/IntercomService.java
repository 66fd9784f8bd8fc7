/*
 * Runs a two-way voice intercom as a started service, with all audio work on one background
 * HandlerThread. The static helpers start, stop, startTalking and stopTalking send intents
 * carrying an "intercom.action" code. onStartCommand forwards that code to IntercomHandler, which
 * handles messages one at a time in arrival order: 0 connects, 1 disconnects, 2 and 3 begin and
 * end talking, and 4 and 5 resume and pause playback. A SharedPreferences flag gates whether the
 * intercom may run at all; while it is off, the talk helpers only play local start and stop
 * sounds.
 */
package com.norrefen.common.intercom;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.ralrevik.android.wink.api.User;
import com.norrefen.common.Analytics;
import com.norrefen.common.R;

import app.logging.Logger;

import java.io.IOException;

public class IntercomService extends Service {
    /**
     * Tracks, in the calling process, whether start has sent a connect; set by start and cleared
     * by stop, not by the service itself.
     */
    private static boolean started = false;
    /**
     * Static so that getSignalLevel can read the microphone amplitude without a service instance.
     */
    private static AudioSender voiceSender;
    private IntercomHandler handler;
    private AudioPlayer audioPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only intents that carry extras are forwarded. The action defaults to 0, so an extras
        // bundle without "intercom.action" is treated as a connect.
        Bundle params = intent.getExtras();
        if (params != null) {
            // onCreate runs before the first onStartCommand, so the handler is normally already in
            // place.
            if (handler != null) {
                int action = params.getInt("intercom.action", 0);
                Message msg = handler.obtainMessage(action, intent.getExtras());
                handler.sendMessage(msg);
            }
        }

        // The system will not recreate the service after killing it, so after such a kill the
        // started flag can stay true in the caller.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("IntercomWorker");
        thread.start();
        handler = new IntercomHandler(thread.getLooper());
    }

    public static void start(Context context) {
        User u = User.getAuthUser();
        // Connects only once per started flag, and only for a signed-in user with the intercom key
        // enabled.
        if (!started && u != null && isIntercomKeyEnabled(context)) {
            Logger.debug("START");
            Intent intent = new Intent(context, IntercomService.class);
            intent.putExtra("intercom.action", 0);
            context.startService(intent);
            started = true;
        }
    }

    /**
     * Always sends a disconnect and clears the flag, even if start was never called; in that case
     * it also starts the service just to deliver action 1.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, IntercomService.class);
        intent.putExtra("intercom.action", 1);
        context.startService(intent);
        started = false;
    }

    /**
     * If start has not run and the key is enabled, nothing happens at all: no intent is sent and
     * no sound plays.
     */
    public static void startTalking(Context context) {
        if (started) {
            Analytics.trackEvent("Intercom Activated");
            Intent intent = new Intent(context, IntercomService.class);
            intent.putExtra("intercom.action", 2);
            context.startService(intent);
        }
        else if (!isIntercomKeyEnabled(context)){
            playSound(context, R.raw.start);
        }
    }

    public static void stopTalking(Context context) {
        if (started) {
            Intent intent = new Intent(context, IntercomService.class);
            intent.putExtra("intercom.action", 3);
            context.startService(intent);
        }
        else if (!isIntercomKeyEnabled(context)){
            playSound(context, R.raw.stop);
        }
    }

    /**
     * Builds an android.resource URI from the package name and raw id, then prepares synchronously
     * on the calling thread. The completion listener releases the player once the sound finishes.
     */
    public static void playSound(Context ctx, int soundId) {
        try {
            final MediaPlayer m = new MediaPlayer();
            m.setDataSource(ctx, Uri.parse("android.resource://" + ctx.getPackageName() + "/" + soundId));
            m.prepare();
            m.start();
            m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    m.release();
                }
            });
        }
        catch (IOException ioe) {
            Logger.error("IOException: " + ioe.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (audioPlayer != null) {
            audioPlayer.shutdown();
        }
        if (voiceSender != null) {
            voiceSender.shutdown();
        }
        // Quitting the looper ends the HandlerThread created in onCreate; any queued messages are
        // not handled.
        handler.getLooper().quit();
    }

    /**
     * Returns the sender's latest amplitude, or 0 before any connect.
     */
    public static int getSignalLevel() {
        if (voiceSender != null) {
            return voiceSender.amplitude;
        }
        else {
            return 0;
        }
    }

    private enum State {
        CONNECTED,
        CONNECTING,
        DISCONNECTED,
        TERMINATED,
        TALKING,
        LISTENING,
        IDLE
    }

    /**
     * Runs on the worker thread, so the audio object setup and shutdown it performs stay off the
     * main thread.
     */
    final class IntercomHandler extends Handler {
        private State state;

        public IntercomHandler(Looper looper) {
            super(looper);
            state = State.DISCONNECTED;
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    state = State.CONNECTED;
                    Logger.debug("star Intercom");
                    // Playback starts at once on connect, while the sender is only created here;
                    // it records only after action 2 arrives.
                    audioPlayer = new AudioPlayer(getApplicationContext());
                    audioPlayer.start();

                    voiceSender = new AudioSender(getApplicationContext());

                    break;
                }

                case 2: {
                    state = State.TALKING;

                    if (voiceSender != null) {
                        Logger.debug("star Talking");
                        playSound(getApplicationContext(), R.raw.start);
                        voiceSender.start();
                    }

                    break;
                }

                case 3: {
                    state = State.IDLE;
                    if (voiceSender != null) {
                        Logger.debug("stop Talking");
                        playSound(getApplicationContext(), R.raw.stop);
                        voiceSender.stop();
                    }
                    break;
                }

                // Actions 4 and 5 leave state unchanged and are not sent by any helper in this
                // class.
                case 4: {
                    if (audioPlayer != null) {
                        Logger.debug("start Listening");
                        audioPlayer.unpause();
                    }
                    break;
                }

                case 5: {
                    if (audioPlayer != null) {
                        Logger.debug("stop Listening");
                        audioPlayer.pauseAudio();
                    }
                    break;
                }

                case 1: {
                    state = State.DISCONNECTED;
                    Logger.debug("stop Intercom");
                    if (audioPlayer != null) {
                        audioPlayer.shutdown();
                    }
                    if (voiceSender != null) {
                        voiceSender.shutdown();
                    }
                    break;
                }
            }
        }
    }

    private static final String intercom = "IntercomSetting";
    private static final String INTERCOM_KEY_ENABLED = "relay_intercom_key";
    /**
     * Stores the flag with apply, which writes to disk asynchronously; the in-memory value that
     * isIntercomKeyEnabled reads updates right away.
     */
    public static void enableIntercomKey(Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(intercom, Context.MODE_PRIVATE).edit();
        prefs.putBoolean(INTERCOM_KEY_ENABLED, true);
        prefs.apply();
    }

    public static boolean isIntercomKeyEnabled(Context context) {
        // Returns false until enableIntercomKey has run.
        return context.getSharedPreferences(intercom, Context.MODE_PRIVATE).getBoolean(INTERCOM_KEY_ENABLED, false);
    }

}
