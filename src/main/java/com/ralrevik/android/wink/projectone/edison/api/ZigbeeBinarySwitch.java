/*
 * Wraps a Zigbee on/off device from the Edison service as both a BinarySwitch and an attached
 * device. The constructor copies the device's id and address into the BinarySwitch fields and
 * caches its OnOff and SimpleMetering properties. onStateChanged refreshes those caches when the
 * device changes. EdisonUtil turns the cached properties into agent attributes and turns incoming
 * state messages back into an OnOff property write.
 */
package com.ralrevik.android.wink.projectone.edison.api;

import android.content.Context;

import com.message.protocol.MessageTypes;
import com.cyteria.edisonservice.EdisonDevice;
import com.ralrevik.android.wink.api.binaryswitch.BinarySwitch;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.edison.EdisonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZigbeeBinarySwitch extends BinarySwitch implements AttachedDevice {
    public static final String TAG = "ZigbeeBinarySwitch";

    /**
     * Maps the metering field names found in the SimpleMetering JSON to agent attribute ids; the
     * static block builds the reverse map from the same entries.
     */
    private static Map<String, Long> sEdisonBinaryToAttributeIds = new HashMap<String, Long>();
    private static Map<Long, String> sAttributeIdsToEdisonBinary = new HashMap<Long, String>();
    private static final String AGENT_NAME = "New On/Off Output";

    static {
        sEdisonBinaryToAttributeIds.put("CurrentSummationDelivered", 0x0702F000L);
        sEdisonBinaryToAttributeIds.put("UnitOfMeasure", 0x0702F300L);
        sEdisonBinaryToAttributeIds.put("Multiplier", 0x0702F301L);
        sEdisonBinaryToAttributeIds.put("Divisor", 0x0702F302L);
        sEdisonBinaryToAttributeIds.put("SummationFormatting", 0x0702F303L);

        // Runs after all five entries are added; the ids are distinct, so the reverse map also has
        // five entries.
        for(Map.Entry<String, Long> edison : sEdisonBinaryToAttributeIds.entrySet()) {
            sAttributeIdsToEdisonBinary.put(edison.getValue(), edison.getKey());
        }

    }
    private EdisonDevice mEdisonDevice;

    public ZigbeeBinarySwitch(EdisonDevice device) {
        mEdisonDevice = device;
        this.name = AGENT_NAME;
        setAddress(device.address);
        this.radio_type = "zigbee";
        // manufacturer_device_id and binary_switch_id both take the Edison id as a decimal string,
        // so id 12 becomes "12".
        this.manufacturer_device_id = Long.toString(device.id);
        this.binary_switch_id = this.manufacturer_device_id;
        // Filling the property caches here makes them ready before the first attribute or state
        // call.
        onStateChanged(device);

    }

    public EdisonDevice getEdisonDevice() {
        return mEdisonDevice;
    }

    /**
     * Only attributes that map to "OnOff" and have a non-null converted value are written; all
     * others are ignored. The device needs an OnOff property for such a write.
     */
    public void setState(Context context, MessageTypes.DeviceStateMessage message)  {
        // Parse message and pull out values to send to Edison.
        for(MessageTypes.DeviceAttributeMessage msg : message.attributes) {
            String name = EdisonUtil.EdisonAttributeNameFromAgentAttribute(msg.sequence);
            String value = EdisonUtil.EdisonAttributeValueFromAgentAttributeValue(msg.name);

            if (name!=null && value != null) {
                if (name.equals("OnOff")) {
                    ProjectOneApplication.getEdisonService().setPropertyValue(mOnOff.id, value);
                }
            }
        }
    }

    private EdisonDevice.Property mOnOff;
    private EdisonDevice.Property mSimpleMeter;

    /**
     * findProperty results are stored as returned and passed to EdisonUtil unchanged.
     */
    public void onStateChanged(EdisonDevice device) {
        mOnOff = device.findProperty("OnOff");
        mSimpleMeter = device.findProperty("SimpleMetering");
    }

    public MessageTypes.DeviceDetailsMessage getDeviceDetails() {
        return EdisonUtil.getDeviceDetails(this, getEdisonDevice());
    }

    public List<MessageTypes.DeviceAttributeMessage> getAgentAttributes(Context context) {
        List<MessageTypes.DeviceAttributeMessage> attrs = new ArrayList<MessageTypes.DeviceAttributeMessage>();

        // On-Off
        MessageTypes.DeviceAttributeMessage attr = new MessageTypes.DeviceAttributeMessage();

        attr.name = EdisonUtil.agentAttributeValueFromDeviceAttribute(mOnOff);
        attr.sequence = EdisonUtil.agentAttributeIDFromDeviceAttribute(mOnOff);

        // The on/off attribute is added only when conversion produced a value.
        if (attr.name !=null) {
            attrs.add(attr);
        }

        String meter = EdisonUtil.agentAttributeValueFromDeviceAttribute(mSimpleMeter);

        // Each of the five metering fields is pulled from the JSON, and missing ones are skipped.
        // Iteration follows HashMap order, so attribute order is not fixed.
        if (meter != null) {
            for (Map.Entry<String, Long> entry : sEdisonBinaryToAttributeIds.entrySet()) {
                MessageTypes.DeviceAttributeMessage meterAttr = new MessageTypes.DeviceAttributeMessage();

                meterAttr.name = EdisonUtil.agentAttributeFromJson(meter, entry.getKey());
                meterAttr.sequence = entry.getValue();

                new StringBuilder().append(meterAttr.name).append(" ").append(meterAttr.sequence);
                if (meterAttr.name != null) {
                    attrs.add(meterAttr);
                }
            }
        }

        return attrs;
    }
}
