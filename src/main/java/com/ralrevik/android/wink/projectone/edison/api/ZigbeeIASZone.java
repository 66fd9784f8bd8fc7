/*
 * Wraps a Zigbee IAS zone device from the Edison service as a SensorPod and a read-only attached
 * device. The constructor copies the device's id and address and caches its IasZoneDevice and
 * OTAUpgrade properties through onStateChanged. getAgentAttributes reports the zone state and the
 * current firmware file version when they are present.
 */
package com.ralrevik.android.wink.projectone.edison.api;

import android.content.Context;

import com.message.protocol.MessageTypes;
import com.cyteria.edisonservice.EdisonDevice;
import com.ralrevik.android.wink.api.spotter.SensorPod;
import com.ralrevik.android.wink.projectone.edison.EdisonUtil;

import java.util.ArrayList;
import java.util.List;

public class ZigbeeIASZone extends SensorPod implements AttachedDevice {
    public static final String TAG = "ZigbeeIASZone";
    private static final String AGENT_NAME = "New IAS Zone";

    private EdisonDevice mEdisonDevice;

    public ZigbeeIASZone(EdisonDevice device) {
        mEdisonDevice = device;
        this.name = AGENT_NAME;
        setAddress(device.address);
        this.radio_type = "zigbee";
        this.manufacturer_device_id = Long.toString(device.id);
        this.sensor_pod_id = this.manufacturer_device_id;
        onStateChanged(device);
    }

    public MessageTypes.DeviceDetailsMessage getDeviceDetails() {
        return EdisonUtil.getDeviceDetails(this, getEdisonDevice());
    }

    public List<MessageTypes.DeviceAttributeMessage> getAgentAttributes(Context context) {
        List<MessageTypes.DeviceAttributeMessage> ret = new ArrayList<MessageTypes.DeviceAttributeMessage>();

        // Each property is optional; a missing property or a null value omits its attribute, so
        // the list can be empty.
        if (mIASzone!= null) {
            MessageTypes.DeviceAttributeMessage attr = new MessageTypes.DeviceAttributeMessage();

            attr.name = EdisonUtil.agentAttributeValueFromDeviceAttribute(mIASzone);
            attr.sequence = EdisonUtil.agentAttributeIDFromDeviceAttribute(mIASzone);

            if (attr.name != null) {
                ret.add(attr);
            }
        }

        if (mOTAUpgrade!=null) {
            MessageTypes.DeviceAttributeMessage attr = new MessageTypes.DeviceAttributeMessage();
            // The version is read from the OTAUpgrade property's model JSON under the key
            // "CurrentFileVersion".
            attr.name = EdisonUtil.agentAttributeFromJson(mOTAUpgrade.model, "CurrentFileVersion");
            attr.sequence = 0x0019F002L; // CurrentFileVersion
            if (attr.name != null) {
                ret.add(attr);
            }
        }
        return ret;
    }

    public EdisonDevice getEdisonDevice() {
        return mEdisonDevice;
    }

    /**
     * Incoming state messages are ignored, so this device cannot be set from the agent.
     */
    public void setState(Context context, MessageTypes.DeviceStateMessage message) {
    }

    private EdisonDevice.Property mIASzone;
    private EdisonDevice.Property mOTAUpgrade;

    /**
     * Refreshes the cached properties; it runs from the constructor and again on each device
     * change.
     */
    public void onStateChanged(EdisonDevice device) {
        mIASzone = device.findProperty("IasZoneDevice");
        mOTAUpgrade = device.findProperty("OTAUpgrade");
    }
}
