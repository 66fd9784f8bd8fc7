/*
 * Puts a small translucent overlay window in the bottom-right corner over the keyguard and turns
 * touches on it into screen wake-ups or screen-off timer resets. onCreate adds the overlay, wires
 * the touch listener and starts a worker thread. sendScreenOFF clears the touch lock and starts
 * the service with a SCREEN_OFF extra. onStartCommand passes that extra to the worker handler,
 * which sets mScreenOFF. The next touch then calls the application's receiver to wake the screen,
 * and later touches only restart its screen-off timer. A static lock ignores further touches for
 * DEBOUNCE_TIME after each handled one.
 */
package com.ralrevik.android.wink.projectone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.logging.Logger;

/**
 * Service displaying an overlay view which detects touches.
 * This allows to wake up the screen and catch touches even if keyguard is displayed.
 */

public class TouchDetectionService extends Service {

    /**
     * With these flags the overlay never takes focus, lets touches outside it fall through to the
     * windows below while still reporting them, and shows above the keyguard and dismisses it.
     */
    private final static int LayoutParamFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

    private WindowManager windowManager;
    private View layoutView;
    /**
     * Volatile because the worker thread writes it in handleMessage and the touch listener reads
     * and clears it on the main thread.
     */
    private volatile boolean mScreenOFF = false;
    /**
     * Static so the static sendScreenOFF can clear it; the touch listener sets it and mRunnable
     * clears it DEBOUNCE_TIME later.
     */
    private static boolean mLocked = false;

    /**
     * 10 * 1000 = 10000 ms, the time after a handled touch during which further touches are
     * ignored.
     */
    private static long DEBOUNCE_TIME = 10* 1000;
    /**
     * Set after the first start call; while it is true, start does nothing.
     */
    private static boolean isRunning = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind, so the service is only driven through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                LayoutParamFlags,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Inflate the View
        layoutView = LayoutInflater.from(this).inflate(R.layout.projectone_main, null);

        windowManager.addView(layoutView, params);

        layoutView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Logger.log("onTouch while screen is off ?" + mScreenOFF + " and is locked ? " + mLocked);
                // Debounce: a touch at t=0 is handled and schedules the unlock for t=10 s, and a
                // touch at t=4 s is skipped, unless sendScreenOFF clears the lock first.
                if (!mLocked) {
                    mLocked = true;
                    mHandler.postDelayed(mRunnable, DEBOUNCE_TIME);
                    if (ProjectOneApplication.getEdisonReceiver() != null) {
                        // mScreenOFF is true only after a SCREEN_OFF message, so the first touch
                        // after screen-off wakes the screen and clears the flag, and later touches
                        // only restart the receiver's screen-off timer.
                        if (mScreenOFF) {
                            Logger.log("wakeup screen");
                            ProjectOneApplication.getEdisonReceiver().resetProximity();
                            mScreenOFF = false;
                        } else {
                            ProjectOneApplication.getEdisonReceiver().resetScreenOffTimer();
                        }
                    }
                }
                // Returning false leaves the event unconsumed.
                return false;
            }
        });

        // The worker's looper is quit in onDestroy, which ends this thread.
        HandlerThread ht = new HandlerThread("TouchWorker");
        ht.start();
        mWorkerHandler = new WorkerHandler(ht.getLooper());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The overlay must be removed here, or the window stays attached after the service ends.
        windowManager.removeView(layoutView);
        mWorkerHandler.getLooper().quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle b = intent.getExtras();
        if (b != null && mWorkerHandler != null) {
            // A missing action defaults to 0, which matches no case in WorkerHandler and so is
            // ignored; the extras Bundle travels as the message's obj.
            int action = b.getInt(TOUCH_ACTION,0);
            Message msg = mWorkerHandler.obtainMessage(action, intent.getExtras());
            mWorkerHandler.sendMessage(msg);
        }
        // The system does not restart the service after killing it; the next startService call
        // creates it again.
        return START_NOT_STICKY;
    }

    /**
     * Launch the service if not already running
     */
    public static void start(Context context) {
        if (!isRunning) {
            Logger.log("START");
            context.startService(new Intent(context, TouchDetectionService.class));
            isRunning = true;
        }
    }

    public static void sendScreenOFF(Context context) {
        Logger.log("Screen OFF");
        // Clearing the lock here lets the first touch after screen-off be handled at once, even
        // inside the debounce window.
        mLocked = false;
        Intent i = new Intent(context, TouchDetectionService.class);
        i.putExtra(TOUCH_ACTION, SCREEN_OFF);
        context.startService(i);
    }


    class WorkerHandler extends Handler {

        public WorkerHandler(Looper looper) {
            super(looper);
        }


        @Override
        public void handleMessage(Message msg) {
            // Only SCREEN_OFF is acted on; any other what value is dropped.
            switch (msg.what) {
                case SCREEN_OFF:
                    mScreenOFF = true;
            }
        }

    }

    public static final String TOUCH_ACTION = "TouchDetectionService.action";
    public static final int SCREEN_OFF = 1;



    private WorkerHandler mWorkerHandler;
    /**
     * Created during field initialisation, on the thread that builds the service, so mRunnable
     * runs on that thread's looper.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log("unlocked");
            mLocked = false;
        }
    };
}
