/*
 * Defines a handler that sends commands to devices over a local route. Callers can check isOnline,
 * supportsDevice and supportsState before sending a command to one device or to several at once.
 */
package com.ralrevik.android.wink.api.local;

import android.content.Context;

import com.ralrevik.android.wink.api.ObjectState;
import com.ralrevik.android.wink.api.WinkDevice;
import com.ralrevik.android.wink.api.BaseResponseHandler;

import java.util.List;

public interface LocalDeviceHandler {
    boolean isOnline();

    String getId();

    boolean supportsDevice(WinkDevice device);

    boolean supportsState(ObjectState state);

    void sendCommand(Context context, final WinkDevice device, String command,
                     final WinkDevice.DeviceCallback deviceCallback);

    void sendCommandToAll(Context context, final List<WinkDevice> devices, ObjectState desiredState, String command,
                          DeviceListCallback devicesCallback);

    void reset();

    /**
     * Adds a hook that reports the devices found during a multi-device send.
     */
    abstract class DeviceListCallback extends BaseResponseHandler {
        public abstract void onDevicesFound(List<WinkDevice> winkDevices);
    }
}
