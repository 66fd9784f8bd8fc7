/*
 * Stands in for a zigbee device that has no dedicated adapter: it copies identity fields from the
 * EdisonDevice into the UnknownDevice model but reads and writes no properties. setState and
 * onStateChanged do nothing, getAgentAttributes always returns an empty list, and getDeviceDetails
 * delegates to EdisonUtil like the other adapters.
 */
package com.ralrevik.android.wink.projectone.edison.api;

import android.content.Context;

import com.message.protocol.MessageTypes;
import com.cyteria.edisonservice.EdisonDevice;
import com.ralrevik.android.wink.api.unknowndevice.UnknownDevice;
import com.ralrevik.android.wink.projectone.edison.EdisonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to represent unsupported zigbee devices
 */
public class ZigbeeUnknownDevice extends UnknownDevice implements AttachedDevice {
    private EdisonDevice mEdisonDevice;

    public ZigbeeUnknownDevice(EdisonDevice device) {
        super();
        // A null device leaves every field at its default, so getEdisonDevice then returns null.
        if (device != null ) {
            mEdisonDevice = device;
            // Unlike the other adapters, the name is taken from the device rather than a fixed
            // agent name.
            name = device.name;
            setDeviceManufacturer(device.address);

            radio_type = "zigbee";
            manufacturer_device_id = Long.toString(device.id);
            unknown_device_id = manufacturer_device_id;

            onStateChanged(device);
        }
    }

    @Override
    public EdisonDevice getEdisonDevice() {
        return mEdisonDevice;
    }

    @Override
    public void setState(Context context, MessageTypes.DeviceStateMessage deviceStateMessage) {

    }

    @Override
    public void onStateChanged(EdisonDevice deviceState) {

    }

    @Override
    public MessageTypes.DeviceDetailsMessage getDeviceDetails() {
        return EdisonUtil.getDeviceDetails(this, getEdisonDevice());
    }

    @Override
    public List<MessageTypes.DeviceAttributeMessage> getAgentAttributes(Context context) {
        // A new empty list on each call, so callers may modify it.
        return new ArrayList<MessageTypes.DeviceAttributeMessage>();
    }
}
