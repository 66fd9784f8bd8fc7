/*
 * Adapts a zigbee smart switch from the Edison service to the agent's Gang model. The device
 * exposes one property, QuirkySmartSwitch, whose value is a JSON object; the static table maps its
 * Mode key to an agent attribute id. getAgentAttributes picks table keys out of that JSON, and
 * setState builds a new JSON from incoming messages and writes it back through the Edison service.
 * The constructor runs onStateChanged so the property handle is cached before either call.
 */
package com.ralrevik.android.wink.projectone.edison.api;

import android.content.Context;

import com.message.protocol.MessageTypes;
import com.cyteria.edisonservice.EdisonDevice;
import com.ralrevik.android.wink.api.Gang;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.edison.EdisonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZigbeeQuirkySmartSwitch extends Gang implements AttachedDevice {
    public static final String TAG = "ZigbeeQuirkySmartSwitch";
    private static final String AGENT_NAME = "New HA Dimmer Switch";
    /**
     * Single-entry table from JSON key to agent id; the reverse map is built from it so incoming
     * ids can be turned back into keys.
     */
    private static Map<String, Long> sEdisonSmartSwitchToAttributeIds;
    private static Map<Long, String> sAttributeIdsToEdisonSmartSwitch;
    private EdisonDevice mEdisonDevice;
    /**
     * Handle to the QuirkySmartSwitch property, null when the device lacks it; setState then
     * writes nothing and getAgentAttributes reports nothing.
     */
    private EdisonDevice.Property mSmartSwitch;

    static {
        sEdisonSmartSwitchToAttributeIds = new HashMap<String, Long>();
        sEdisonSmartSwitchToAttributeIds.put("Mode", 4230017024L);
        sAttributeIdsToEdisonSmartSwitch = new HashMap<Long, String>();
        for (Map.Entry<String, Long> entry : sEdisonSmartSwitchToAttributeIds.entrySet()) {
            sAttributeIdsToEdisonSmartSwitch.put(entry.getValue(), entry.getKey());
        }

    }

    public ZigbeeQuirkySmartSwitch(EdisonDevice device) {
        super();
        mEdisonDevice = device;
        name = AGENT_NAME;
        setDeviceManufacturer(device.address);

        radio_type = "zigbee";
        manufacturer_device_id = Long.toString(device.id);
        // The numeric device id, as a string, serves as both manufacturer id and gang id.
        gang_id = manufacturer_device_id;

        onStateChanged(device);
    }

    @Override
    public EdisonDevice getEdisonDevice() {
        return mEdisonDevice;
    }

    @Override
    public void setState(Context context, MessageTypes.DeviceStateMessage deviceStateMessage) {
        // Unlike the light bulb, values are copied as sent, with no EdisonUtil conversion.
        MessageTypes.DeviceAttributeMessage[] deviceAttributeMessages = deviceStateMessage.attributes;
        JSONObject modelJSON = new JSONObject();

        for (MessageTypes.DeviceAttributeMessage attributeMessage : deviceAttributeMessages) {
            String edisonSwitchAttribute = sAttributeIdsToEdisonSmartSwitch.get(attributeMessage.sequence);
            String smartSwitchValue = attributeMessage.name;
            // Unknown ids and null values are skipped; a failed put drops only that entry.
            if (edisonSwitchAttribute != null && smartSwitchValue != null) {
                try {
                    modelJSON.put(edisonSwitchAttribute, smartSwitchValue);
                } catch (JSONException e) {
                }
            }
        }

        // Sent whenever the property exists, even as "{}" when no message attribute matched the
        // table.
        String smartSwitchModel = modelJSON.toString();
        if (mSmartSwitch != null) {
            ProjectOneApplication.getEdisonService().setPropertyValue(mSmartSwitch.id, smartSwitchModel);
        }

    }

    @Override
    public void onStateChanged(EdisonDevice deviceState) {
        StringBuilder sb = new StringBuilder("onStateChanged: ").append(deviceState.id);
        for(EdisonDevice.Property p : deviceState.properties) {
            sb.append(" - ").append(p.name).append(" value=").append(p.model);
        }

        // Re-fetched on each state change so later reads and writes use the device's current
        // property.
        mSmartSwitch = deviceState.findProperty("QuirkySmartSwitch");
    }

    @Override
    public MessageTypes.DeviceDetailsMessage getDeviceDetails() {
        return EdisonUtil.getDeviceDetails(this, getEdisonDevice());
    }

    @Override
    public List<MessageTypes.DeviceAttributeMessage> getAgentAttributes(Context context) {
        List<MessageTypes.DeviceAttributeMessage> deviceAttributeMessages = new ArrayList<MessageTypes.DeviceAttributeMessage>();

        // Add smart switch attributes
        String smartSwitchModel = EdisonUtil.agentAttributeValueFromDeviceAttribute(mSmartSwitch);
        if (smartSwitchModel != null) {
            for (Map.Entry<String, Long> entry : sEdisonSmartSwitchToAttributeIds.entrySet()) {
                MessageTypes.DeviceAttributeMessage deviceAttributeMessage =
                        new MessageTypes.DeviceAttributeMessage();
                deviceAttributeMessage.name = EdisonUtil.agentAttributeFromJson(smartSwitchModel,
                        entry.getKey());
                deviceAttributeMessage.sequence = entry.getValue();

                if (deviceAttributeMessage.name != null) {
                    deviceAttributeMessages.add(deviceAttributeMessage);
                }
            }
        }



        return deviceAttributeMessages;
    }

}
