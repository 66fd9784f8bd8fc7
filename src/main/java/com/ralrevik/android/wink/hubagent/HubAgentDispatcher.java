/*
 * Turns incoming agent protocol messages into actions on the hub and replies to the agent. Each
 * MessageListener callback gets the raw Record and its decoded message, and most replies go back
 * through the HubAgentService send methods, keyed on the record's header sequence number. Device,
 * group and radio changes go through the EdisonServiceManager, and local control messages are
 * handed off as intents to LocalControlService. The handlers read or change state held on the
 * agent service: the pendingPackets queue, the session receipts, lastActivity and clientToken.
 */
package com.ralrevik.android.wink.hubagent;

import android.content.Intent;
import android.util.Log;

import com.message.protocol.MessageTypes.AddDeviceMessage;
import com.message.protocol.MessageTypes.AddDeviceToGroupMessage;
import com.message.protocol.MessageTypes.AddGroupMessage;
import com.message.protocol.MessageTypes.ClientLocalControlTokenListMessage;
import com.message.protocol.MessageTypes.DeleteDeviceFromGroupMessage;
import com.message.protocol.MessageTypes.DeleteGroupMessage;
import com.message.protocol.MessageTypes.DeviceAttributeMessage;
import com.message.protocol.MessageTypes.DeviceOperationMessage;
import com.message.protocol.MessageTypes.DeviceStateMessage;
import com.message.protocol.MessageTypes.GenericEventMessage;
import com.message.protocol.MessageTypes.GetDevicesMessage;
import com.message.protocol.MessageTypes.GetGroupsMessage;
import com.message.protocol.MessageTypes.GetVersionInfoMessage;
import com.message.protocol.MessageTypes.LocalControlCommandMessage;
import com.message.protocol.MessageTypes.LocalControlIdRequestMessage;
import com.message.protocol.MessageTypes.MessageListener;
import com.message.protocol.MessageTypes.NewDeviceMessage;
import com.message.protocol.MessageTypes.ReceiptMessage;
import com.message.protocol.MessageTypes.SetGroupAttributesMessage;
import com.message.protocol.MessageTypes.StatusMessage;
import com.message.protocol.MessageTypes.UpdateFirmwareMessage;
import com.message.protocol.RecordStore.Record;
import com.cyteria.edisonservice.EdisonServiceManager;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.ProjectOneMainActivity;
import com.ralrevik.android.wink.projectone.edison.EdisonUtil;
import com.ralrevik.android.wink.projectone.edison.api.AttachedDevice;
import com.ralrevik.android.wink.projectone.edison.api.LocalAttachedDevices;
import com.ralrevik.android.wink.projectone.edison.api.Switch;
import com.ralrevik.android.wink.projectone.localcontrol.LocalControlService;
import com.ralrevik.android.wink.projectone.provisioning.OnboardingActivity;
import com.ralrevik.android.wink.util.AppHelper;
import com.ralrevik.android.wink.util.PacketParcel;
import app.logging.Logger;

/**
 * Listener that the protocol layer calls with one decoded message per callback; it keeps no state
 * of its own beyond the two collaborators set in the constructor.
 */
public final class HubAgentDispatcher extends MessageListener {
    /**
     * Outbound channel and shared state holder; every reply and every buffered or session change
     * goes through this instance.
     */
    private final HubAgentService agentService;
    /**
     * Performs the hub-side device, group and radio operations requested by the agent.
     */
    private final EdisonServiceManager edisonManager;

    public HubAgentDispatcher(final HubAgentService hubAgentService,
                              final EdisonServiceManager edisonServiceManager) {
        edisonManager = edisonServiceManager;
        agentService  = hubAgentService;
    }

    @Override
    public final void onStatus(Record packet, StatusMessage message) {
        Logger.log("sendInitConnection");
        agentService.sendVersionInfo();
        agentService.sendDevices(0L, true);
        agentService.sendGroups(0L);

        if (agentService.pendingPackets.size() > 0) {
            Logger.log("sendBufferedPacket " + agentService.pendingPackets.size());
        }
        // Drains with remove() until empty, so each buffered packet is sent once and the queue is
        // empty on return.
        while (!agentService.pendingPackets.isEmpty()) {
            Record bufferedPacket = agentService.pendingPackets.remove();
            Logger.log("Sending buffered " + bufferedPacket.type);
            agentService.sendPacket(bufferedPacket);
        }
    }

    @Override
    public final void onReceipt(Record packet, ReceiptMessage message) {
        // Locks on the service instance while removing the acknowledged receipt id from the
        // session.
        synchronized (agentService) {
            agentService.session.remove(message.receiptId);
        }
    }

    @Override
    public final void onGetDevices(final Record packet,
                                   final GetDevicesMessage message) {
        // Answers with the current device list under the request's sequence number; the false flag
        // differs from the true used when the connection starts.
        agentService.sendDevices(packet.header.sequenceNumber, false);
    }

    @Override
    public final void onSubscribeToType(Record packet, AddDeviceMessage message) {
        // Only port 0 gets status 0; any other port, for example 3, gets status 12 with "No such
        // radio".
        if (message.port == 0L)
            agentService.sendStatus(packet.header.sequenceNumber, 0, "");
        else
            agentService.sendStatus(packet.header.sequenceNumber, 12, "No such radio");
    }

    @Override
    public final void onGenericEvent(final Record packet,
                                     final GenericEventMessage message) {
        // Only logs the event; no reply is sent and a null message is skipped.
        if (message != null)
            Log.d("Dispatch", "GenericEvent deviceID=" + message.deviceId + " eventType=" + message.eventType);
    }

    @Override
    public final void onUpdateFirmware(final Record packet,
                                       final UpdateFirmwareMessage message) {
        Log.d("Dispatch", "updateFirmware: " + message.url);

        // Both url and checksum must differ from the literal "undefined" before an upgrade is
        // attempted; otherwise the code falls through to launching an activity.
        if (!"undefined".equals(message.checksum) && !"undefined".equals(message.url)) {
            // Both writes run before either result is checked, so the checksum file is written
            // even when the url write fails.
            boolean fileWriter = AppHelper.writeStringToFile("/data/upgradeUrl", message.url);
            boolean fileWriter2 = AppHelper.writeStringToFile("/data/upgradeMd5", message.checksum);

            // Only when both files were written is the agent service stopped and the upgrade app
            // launched. If either write fails, control falls through to the activity launch below.
            if (fileWriter && fileWriter2) {
                HubAgentService.stop(agentService);

                AppHelper.launchUpgradeApp(agentService.getApplicationContext());
                return;
            }
        }

        Intent launchIntent;
        // Chooses the onboarding screen until onboarding is configured; once it is, clears the
        // first-run flag and opens the main activity instead.
        if (!ProjectOneApplication.getOnboardingConfigured(
                agentService.getApplicationContext())) {
            launchIntent = new Intent(agentService.getApplicationContext(),
                    OnboardingActivity.class);
        } else {
            ProjectOneApplication.setFirstRun(agentService, false);
            launchIntent = new Intent(agentService.getApplicationContext(),
                    ProjectOneMainActivity.class);
        }
        launchIntent.setFlags(268435456);
        agentService.startActivity(launchIntent);
    }

    @Override
    public final void onGetVersionInfo(Record packet, GetVersionInfoMessage message) {
        agentService.sendVersionInfo();
    }

    @Override
    public final void onNewDevice(Record packet, NewDeviceMessage message) {
        Log.d("Dispatch", "NewDevice " + message.deviceId);
    }

    @Override
    public final void onDeletedDevice(Record packet,
                                      NewDeviceMessage message) {
        Log.d("Dispatch", "DeletedDevice " + message.deviceId);
    }

    @Override
    public final void onGetDeviceState(Record packet,
                                       DeviceOperationMessage message) {
        Log.d("Dispatch", "GetDeviceState " + message.deviceId);
    }

    @Override
    public final void onDeleteDevice(Record packet,
                                     DeviceOperationMessage message) {

        Log.d("Dispatch", "DeleteDevice " + message.deviceId);

        try {
            // Waits half a second before removing the device; an interrupt only ends the wait
            // early.
            Thread.sleep(500);
        } catch (InterruptedException ignored) {
        }
        // deviceId arrives as a string and is parsed to a long here, so a non-numeric id throws
        // NumberFormatException before anything is removed.
        edisonManager.removeDevice(Long.parseLong(message.deviceId));
    }

    @Override
    public final void onGetDeviceDetails(Record packet,
                                         DeviceOperationMessage message) {
        Log.d("Dispatch", "GetDeviceDetails " + message.deviceId);

        // Resolves the Edison device for the id; the result is passed on even when the lookup
        // yields null.
        AttachedDevice attachedDevice = LocalAttachedDevices.
                attachedDeviceFromEdisonDevice(agentService, message.deviceId);
        agentService.sendDeviceDetails(packet, attachedDevice);
    }

    @Override
    public final void onRefreshDevice(Record packet,
                                      DeviceOperationMessage message) {
        Log.d("Dispatch", "RefreshDevice " + message.deviceId);

        // Status 0 is sent right away, so the agent gets one status when the device is unknown and
        // two (0 then 2) plus a device state when it is found.
        agentService.sendStatus(packet.header.sequenceNumber, 0, "");

        AttachedDevice attachedDevice = LocalAttachedDevices.
                attachedDeviceFromEdisonDevice(agentService, message.deviceId);
        if (attachedDevice != null) {
            agentService.sendStatus(packet.header.sequenceNumber, 2, "");
            agentService.sendDeviceState(packet, attachedDevice);
        }
    }

    @Override
    public final void onSetDeviceAttributes(Record packet,
                                            DeviceStateMessage message) {
        // In this message type the flags field carries the target device id.
        Log.d("Dispatch", "SetDeviceAttributes " + message.flags); // Edison ID

        for (DeviceAttributeMessage deviceAttr : message.attributes) {
            Log.d("Dispatch", " - " + deviceAttr.sequence + " value=" + deviceAttr.name);
        }


        AttachedDevice attachedDevice = LocalAttachedDevices.
                attachedDeviceFromEdisonDevice(agentService, message.flags);

        if (attachedDevice != null) {

            // Status 2 goes out before the new state is applied. The device state is echoed back
            // only for Switch devices; other device types get just the status.
            agentService.sendStatus(packet.header.sequenceNumber, 2, "");
            attachedDevice.setState(agentService, message);

            if (attachedDevice instanceof Switch) {
                agentService.sendDeviceState(packet, attachedDevice);
            }
        } else {
            // An unknown non-zero id is only logged; id 0 is handled as the hub's own radio.
            if (message.flags == 0L) {
                String radioType = "ZIGBEE";
                Log.d("Dispatch", "it's the hub! " + message.flags);

                // attribute 1 names the radio, attribute 2 carries the pan device ID
                boolean open = false;
                // Default pan device id used when no attribute with sequence 2 is present.
                long panDeviceID = 60L;

                // Scans every attribute, so a repeated sequence 2 leaves the last parsed value.
                // Example: attributes (1, "ZIGBEE") and (2, "25") give open true and panDeviceID
                // 25; without the second one the id stays 60. A radio name other than "ZIGBEE"
                // leaves open false and nothing is sent.
                for (DeviceAttributeMessage deviceAttr : message.attributes) {
                    if (deviceAttr.sequence == 1L) {
                        if (deviceAttr.name.equals(radioType)) open = true;
                    } else if (deviceAttr.sequence == 2L) {
                        panDeviceID = Long.parseLong(deviceAttr.name);
                    }
                }

                if (open) {
                    // The long id is narrowed to int for the activation call, then the Edison
                    // service is started.
                    edisonManager.activateDevice((int) panDeviceID);
                    boolean serviceStarted = edisonManager.startService();

                    if (serviceStarted) {
                        // On success, the request's sequence number is stored as lastActivity and
                        // status 0 is sent, followed by a deviceState record for the hub.
                        agentService.lastActivity = packet.header.sequenceNumber;
                        agentService.sendStatus(packet.header.sequenceNumber, 0, "");

                        // echo the hub state back to the agent
                        if (message != null) {
                            // Builds the hub state record with flags 0 and value 1, the request's
                            // attributes and the client token as name, and sends it as a
                            // "deviceState" record.
                            DeviceStateMessage hubState = new DeviceStateMessage();
                            if (packet != null) {
                                hubState.sequence = packet.header.sequenceNumber;
                            }
                            hubState.flags = 0L;
                            hubState.value = 1L;
                            hubState.attributes = new DeviceAttributeMessage[message.attributes.length];
                            hubState.attributes = message.attributes;
                            hubState.name = agentService.clientToken;
                            agentService.sendPacket(hubState.createRecord("deviceState"));
                        }
                    } else {
                        // Status 2 is sent when the service fails to start after activation.
                        agentService.sendStatus(packet.header.sequenceNumber, 2, "");
                    }
                }
            } else {
                Log.d("Dispatch", "unknown device" + message.flags);
            }
        }
    }

    @Override
    public final void onDeviceAttribute(Record packet,
                                        DeviceAttributeMessage message) {
        // Adds nothing beyond the base listener's handling.
        super.onDeviceAttribute(packet, message);
    }

    @Override
    public final void onAddDevice(final Record packet,
                                  final AddDeviceMessage message) {

        // Starts the Edison service without reading the message; success records the sequence
        // number as lastActivity and replies 0, failure replies 2.
        boolean serviceStarted = edisonManager.startService();

        if (serviceStarted) {
            agentService.lastActivity = packet.header.sequenceNumber;
            agentService.sendStatus(packet.header.sequenceNumber, 0, "");
        } else {
            agentService.sendStatus(packet.header.sequenceNumber, 2, "");
        }
    }

    @Override
    public final void onAddGroup(Record packet,
                                 AddGroupMessage message) {
        super.onAddGroup(packet, message);
        // A negative id from createGroup means the group was not created; in that case nothing is
        // logged or sent to the agent.
        int groupId = edisonManager.createGroup(message.name);
        if (groupId >= 0) {
            Log.d("Dispatch", "AddGroup: " + message.name + " -> group id=" + groupId);
            agentService.sendGroups(packet.header.sequenceNumber);
        }
    }

    @Override
    public final void onDeleteGroup(Record packet,
                                    DeleteGroupMessage message) {
        super.onDeleteGroup(packet, message);
        Log.d("Dispatch", "DeleteGroup: " + message.groupId);

        // The long id must fit an int before the cast; for example 2147483648 is rejected with an
        // error log. On a successful removal the updated group list is sent under the request's
        // sequence number.
        if (message.groupId <= Integer.MAX_VALUE) {
            if (!edisonManager.removeGroup((int) message.groupId)) {
                Log.e("Dispatch", "Error removing group");
            } else {
                agentService.sendGroups(packet.header.sequenceNumber);
            }
        } else {
            Log.e("Dispatch", "DeleteGroup: cannot convert " + message.groupId + " to int");
        }
    }

    @Override
    public final void onAddDeviceToGroup(Record packet,
                                         AddDeviceToGroupMessage message) {
        super.onAddDeviceToGroup(packet, message);
        Log.d("Dispatch", "AddDeviceToGroup: device=" + message.deviceId + " to group=" + message.groupId);

        // Same int range guard as group deletion; the device id is passed through unchanged, and
        // the group list is resent only when the add succeeds.
        if (message.groupId <= Integer.MAX_VALUE) {
            if (!edisonManager.addDeviceToGroup((int) message.groupId, message.deviceId)) {
                Log.e("Dispatch", "Error adding device to group");
            } else {
                agentService.sendGroups(packet.header.sequenceNumber);
            }
        } else {
            Log.e("Dispatch", "onAddDeviceToGroup: cannot convert " + message.groupId + " to int");
        }
    }

    @Override
    public final void onDeleteDeviceFromGroup(Record packet,
                                              DeleteDeviceFromGroupMessage message) {
        super.onDeleteDeviceFromGroup(packet, message);
        Log.d("Dispatch", "DeleteDeviceFromGroup: device=" + message.deviceId + " to group=" + message.groupId);

        // Same int range guard; the group list is resent only when the removal succeeds.
        if (message.groupId <= Integer.MAX_VALUE) {
            if (!edisonManager.removeDeviceFromGroup((int) message.groupId, message.deviceId)) {
                Log.e("Dispatch", "Error removing device from group");
            } else {
                agentService.sendGroups(packet.header.sequenceNumber);
            }
        } else {
            Log.e("Dispatch", "onDeleteDeviceFromGroup: cannot convert " + message.groupId + " to int");
        }
    }

    @Override
    public final void onSetGroupAttributes(Record packet,
                                           SetGroupAttributesMessage message) {

        // In this message type the interval field carries the group id.
        Log.d("Dispatch", "SetGroupAttributes: group id=" + message.interval);

        for (DeviceAttributeMessage deviceAttr : message.attributes) {
            Log.d("Dispatch", " - " + deviceAttr.sequence + " value=" + deviceAttr.name);
        }

        // Each agent attribute is mapped to an Edison name and value and applied to the group one
        // at a time. A failed change is logged and the loop goes on to the next attribute, and no
        // group list is sent afterwards.
        for (int i = 0; i < message.attributes.length; i++) {
            DeviceAttributeMessage deviceAttr = message.attributes[i];

            String attrName = EdisonUtil.EdisonAttributeNameFromAgentAttribute(deviceAttr.sequence);
            String attrValue = EdisonUtil.EdisonAttributeValueFromAgentAttributeValue(deviceAttr.name);
            Log.d("Dispatch", "Edison attr [" + attrName + ", " + attrValue + "]");

            // The range check runs inside the loop, so an out-of-range group id logs one error per
            // attribute.
            if (message.interval <= Integer.MAX_VALUE) {
                if (!edisonManager.changeGroupValue((int) message.interval, attrName, attrValue)) {
                    Log.e("Dispatch", "Error changing group value");
                }
            } else {
                Log.e("Dispatch", "onSetGroupAttributes: cannot convert " + message.interval + " to int");
            }
        }
    }

    @Override
    public final void onGetGroups(Record packet,
                                  GetGroupsMessage message) {
        agentService.sendGroups(packet.header.sequenceNumber);
    }

    @Override
    public final void onLocalControlIDRequest(final Record packet,
                                              final LocalControlIdRequestMessage message) {
        // The message is not read here; the whole record is forwarded to the local control
        // service.
        sendLocalControlPacket(packet);
    }

    @Override
    public final void onClientLocalControlTokenSet(Record packet,
                                                   ClientLocalControlTokenListMessage msg) {
        sendLocalControlPacket(packet);
    }

    @Override
    public final void onLocalControlCommand(Record packet,
                                            LocalControlCommandMessage message) {
        sendLocalControlPacket(packet);
    }

    // Hands the packet over to the local control service
    private void sendLocalControlPacket(final Record packet) {
        // Wraps the record in a PacketParcel so it can travel as an intent extra. The intent
        // carries action code 8 and the packet under the RelayLocalControlService keys, and is
        // delivered with startService.
        PacketParcel packetParcel = new PacketParcel(packet);
        Intent intentActivator = new Intent(agentService, LocalControlService.class);
        intentActivator.putExtra("RelayLocalControlService.action", 8);
        intentActivator.putExtra("RelayLocalControlService.packet", packetParcel);
        agentService.startService(intentActivator);
    }
}
