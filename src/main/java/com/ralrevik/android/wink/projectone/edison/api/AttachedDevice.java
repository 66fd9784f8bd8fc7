/*
 * Common contract for devices reported to the agent. Each device exposes a name, type and
 * manufacturer id, builds details and attribute messages from its current state, accepts incoming
 * state messages and takes Edison device-change callbacks.
 */
package com.ralrevik.android.wink.projectone.edison.api;

import android.content.Context;

import com.message.protocol.MessageTypes;
import com.cyteria.edisonservice.EdisonDevice;

import java.util.List;

public interface AttachedDevice {
    public String getName();
    public String getType();
    public EdisonDevice getEdisonDevice();
    public void setState(Context context, MessageTypes.DeviceStateMessage message);
    public void onStateChanged(EdisonDevice device);
    public MessageTypes.DeviceDetailsMessage getDeviceDetails();
    public List<MessageTypes.DeviceAttributeMessage> getAgentAttributes(Context context);
    public String getManufacturerId();
}
