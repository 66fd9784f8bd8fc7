/*
 * Represents one of the relay's physical buttons as a read-only attached device. The pressed state
 * is read from the Edison service by switch index, and getDeviceDetails and getAgentAttributes
 * turn it into protocol messages. setApiId links the button to a server-side button record by
 * matching hub id and local id; the API id stays null until that call finds a match.
 */
package com.ralrevik.android.wink.projectone.edison.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.message.protocol.MessageTypes;
import com.cyteria.edisonservice.EdisonDevice;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;

import java.util.ArrayList;
import java.util.List;

public class Button implements AttachedDevice {
    private final static String TAG = "Button";
    private final static String SINGULAR_TYPE = "button";
    private String mId;
    private String mName;
    private String mApiId;
    /**
     * Index passed to the Edison service's isOn to read whether this button is pressed.
     */
    private int mSwitchId;
    /**
     * Local id of the switch paired with this button; LocalAttachedDevices passes "1" for the top
     * button and "2" for the bottom one.
     */
    private String mRelayId;

    private static final int ATTR_PRESSED = 1;

    public String getRelayId() {
        return mRelayId;
    }

    public Button(String localId, int deviceId, String name, String relayId) {
        mId = localId;
        mSwitchId = deviceId;
        mName = name;
        mRelayId = relayId;
    }

    public boolean isTop() {
        // Local id "4" is the top button as built in LocalAttachedDevices; the bottom button uses
        // "5".
        return "4".equals(mId);
    }

    public String getName() {
        // A null name is replaced with an empty string, so getDeviceDetails never sets a null
        // model.
        if (mName == null) {
            mName = "";
        }
        return mName;
    }

    public String getType() {
        return SINGULAR_TYPE;
    }

    public EdisonDevice getEdisonDevice() {
        return null;
    }

    public String getApiId() {
        return mApiId;
    }

    public String getId() {
        return mId;
    }

    /**
     * Needs a hub id stored under "myHub" in the default preferences; without it the method logs
     * and leaves mApiId unchanged. It scans every retrieved button, so if several match, the last
     * match wins.
     */
    public void setApiId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String hubId = prefs.getString("myHub", null);
        if (hubId == null) {
            Log.e(TAG, "setApiId hubId==null");
            return;
        }

        List<com.ralrevik.android.wink.api.Button> buttons =
                com.ralrevik.android.wink.api.Button.retrieveButtons();

        for(com.ralrevik.android.wink.api.Button b : buttons) {
            if (b != null && mId != null && hubId.equals(b.hub_id) &&
                    mId.equals(b.getLocalId())) {
                mApiId = b.getId();
                new StringBuilder("setApiId to ").append(mApiId);
            }
        }
    }

    public String getManufacturerId() {
        return mId;
    }

    public void onStateChanged(EdisonDevice device) {
    }


    public boolean getPressed() {
        return ProjectOneApplication.getEdisonService().isOn(mSwitchId);
    }

    public void setState(Context context, MessageTypes.DeviceStateMessage message) {
        return; // Buttons are never actuated.
    }

    public MessageTypes.DeviceDetailsMessage getDeviceDetails() {
        MessageTypes.DeviceDetailsMessage msg = new MessageTypes.DeviceDetailsMessage();

        if (getManufacturerId() != null) {
            // Long.valueOf needs a numeric id; local ids "4" and "5" become 4 and 5.
            msg.deviceId = Long.valueOf(getManufacturerId());
        } else {
            msg.deviceId = 0L;
        }
        msg.model = getName();
        msg.flags = 16;
        msg.zone = 3;
        msg.mode = 1;
        msg.type = 4;
        msg.level = 1;

        msg.value = 3;
        return msg;
    }

    public List<MessageTypes.DeviceAttributeMessage> getAgentAttributes(Context context) {
        List<MessageTypes.DeviceAttributeMessage> attrs = new ArrayList<MessageTypes.DeviceAttributeMessage>();

        MessageTypes.DeviceAttributeMessage attr = new MessageTypes.DeviceAttributeMessage();
        attr.sequence = ATTR_PRESSED;
        // The state is sent as the string "TRUE" or "FALSE" under sequence 1, the same form Switch
        // uses for its powered attribute.
        attr.name = ProjectOneApplication.getEdisonService().isOn(mSwitchId) ? "TRUE" :
                "FALSE";
        attrs.add(attr);

        return attrs;
    }
}
