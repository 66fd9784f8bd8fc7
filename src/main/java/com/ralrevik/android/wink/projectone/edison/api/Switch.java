/*
 * Controls one of the two relays through the Edison service by relay index. Power state is read
 * with getStatus, where 1 means on, and written with setEnabled. setState applies agent messages,
 * toggle flips the state and notifies the hub agent, and setDefault applies a server powering
 * mode. setApiId links the switch to a server-side binary switch record.
 */
package com.ralrevik.android.wink.projectone.edison.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.message.protocol.MessageTypes;
import com.cyteria.edisonservice.EdisonDevice;
import com.ralrevik.android.wink.api.binaryswitch.BinarySwitch;
import com.ralrevik.android.wink.hubagent.HubAgentService;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;

import java.util.ArrayList;
import java.util.List;

public class Switch implements AttachedDevice {
    private final static String TAG = "Switch";
    private final static String SINGULAR_TYPE = "switch";

    /**
     * Sequence ids for the powered attribute and the powering-mode attribute in agent messages.
     */
    private static final int ATTR_POWERED = 2;
    private static final long ATTR_POWERING_MODE = 0xfc20f000L;

    private String mId;
    private String mName;
    private String mApiId;
    /**
     * Relay index passed to the Edison service; LocalAttachedDevices uses 1 for the top relay and
     * 2 for the bottom one.
     */
    private int mRelayId;

    public Switch(String localId, int deviceId, String name) {
        mId = localId;
        mRelayId = deviceId;
        mName = name;
    }

    public String getApiId() {
        return mApiId;
    }

    public String getId() {
        return mId;
    }

    /**
     * Same lookup as Button.setApiId, but against BinarySwitch records; the last match wins. mId
     * must be non-null here. Without a stored hub, mApiId stays null.
     */
    public void setApiId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String hubId = prefs.getString("myHub", null);
        if (hubId == null) {
            Log.e(TAG, "setApiId hubId==null");
            return;
        }


        List<BinarySwitch> switches = BinarySwitch.retrieveList();

        for(BinarySwitch b : switches) {
            if (hubId.equals(b.hub_id) &&
                    mId.equals(b.getLocalId())) {
                mApiId = b.getId();
                new StringBuilder("setApiId to ").append(mApiId);
            }
        }
    }

    /**
     * Reads the current state and writes its opposite, then notifies the hub agent with the local
     * id so the change is reported.
     */
    public void toggle(Context context) {
        boolean powered = !getPowered();
        ProjectOneApplication.getEdisonService().setEnabled(mRelayId, powered);

        HubAgentService.notifyDevice(context, mId);
    }

    public String getName() {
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

    public boolean getPowered() {
        int state = ProjectOneApplication.getEdisonService().getStatus(mRelayId);
        // Any status other than 1 counts as off.
        return state == 1;
    }
    public void setPowered(boolean on) {
        // Writes only when the Edison service is available; otherwise the call does nothing.
        if (ProjectOneApplication.getEdisonService()!=null) {
            ProjectOneApplication.getEdisonService().setEnabled(mRelayId, on);
        }
    }

    /**
     * Only "smart" turns the relay on; "none" and any other value turn it off.
     */
    public void setDefault(BinarySwitch binarySwitch) {
        String value = binarySwitch.getDisplayStringValue("powering_mode");
        boolean on = false;
        if (!"none".equals(value)) {
            if ("smart".equals(value)) {
                on = true;
            } else {
                on = false;
            }
        }
        setPowered(on);
    }

    public void setState(Context context, MessageTypes.DeviceStateMessage message) {
        boolean powered = getPowered();

        // An empty attribute list means toggle; attributes must be non-null.
        if (message.attributes.length == 0) {
            // toggle powered state
            powered = !powered;
        } else {
            // The last ATTR_POWERED attribute wins, and only the exact string "TRUE" means on.
            // Powering-mode attributes do not change the relay.
            for(MessageTypes.DeviceAttributeMessage msg : message.attributes) {
                if (msg.sequence == ATTR_POWERED) {
                    new StringBuilder("Set switch ").append(message.flags).append(" powered to ").append(msg.name);
                    powered = "TRUE".equals(msg.name);
                } else if (msg.sequence == ATTR_POWERING_MODE) {
                    new StringBuilder("Set switch ").append(message.flags).append(" powering_mode to ").append(msg.name);
                }
            }
        }

        // The relay is written even when the state is unchanged.
        ProjectOneApplication.getEdisonService().setEnabled(mRelayId, powered);
    }

    public String getManufacturerId() {
        return mId;
    }

    public void onStateChanged(EdisonDevice device) {
    }

    public MessageTypes.DeviceDetailsMessage getDeviceDetails() {
        MessageTypes.DeviceDetailsMessage msg = new MessageTypes.DeviceDetailsMessage();

        if (getManufacturerId() != null) {
            msg.deviceId = Long.valueOf(getManufacturerId());
        } else {
            msg.deviceId = 0L;
        }
        msg.model = getName();
        // Button uses flags 16 with value 3, Sensor uses 32 with 2, and Switch uses 16 with 1; the
        // device kinds differ only in these fields and in zone.
        msg.flags = 16;
        msg.zone = 1;
        msg.mode = 1;
        msg.type = 4;
        msg.level = 1;

        msg.value = 1;
        return msg;
    }

    public List<MessageTypes.DeviceAttributeMessage> getAgentAttributes(Context context) {
        List<MessageTypes.DeviceAttributeMessage> attrs = new ArrayList<MessageTypes.DeviceAttributeMessage>();

        MessageTypes.DeviceAttributeMessage attr = new MessageTypes.DeviceAttributeMessage();
        attr.sequence = ATTR_POWERED;
        attr.name = getPowered() ? "TRUE" : "FALSE";
        attrs.add(attr);
        return attrs;
    }
}
