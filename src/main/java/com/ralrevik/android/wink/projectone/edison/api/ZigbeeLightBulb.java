/*
 * Adapts a zigbee light bulb from the Edison service to the agent's LightBulb model, translating
 * between agent attribute messages keyed by numeric ids and the device's named properties. The
 * constructor copies identity fields from the EdisonDevice and calls onStateChanged, which caches
 * the OnOff, Level and Color property handles. getAgentAttributes reads those cached handles into
 * attribute messages, and setState writes incoming messages back through the Edison service. Both
 * directions use the same static name/id table, so one entry added there is both reported and
 * accepted.
 */
package com.ralrevik.android.wink.projectone.edison.api;

import android.content.Context;

import com.message.protocol.MessageTypes;
import com.cyteria.edisonservice.EdisonDevice;
import com.ralrevik.android.wink.api.lightbulb.LightBulb;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.edison.EdisonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZigbeeLightBulb extends LightBulb implements AttachedDevice {
    public static final String TAG = "ZigbeeLightBulb";
    private static final String AGENT_NAME = "Light Bulb";
    /**
     * Edison attribute name to agent attribute id; the static block builds the reverse map from
     * it, and getAgentAttributes looks up every entry of it in the color JSON.
     */
    private static Map<String, Long> sEdisonAttrNameToAgentAttrIds;
    private static Map<Long, String> sAgentAttrIdsToEdisonAttrName;

    /**
     * setState compares the converted OnOff value against ON to decide whether level and color are
     * sent as well.
     */
    public static final String ON = "1";
    public static final String OFF = "0";
    public static final String TOGGLE = "2";

    static {
        sEdisonAttrNameToAgentAttrIds = new HashMap<String, Long>();
        sEdisonAttrNameToAgentAttrIds.put("OnOff", 0x00000001L);
        sEdisonAttrNameToAgentAttrIds.put("Level", 0x00000002L);
        sEdisonAttrNameToAgentAttrIds.put("X", 0x0300F003L);
        sEdisonAttrNameToAgentAttrIds.put("Y", 0x0300F004L);
        sEdisonAttrNameToAgentAttrIds.put("Hue", 0x0300F000L);
        sEdisonAttrNameToAgentAttrIds.put("Sat", 0x0300F001L);
        sEdisonAttrNameToAgentAttrIds.put("Temp", 0x0300F007L);
        sEdisonAttrNameToAgentAttrIds.put("Mode", 0x0300F008L);

        // Built by inverting the forward map, so both stay in step; this relies on every id above
        // being distinct.
        sAgentAttrIdsToEdisonAttrName = new HashMap<Long, String>();
        for (Map.Entry<String, Long> entry : sEdisonAttrNameToAgentAttrIds.entrySet()) {
            sAgentAttrIdsToEdisonAttrName.put(entry.getValue(), entry.getKey());
        }
    }

    private EdisonDevice mEdisonDevice;

    /**
     * Handles cached by onStateChanged; each may be null, and every reader checks for null before
     * use.
     */
    private EdisonDevice.Property mColor;
    private EdisonDevice.Property mLevel;
    private EdisonDevice.Property mOnOff;

    public ZigbeeLightBulb(EdisonDevice device) {
        super();
        mEdisonDevice = device;
        name = AGENT_NAME;
        setDeviceManufacturer(device.address);

        radio_type = "zigbee";
        // The numeric device id, as a string, is both the manufacturer id and the light bulb id.
        manufacturer_device_id = Long.toString(device.id);
        light_bulb_id = manufacturer_device_id;

        // Fills the property handles before any getAgentAttributes or setState call can need them.
        onStateChanged(device);
    }


    @Override
    public void onStateChanged(EdisonDevice deviceState) {
        mColor = deviceState.findProperty("Color");
        mOnOff = deviceState.findProperty("OnOff");
        mLevel = deviceState.findProperty("Level");
    }

    @Override
    public MessageTypes.DeviceDetailsMessage getDeviceDetails() {
        return EdisonUtil.getDeviceDetails(this, getEdisonDevice());
    }

    @Override
    public List<MessageTypes.DeviceAttributeMessage> getAgentAttributes(Context context) {
        List<MessageTypes.DeviceAttributeMessage> deviceAttributeMessages = new ArrayList<MessageTypes.DeviceAttributeMessage>();

        // Add onOff attribute
        MessageTypes.DeviceAttributeMessage deviceOn = new MessageTypes.DeviceAttributeMessage();
        // A null value means the property is missing or unreadable, and the attribute is left out
        // of the list.
        deviceOn.name = EdisonUtil.agentAttributeValueFromDeviceAttribute(mOnOff);
        deviceOn.sequence = EdisonUtil.agentAttributeIDFromDeviceAttribute(mOnOff);
        if (deviceOn.name != null) { deviceAttributeMessages.add(deviceOn); }

        // Add level attribute
        MessageTypes.DeviceAttributeMessage levelAttribute = new MessageTypes.DeviceAttributeMessage();
        levelAttribute.name = EdisonUtil.agentAttributeValueFromDeviceAttribute(mLevel);
        levelAttribute.sequence = EdisonUtil.agentAttributeIDFromDeviceAttribute(mLevel);
        if (levelAttribute.name != null) { deviceAttributeMessages.add(levelAttribute); }

        // The Color model is a JSON string; each table entry, OnOff and Level included, is looked
        // up in it by key and skipped when absent.
        if(mColor != null) {
            String colorJson = mColor.model;
            for (Map.Entry<String, Long> entry : sEdisonAttrNameToAgentAttrIds.entrySet()) {
                MessageTypes.DeviceAttributeMessage deviceAttributeMessage =
                        new MessageTypes.DeviceAttributeMessage();
                deviceAttributeMessage.name = EdisonUtil.agentAttributeFromJson(colorJson,
                        entry.getKey());
                deviceAttributeMessage.sequence = entry.getValue();
                if (deviceAttributeMessage.name != null) {
                    deviceAttributeMessages.add(deviceAttributeMessage);
                }
            }
        }

        return deviceAttributeMessages;
    }

    @Override
    public EdisonDevice getEdisonDevice() {
        return mEdisonDevice;
    }

    @Override
    public void setState(Context context, MessageTypes.DeviceStateMessage deviceStateMessage) {
        MessageTypes.DeviceAttributeMessage[] deviceAttributeMessages = deviceStateMessage.attributes;
        JSONObject color = new JSONObject();
        String on = null;
        String level = null;

        for (MessageTypes.DeviceAttributeMessage attributeMessage : deviceAttributeMessages) {
            // Ids missing from the table, or values EdisonUtil cannot convert, give null and the
            // attribute is dropped.
            String edisonAttributeName = sAgentAttrIdsToEdisonAttrName.get(attributeMessage.sequence);
            String edisonAttributeValue = EdisonUtil.EdisonAttributeValueFromAgentAttributeValue(
                    attributeMessage.name);
            if (edisonAttributeName != null && edisonAttributeValue != null) {
                try {
                    if (edisonAttributeName.equals("OnOff")) {
                        on = edisonAttributeValue;
                    } else if (edisonAttributeName.equals("Level")) {
                        level = edisonAttributeValue;
                    } else {
                        // Every other known name goes into one color JSON; for example, Hue and
                        // Sat messages become a single object with keys Hue and Sat.
                        color.put(edisonAttributeName, edisonAttributeValue);
                    }
                } catch (JSONException e) {
                }
            }
        }

        // Stays false unless this message carries an OnOff value equal to ON.
        boolean isOn = false;

        if (on != null && mOnOff != null) {
            ProjectOneApplication.getEdisonService().setPropertyValue(mOnOff.id, on);
            isOn = on.equals(ON);
        }

        // Level and color are written only when this same message turns the bulb on; a message
        // with only Level sends nothing, and one with OnOff "0" sends just the off.
        if (isOn && mLevel != null && level != null) {
            ProjectOneApplication.getEdisonService().setPropertyValue(mLevel.id, level);
        }

        // Written even when no color attribute arrived, in which case the value is the empty
        // object "{}".
        if (isOn && mColor != null) {
            String finalColor = color.toString();
            ProjectOneApplication.getEdisonService().setPropertyValue(mColor.id, finalColor);
        }
    }
}
