/*
 * Turns broadcasts with one expected action into hub-agent calls, local device updates and
 * listener callbacks, choosing the work by the integer Reason extra. It also tracks whether the
 * screen is on. Proximity notifications, limited to one per SAMPLING_INTERVAL, and resetProximity
 * and wakeup turn the screen on. A self-rescheduling runnable on mScreenHandler turns it off again
 * after SCREEN_TIMEOUT without a reset, but only while proximity is enabled, and it tells
 * TouchDetectionService and the listener. Button notifications go to handleButtonPress. It either
 * toggles the relay switch locally or, with a hub id stored, looks up the cloud switch and
 * matching robots. From those it decides whether to send the press to the cloud, apply a robot
 * locally or toggle the switch.
 */
package com.ralrevik.android.wink.projectone.edison;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.logging.Logger;

import com.ralrevik.android.wink.api.Scene;
import com.ralrevik.android.wink.api.binaryswitch.BinarySwitch;
import com.ralrevik.android.wink.api.robot.Condition;
import com.ralrevik.android.wink.api.robot.Robot;
import com.ralrevik.android.wink.hubagent.HubAgentService;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.TouchDetectionService;
import com.ralrevik.android.wink.projectone.edison.api.AttachedDevice;
import com.ralrevik.android.wink.projectone.edison.api.Button;
import com.ralrevik.android.wink.projectone.edison.api.LocalAttachedDevices;
import com.ralrevik.android.wink.projectone.edison.api.Sensor;
import com.ralrevik.android.wink.projectone.edison.api.Switch;
import com.ralrevik.android.wink.projectone.localcontrol.LocalControlService;
import com.ralrevik.android.wink.util.WinkPreferences;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Receives JNI-calls from Edison and updates application
 * accordingly.
 */
public class EdisonReceiver extends BroadcastReceiver {

    /**
     * 500 ms between reporting a button as pressed and reporting it released.
     */
    private static final long SEND_STATE_DELAY = 500;
    /**
     * 30000 ms = 30 s after the last timer reset before mScreenOffTimer runs.
     */
    private static final long SCREEN_TIMEOUT =30000;
    /**
     * onSwitchChanged receives null when the press is sent to the cloud, the robot's
     * applyPowerState result when a robot is applied locally, and the inverted relay power state
     * on the dumb-switch path.
     */
    public interface EventListener {

        void onHumidityChanged(Intent intent);

        void onTemperatureChanged(Intent intent);

        void onDeviceChanged(int devId);

        void onNewDeviceFound(int devId);

        void onDeviceGone(int devId);

        void onSwitchChanged(Boolean state);

        void onProximityChanged(boolean present);

        void onWakeup();

    }



    public static final String PARAM_EXTRA = "Param1";
    /**
     * The event that has occurred in the notification
     */
    public static final String REASON_EXTRA = "Reason";
    public static final String TAG = "EdisonRx";

    private EventListener mEventListener;

    private Context mContext;
    /**
     * Starts true; updateScreenState, setScreenOn, resetProximity and wakeup change it.
     */
    private boolean mScreenOn = true;

    private boolean mSentFirstDevice = false;
    /**
     * False until enableProximity(true); it gates both proximity wake-ups in onReceive and the
     * screen turn-off in mScreenOffTimer.
     */
    private boolean mProximityEnabled = false;
    /**
     * Read from preferences at construction and changed through setOnTap; while true, proximity
     * notifications restart the timer but do not turn the screen on.
     */
    private  boolean mOnTap = false;

    public EdisonReceiver(Context context) {
        mContext = context;
        mOnTap = WinkPreferences.isOnTapEnabled(mContext);
    }

    public void setScreenOn(boolean screenOn) {
        mScreenOn = screenOn;
        // Turning the screen off also tells the listener that presence is gone; turning it on only
        // records the state.
        if (!mScreenOn) {
            mEventListener.onProximityChanged(false);
        }
    }
    public void setEventListener(EventListener l) {
        mEventListener = l;
    }


    /**
     * Bound to the main looper, so the delayed release report runs on the main thread whoever
     * calls sendButtonPress.
     */
    Handler mHandlerSendState = new Handler(Looper.getMainLooper());

    /**
     * This BroadcastReceiver is notified when data is entered into a device attached
     * to the Edison sensor node. We retrieve the data and send updates to the cloud if
     * state changed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents with any other action are ignored; the try/catch logs and swallows any exception
        // thrown by a case, such as a failed cast or lookup in handleButtonPress.
        if (action != null && action.equals("com.cyteria.edisonservice.DATA_CHANGE_NOTIFY")) {
            try {
                int reason = intent.getIntExtra(REASON_EXTRA, 0);

                switch (reason) {
                    case 200: {

                        Logger.log("EDISON_NOTIFY_NEW_DEVICE_FOUND");
                        // The id defaults to -1; only positive ids are sent to the hub, but the
                        // listener is told the id either way.
                        int devId = intent.getIntExtra(PARAM_EXTRA, -1);
                        Logger.log("Call from jni devId=" + devId);
                        if (devId > 0) {
                            Logger.log("found new device");

                            AttachedDevice device = LocalAttachedDevices.attachedDeviceFromEdisonDevice(mContext, devId);
                            HubAgentService.sendButtonPress(mContext, device.getManufacturerId());
                        }

                        if (mEventListener != null) {
                            mEventListener.onNewDeviceFound(devId);
                        }
                        break;
                    }
                    case 202: {
                        Logger.log("EDISON_NOTIFY_DEVICE_DATA_CHANGED");

                        int devId = intent.getIntExtra(PARAM_EXTRA, -1);
                        Logger.log("Call from jni devId=" + devId);

                        if (devId > 0) {
                            HubAgentService.notifyDevice(mContext, Integer.toString(devId));
                        }

                        if (mEventListener != null) {
                            mEventListener.onDeviceChanged(devId);
                        }
                        break;
                    }
                    case 201: {
                        int devId = intent.getIntExtra(PARAM_EXTRA, -1);
                        if (mEventListener != null) {
                            mEventListener.onDeviceGone(devId);
                        }
                        break;
                    }
                    case 300:
                        Logger.log("Pairing started");
                        // Entering pairing resets mSentFirstDevice and reports the pairing mode to
                        // the hub agent.
                        mSentFirstDevice = false;
                        HubAgentService.sendPairingMode(mContext, "ZIGBEE");
                        break;
                    case 301:
                        Logger.log("Pairing stopped");
                        // Leaving pairing reports idle mode, asks for a sync and refreshes the
                        // local control device list.
                        HubAgentService.sendPairingMode(mContext, "IDLE");
                        HubAgentService.requestSync(mContext);
                        LocalControlService.refreshDeviceList(mContext);
                        break;
                    case 102: {
                        long now = new Date().getTime();
                        // The first notification only records its time, because
                        // mLastProximityUpdate starts at 0. Later ones are handled only when more
                        // than SAMPLING_INTERVAL after the last handled one, and skipped ones do
                        // not move the timestamp. Example: first at 5000 is stored, 5600 is
                        // skipped (not > 6000), 6200 is handled and stored, and the next must come
                        // after 7200.
                        if (mLastProximityUpdate > 0 && now > mLastProximityUpdate + SAMPLING_INTERVAL) {
                            mLastProximityUpdate = now;
                            if (ProjectOneApplication.getEdisonService() != null && mProximityEnabled) {
                                // The screen is turned on only when tap mode is off and the screen
                                // is currently off; the timer is restarted for every handled
                                // notification, so ongoing presence keeps the screen on.
                                if (!mOnTap && !mScreenOn) {
                                    Logger.log("Proximity detected, Turn screen on");
                                    updateScreenState(true);
                                    if (mEventListener != null) {
                                        mEventListener.onProximityChanged(true);
                                    }
                                    if (ProjectOneApplication.getEdisonService() != null) {
                                        ProjectOneApplication.getEdisonService().setScreenState(true);
                                    }
                                }
                                Logger.log("handleProximityChange");
                                resetScreenOffTimer();
                            }

                        } else if (mLastProximityUpdate == 0) {
                            mLastProximityUpdate=now;
                        }

                        break;
                    }
                    case 304: {

                        Logger.log("EDISON_NOTIFY_QUIRKY_SMART_SWITCH_COMMAND");
                        // Reads the same extra as PARAM_EXTRA for the device, plus a second int
                        // extra for the event type; -1 marks a missing value.
                        int devId = intent.getIntExtra("Param1", -1);
                        int type = intent.getIntExtra("Param2", -1);
                        Logger.log("device " + devId + " type " + type);
                        if (devId > 0) {
                            HubAgentService.sendGenericEvent(mContext, devId,type);
                        }
                        break;
                    }

                    case 103: {
                        Logger.log("Notify switch changed");
                        // Two fixed local device ids are checked in turn; each one that resolves
                        // to a Button goes to handleButtonPress, which acts only if that button
                        // reports pressed.
                        AttachedDevice device = LocalAttachedDevices.attachedDeviceFromEdisonDevice(mContext, "5");
                        if (device != null && device instanceof Button) {
                            handleButtonPress((Button) device);
                        }
                        device = LocalAttachedDevices.attachedDeviceFromEdisonDevice(mContext, "4");
                        if (device != null && device instanceof Button) {
                            handleButtonPress((Button) device);
                        }
                        break;
                    }

                    case 101: {
                        // The sensor decides through sendUpdate, given the current screen state,
                        // whether the hub should be notified; the listener always gets the raw
                        // intent.
                        AttachedDevice device = LocalAttachedDevices.attachedDeviceFromEdisonDevice(mContext, "3");
                        if (device != null && device instanceof Sensor) {
                            Sensor sensor = (Sensor)device;
                            if (sensor.sendUpdate(mScreenOn)) {
                                HubAgentService.notifyDevice(mContext, sensor.getManufacturerId());
                            }
                        }
                        if (mEventListener != null) {
                            mEventListener.onHumidityChanged(intent);
                        }
                        break;
                    }
                    case 100: {
                        // Same sensor handling as the humidity case, followed by the temperature
                        // callback.
                        AttachedDevice device = LocalAttachedDevices.attachedDeviceFromEdisonDevice(mContext, "3");
                        if (device != null && device instanceof Sensor) {
                            Sensor sensor = (Sensor)device;
                            if (sensor.sendUpdate(mScreenOn)) {
                                HubAgentService.notifyDevice(mContext, sensor.getManufacturerId());
                            }
                        }
                        if (mEventListener != null) {
                            mEventListener.onTemperatureChanged(intent);
                        }
                        break;
                    }
                    case 303: {
                        Logger.log("Icebox tap");
                        break;
                    }

                    default:
                        Logger.log("Unrecognized Notification " + reason);
                }
            }
            catch (Exception ex) {
                Logger.logError("Exception in onReceive: " + ex.toString());
                ex.printStackTrace();
            }
        }
    }

    /**
     * 1000 ms minimum gap between handled proximity notifications.
     */
    private static final long SAMPLING_INTERVAL =1000;
    /**
     * 0 means no proximity notification has been seen yet.
     */
    private long mLastProximityUpdate = 0;




    /**
     * Records the screen state, pushes a sensor update to the hub if sendUpdate asks for one, then
     * sets the sensor's presence to the new screen state.
     */
    private void updateScreenState(boolean isOn) {
        mScreenOn = isOn;
        AttachedDevice device = LocalAttachedDevices.attachedDeviceFromEdisonDevice(mContext, "3");
        if (device != null && device instanceof Sensor) {
            Sensor sensor = (Sensor)device;
            if (sensor.sendUpdate(mScreenOn)) {
                HubAgentService.notifyDevice(mContext, sensor.getManufacturerId());
            }
            sensor.setPresence(mScreenOn);
        }
    }

    /**
     * Reports the button pressed now and released SEND_STATE_DELAY later, through the main-looper
     * handler.
     */
    private void sendButtonPress(final Button button) {
        Logger.log("sendButtonPressed");
        HubAgentService.sendButtonPressState(mContext, button.getManufacturerId(), true);
        mHandlerSendState.postDelayed(new Runnable() {
            @Override
            public void run() {
                HubAgentService.sendButtonPressState(mContext, button.getManufacturerId(), false);
            }
        },SEND_STATE_DELAY);

    }

    /**
     * Handle button pressed from ZigBee smart switch.
     */
    private void handleButtonPress(Button button) {
        // Only pressed states are handled; the screen is woken and the timer restarted before the
        // switch logic runs.
        if (button.getPressed()) {
            Logger.log("handleButtonPress");
            resetProximity();
            boolean robotFound = false;
            boolean hasScene = false;
            // The relay is found through the button's relay id and cast to Switch.
            Switch relaySwitch = (Switch)LocalAttachedDevices.attachedDeviceFromEdisonDevice(mContext,button.getRelayId());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String hubId = prefs.getString("myHub", null);

            // With no stored hub id, the switch is toggled locally and nothing is sent to the
            // cloud.
            if (hubId==null) {
                Logger.log("deactivated - toggle switch");
                // Wink hasn't been activated on this device. Just handle locally and don't interact with cloud.
                relaySwitch.toggle(mContext);
            } else {
                Logger.log("Retrieve binarySwitch api_id=" + relaySwitch.getApiId());
                BinarySwitch bs = BinarySwitch.retrieve(relaySwitch.getApiId());
                // With no cloud switch object, the relay is toggled locally.
                if (bs != null) {
                    String powerMode = bs.getDisplayStringValue("powering_mode");
                    if (powerMode != null) {
                        Logger.log("Smart switch POWERING_MODE=" + powerMode);

                        List<Robot> robots = Robot.getByAutomationMode(Collections.singletonList("tapt"));
                        Logger.log("retrieveAllByAutomationTypes " + robots.size());

                        Robot currentRobot = null;

                        // The break leaves only the condition loop, so scanning goes on. The last
                        // matching robot ends up in currentRobot, and hasScene stays true once any
                        // matching robot had a scene.
                        for (Robot robot:robots) {
                            Logger.log(" - " + robot.getId());
                            if (robot.causes != null) {
                                for (Condition condition : robot.causes) {
                                    if (condition.observed_object_type != null &&
                                            condition.observed_object_id != null &&
                                            condition.observed_object_type.equals("button") &&
                                            condition.observed_object_id.equals(button.getApiId())) {
                                        // look to see if it has a scene assigned
                                        Scene scene  = null;
                                        // Only the first effect is checked for a scene, and it
                                        // counts only if Scene.retrieve returns one.
                                        if (robot.effects != null && robot.effects.length > 0 && robot.effects[0].scene != null) {
                                            scene = Scene.retrieve(robot.effects[0].scene.scene_id);
                                        }
                                        if (scene != null) {
                                            hasScene = true;
                                        }
                                        Logger.log("Found robot " + robot.getId());
                                        currentRobot = robot;
                                        robotFound =true;
                                        break;
                                    }
                                }
                            }
                        }

                        // Use cloud if switch is smart or if there's a robot.
                        if (!"dumb".equals(powerMode) || robotFound) {

                            Boolean newState = null;
                            if (hasScene) {
                                // Call cloud if there's a scene
                                sendButtonPress(button);
                                Logger.log("Robot assigned to a shortcut or faster lights disabled");
                            } else if (currentRobot != null){
                                // Activate robot locally
                                Logger.log("Activate robot locally");
                                newState = currentRobot.applyPowerState(mContext);

                            } else {
                                // Tap -> call cloud
                                sendButtonPress(button);
                            }
                            if (mEventListener != null) {
                                mEventListener.onSwitchChanged(newState);
                            }

                            // Returning here skips the dumb-switch fallback below.
                            return;
                        }
                    } else {
                        Logger.log("POWERING_MODE == null");
                    }

                    // Default to dumb switch behavior, still sending the button press
                    sendButtonPress(button);
                    if (mEventListener != null) {
                        mEventListener.onSwitchChanged(!relaySwitch.getPowered());
                    }
                    bs.setState("powered", !relaySwitch.getPowered());
                    bs.persist(mContext);
                    Logger.log("Dumb load and no robot found for button " + button.getRelayId() + ", toggle");
                    relaySwitch.toggle(mContext);

                } else {
                    Logger.log("No binary switch found, toggle");
                    relaySwitch.toggle(mContext);
                }
            }
        }
    }

    public void enableProximity(boolean enable) {
        Logger.log("enableProximity " + enable);
        mProximityEnabled = enable;
        // Restarting the timer starts the off countdown again from the moment the setting changes.
        resetScreenOffTimer();
    }
    /**
     * Asks the service for the screen only when it is currently off, then marks it on, restarts
     * the timer and sets the sensor's presence to true.
     */
    public synchronized void resetProximity() {
        Logger.log("resetProximity");
        if (!mScreenOn && ProjectOneApplication.getEdisonService() != null) {
            ProjectOneApplication.getEdisonService().setScreenState(true);
        }
        setScreenOn(true);
        resetScreenOffTimer();
        AttachedDevice device = LocalAttachedDevices.attachedDeviceFromEdisonDevice(mContext, "3");
        if (device != null && device instanceof Sensor) {
            Sensor sensor = (Sensor)device;
            sensor.setPresence(true);
        }
    }

    public void setOnTap(boolean enabled) {
        Logger.log("setOnTap " + enabled);
        mOnTap = enabled;
        resetScreenOffTimer();
    }

    /**
     * Built on the thread that constructs the receiver, so that thread needs a looper for the
     * timer to run.
     */
    private Handler mScreenHandler = new Handler();
    /**
     * Reposts itself every SCREEN_TIMEOUT whether or not it turned the screen off. Once started it
     * keeps firing every 30 s, and with proximity disabled each run only reposts.
     */
    private Runnable mScreenOffTimer = new Runnable() {
        @Override
        public void run() {
            if (mProximityEnabled) {
                Logger.log("Turn screen off");
                TouchDetectionService.sendScreenOFF(mContext);
                updateScreenState(false);
                if (mEventListener != null) {
                    mEventListener.onProximityChanged(false);
                }
                if (ProjectOneApplication.getEdisonService() != null) {
                    ProjectOneApplication.getEdisonService().setScreenState(false);
                }
            }
            mScreenHandler.postDelayed(mScreenOffTimer,SCREEN_TIMEOUT);
        }
    };

    public synchronized void resetScreenOffTimer() {
        Logger.log("resetScreenOffTimer");
        // Removing before posting keeps a single pending run; resets at t=0 and t=20 s make it
        // fire at t=50 s.
        mScreenHandler.removeCallbacks(mScreenOffTimer);
        mScreenHandler.postDelayed(mScreenOffTimer,SCREEN_TIMEOUT);
    }

    /**
     * Same screen and timer steps as resetProximity, but it calls onWakeup instead of setting the
     * sensor's presence.
     */
    public void wakeup() {
        Logger.log("wakeup");
        if (!mScreenOn && ProjectOneApplication.getEdisonService() != null) {
            ProjectOneApplication.getEdisonService().setScreenState(true);
        }
        setScreenOn(true);
        resetScreenOffTimer();
        if (mEventListener != null) {
            mEventListener.onWakeup();
        }
    }
}
