/*
 * Read-only sensor on the relay that reports temperature and humidity. The readings come from the
 * Edison service's getVoltage and getCurrent values. getAgentAttributes reports both readings and
 * saves the temperature to shared preferences. sendUpdate decides whether a fresh reading is worth
 * sending by comparing it with the last sent values under a 15-minute throttle.
 */
package com.ralrevik.android.wink.projectone.edison.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.message.protocol.MessageTypes;
import com.cyteria.edisonservice.EdisonDevice;
import com.cyteria.edisonservice.EdisonServiceManager;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;

import java.util.ArrayList;
import java.util.List;

import app.logging.Logger;

public class Sensor implements AttachedDevice {
    private final static String TAG="Sensor";
    private final static String SINGULAR_TYPE="sensor";
    /**
     * Sequence numbers used as attribute ids in agent attribute messages.
     */
    private final static int TEMP_ATTR=1;
    private final static int HUMIDITY_ATTR=2;
    private final static int PRESENCE_ATTR=3;
    private final static int PROXIMITY_ATTR=4;
    /**
     * A reading must differ from the last sent value by strictly more than these amounts for
     * sendUpdate to report it.
     */
    private final static float REPORTING_HUMIDITY_DELTA = 1.0f;
    private final static float REPORTING_TEMP_DELTA = 0.5f;

    private String mId;
    /**
     * Last values accepted by sendUpdate. They start at 0, so the first unthrottled reading is
     * sent unless both values are within their deltas of 0.
     */
    private float mTemperature;
    private float mHumidity;
    private boolean mPresence;
    private static final String API_NAME="Wink Relay Sensor";

    public Sensor(String id) {
        mId = id;
        mPresence = false;
    }

    public String getName() {
        return API_NAME;
    }

    public String getType() {
        return SINGULAR_TYPE;
    }

    public EdisonDevice getEdisonDevice() {
        return null;
    }

    public String getManufacturerId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public void onStateChanged(EdisonDevice device) {
    }

    public void setState(Context context, MessageTypes.DeviceStateMessage message)  {
        return; // sensors are Read-only.
    }

    public MessageTypes.DeviceDetailsMessage getDeviceDetails() {
        MessageTypes.DeviceDetailsMessage msg = new MessageTypes.DeviceDetailsMessage();

        if (getManufacturerId() != null) {
            msg.deviceId = Long.valueOf(getManufacturerId());
        } else {
            msg.deviceId = 0L;
        }
        msg.model = getName();
        msg.flags = 32;
        msg.zone = 1;
        msg.mode = 1;
        msg.type = 4;
        msg.level = 1;

        msg.value = 2;
        return msg;
    }

    /**
     * Time of the last accepted update; 0 means the first call is never throttled.
     */
    long mLastTimeStamp = 0;
    /**
     * Returns true, storing the new readings and the time, only when at least 15 minutes have
     * passed since the last accepted update and the humidity moved by more than 1.0 or the
     * temperature by more than 0.5. Example: last values 20.0 and 40.0, new values 20.4 and 41.2;
     * the humidity change of 1.2 exceeds 1.0, so it sends. A rejected reading leaves the timestamp
     * alone, so the next call reads again at once.
     */
    public boolean sendUpdate(boolean force) {
        Logger.log("sendUpdate called");
        boolean shouldSend = false;

        // Throttle sending of updates
        if (System.currentTimeMillis() - mLastTimeStamp < THROTTLE_TIME) {
            Logger.log("Throttling reading");
        } else {
            EdisonServiceManager manager = ProjectOneApplication.getEdisonService();
            float newTemp = manager.getVoltage();
            float newHumidity = manager.getCurrent();

            Logger.log("old temp = %f, new temp = %f", mTemperature, newTemp);
            Logger.log("old humidity = %f, new humidity = %f", mHumidity, newHumidity);

            shouldSend = (Math.abs(mHumidity - newHumidity) > REPORTING_HUMIDITY_DELTA) ||
                    (Math.abs(mTemperature - newTemp) > REPORTING_TEMP_DELTA);

            if (shouldSend) {
                mLastTimeStamp = System.currentTimeMillis();
                mTemperature = newTemp;
                mHumidity = newHumidity;
            } else {
                Logger.log("data is not significantly different from last report");
            }
        }
        return shouldSend;
    }

    public void setPresence(boolean presence) {
        mPresence = presence;
    }
    /**
     * 1000 * 60 * 15 = 900000 ms, which is 15 minutes.
     */
    private static long THROTTLE_TIME = 1000 * 60 * 15;

    public List<MessageTypes.DeviceAttributeMessage> getAgentAttributes(Context context) {
        List<MessageTypes.DeviceAttributeMessage> attrs = new ArrayList<MessageTypes.DeviceAttributeMessage>();

        MessageTypes.DeviceAttributeMessage attr = new MessageTypes.DeviceAttributeMessage();
        EdisonServiceManager manager = ProjectOneApplication.getEdisonService();
        attr.sequence = TEMP_ATTR;

        // Read fresh on each call, independent of the values cached by sendUpdate.
        float temperature = manager.getVoltage();
        float humidity = manager.getCurrent();

        attr.name = Float.toString(temperature);
        attrs.add(attr);
        // The temperature is saved under "relay_temp_key" in "WinkPreferencesFile"; apply writes
        // it asynchronously.
        SharedPreferences prefs = context.getSharedPreferences (
                "WinkPreferencesFile", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("relay_temp_key", temperature);
        editor.apply();

        MessageTypes.DeviceAttributeMessage humidityAttr = new MessageTypes.DeviceAttributeMessage();
        humidityAttr.sequence = HUMIDITY_ATTR;
        humidityAttr.name = Float.toString(humidity);
        attrs.add(humidityAttr);

        return attrs;
    }
}
