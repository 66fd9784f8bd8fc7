/*
 * Turns each record the local control daemon sends into calls on LocalControlService, the
 * EdisonServiceManager or HubAgentService. A status record starts a full push of the device list,
 * device states and groups, all under sequence number 0. Request records are answered under the
 * incoming record's own sequence number. Device lookups go through LocalAttachedDevices with the
 * service as context, group changes go straight to the Edison manager, and two response types are
 * handed unchanged to the hub agent service.
 */
package com.ralrevik.android.wink.projectone.localcontrol;

import android.content.Intent;
import android.util.Log;

import com.message.protocol.MessageTypes.ClientLocalControlTokenListMessage;
import com.message.protocol.MessageTypes.DeviceAttributeMessage;
import com.message.protocol.MessageTypes.DeviceOperationMessage;
import com.message.protocol.MessageTypes.DeviceStateMessage;
import com.message.protocol.MessageTypes.GetDevicesMessage;
import com.message.protocol.MessageTypes.GetGroupsMessage;
import com.message.protocol.MessageTypes.LocalControlIdResponseMessage;
import com.message.protocol.MessageTypes.MessageListener;
import com.message.protocol.MessageTypes.ReceiptMessage;
import com.message.protocol.MessageTypes.SetGroupAttributesMessage;
import com.message.protocol.MessageTypes.StatusMessage;
import com.message.protocol.RecordStore.Record;
import com.cyteria.edisonservice.EdisonDevice;
import com.cyteria.edisonservice.EdisonServiceManager;
import com.ralrevik.android.wink.hubagent.HubAgentService;
import com.ralrevik.android.wink.projectone.edison.EdisonUtil;
import com.ralrevik.android.wink.projectone.edison.api.AttachedDevice;
import com.ralrevik.android.wink.projectone.edison.api.LocalAttachedDevices;
import com.ralrevik.android.wink.projectone.edison.api.Switch;
import com.ralrevik.android.wink.util.PacketParcel;

/**
 * Handles the records the local control daemon sends and answers them through
 * {@link LocalControlService}, as HubAgentDispatcher does for the hub agent.
 */
public final class LocalControlDispatch extends MessageListener {
    private static final String TAG = "LocalControlDispatch";

    /**
     * Used both as the target of every reply and as the Android context for device lookups and for
     * starting HubAgentService.
     */
    private final LocalControlService localControlService;
    private final EdisonServiceManager edisonManager;

    public LocalControlDispatch(final LocalControlService service,
                                final EdisonServiceManager edisonServiceManager) {
        edisonManager = edisonServiceManager;
        localControlService = service;
    }

    /**
     * Each send here uses sequence number 0 rather than the status record's own number; the order
     * is device list, device states, then groups.
     */
    @Override
    public final void onStatus(Record packet, StatusMessage message) {
        Log.d(TAG, "sendInitConnection");
        localControlService.sendDevices(0L);

        // the local relays, then each Zigbee device
        localControlService.sendDeviceState(0L);
        // getDevices may return null, in which case only the state for id 0 goes out before the
        // groups.
        EdisonDevice[] devices = edisonManager.getDevices();
        if (devices != null) {
            for (EdisonDevice device : devices) {
                localControlService.sendDeviceState(device.id);
            }
        }
        localControlService.sendGoups(0L);
    }

    @Override
    public final void onReceipt(Record packet, ReceiptMessage message) {
        localControlService.onReceipt(message);
    }

    @Override
    public final void onGetDevices(final Record packet,
                                   final GetDevicesMessage message) {
        // The reply carries the request's sequence number, unlike the same call in onStatus.
        localControlService.sendDevices(packet.header.sequenceNumber);
    }

    @Override
    public final void onGetDeviceState(Record packet,
                                       DeviceOperationMessage message) {
        Log.d(TAG, "GetDeviceState " + message.deviceId);
        // deviceId arrives as a string; a non-numeric value makes Long.parseLong throw
        // NumberFormatException, which nothing here catches.
        localControlService.sendDeviceState(Long.parseLong(message.deviceId));
    }

    @Override
    public final void onRefreshDevice(Record packet,
                                      DeviceOperationMessage message) {
        Log.d(TAG, "RefreshDevice " + message.deviceId);

        // A status with code 0 goes out for every refresh request, before the lookup; code 2 and
        // the state packet follow only when the id resolves to an attached device.
        localControlService.sendStatus(packet.header.sequenceNumber, 0, "");

        AttachedDevice attachedDevice = LocalAttachedDevices.
                attachedDeviceFromEdisonDevice(localControlService, message.deviceId);
        if (attachedDevice != null) {
            localControlService.sendStatus(packet.header.sequenceNumber, 2, "");
            localControlService.sendDeviceStatePacket(packet, attachedDevice);
        }
    }

    @Override
    public final void onSetDeviceAttributes(Record packet,
                                            DeviceStateMessage message) {
        Log.d(TAG, "SetDeviceAttributes " + message.flags); // Edison ID

        // Here the device id is taken from message.flags, not from a deviceId field.
        AttachedDevice attachedDevice = LocalAttachedDevices.
                attachedDeviceFromEdisonDevice(localControlService, message.flags);

        if (attachedDevice != null) {
            localControlService.sendStatus(packet.header.sequenceNumber, 2, "");
            // The code 2 status is sent before the state is applied, whatever setState then does.
            attachedDevice.setState(localControlService, message);

            // relays send no change notification, so report the new state here, and to the cloud
            if (attachedDevice instanceof Switch) {
                localControlService.sendDeviceStatePacket(packet, attachedDevice);
                // The hub agent is told by manufacturer id, not by the Edison id used for the
                // lookup.
                HubAgentService.notifyDevice(localControlService, attachedDevice.getManufacturerId());
            }
        } else {
            Log.d(TAG, "unknown device" + message.flags);
        }
    }

    @Override
    public final void onSetGroupAttributes(Record packet,
                                           SetGroupAttributesMessage message) {
        Log.d(TAG, "SetGroupAttributes: group id=" + message.interval);

        // Each attribute is applied on its own: its name comes from deviceAttr.sequence and its
        // value from deviceAttr.name, both translated by EdisonUtil.
        for (DeviceAttributeMessage deviceAttr : message.attributes) {
            String attrName = EdisonUtil.EdisonAttributeNameFromAgentAttribute(deviceAttr.sequence);
            String attrValue = EdisonUtil.EdisonAttributeValueFromAgentAttributeValue(deviceAttr.name);

            // interval is a long holding the group id; a value above Integer.MAX_VALUE is logged
            // and skipped for every attribute, while e.g. 7 becomes changeGroupValue(7, name,
            // value).
            if (message.interval <= Integer.MAX_VALUE) {
                // A false return is only logged; the remaining attributes are still sent.
                if (!edisonManager.changeGroupValue((int) message.interval, attrName, attrValue)) {
                    Log.e(TAG, "Error changing group value");
                }
            } else {
                Log.e(TAG, "onSetGroupAttributes: cannot convert " + message.interval + " to int");
            }
        }
    }

    @Override
    public final void onGetGroups(Record packet,
                                  GetGroupsMessage message) {
        localControlService.sendGoups(packet.header.sequenceNumber);
    }

    @Override
    public final void onLocalControlIDResponse(final Record packet,
                                               final LocalControlIdResponseMessage message) {
        sendAgentPacket(packet);
    }

    @Override
    public final void onClientLocalControlTokenResponse(Record packet,
                                                        ClientLocalControlTokenListMessage msg) {
        sendAgentPacket(packet);
    }

    // Hands the packet over to the hub agent service
    private void sendAgentPacket(final Record packet) {
        // The record is wrapped in a PacketParcel so it can travel as an intent extra.
        PacketParcel packetParcel = new PacketParcel(packet);
        Intent intentActivator = new Intent(localControlService, HubAgentService.class);
        intentActivator.putExtra("hubagentserivce.action", 12);
        intentActivator.putExtra("hubagentservice.packet", packetParcel);
        // startService delivers the intent to HubAgentService, creating the service if it is not
        // running, and returns without waiting for it.
        localControlService.startService(intentActivator);
    }
}
