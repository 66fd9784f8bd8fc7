package com.cyteria.edisonservice;

import com.cyteria.edisonservice.EdisonDevice;
import com.cyteria.edisonservice.EdisonGroup;

/** The panel's hardware service: relays, buttons, sensor and the Zigbee radio. */
interface EdisonService {
    float getVoltage();
    float getCurrent();
    int getStatus(int groupId);
    void setEnabled(int groupId, boolean enable);
    boolean isOn(int groupId);

    EdisonDevice[] getDevices();
    EdisonDevice getDevice(long deviceId);
    String getDeviceName(long deviceId);
    boolean setDeviceName(int deviceId, String name);
    boolean removeDevice(long deviceId);
    String getDeviceInfo(long deviceId);
    void setPropertyValue(int propertyId, String value);

    boolean activateDevice(int deviceType);
    boolean reset();
    boolean enableScan(boolean enable);

    int createGroup(String name);
    boolean removeGroup(int groupId);
    boolean attachDevice(int groupId, long deviceId);
    boolean detachDevice(int groupId, long deviceId);
    boolean changeGroupValue(int groupId, String address, String value);
    EdisonGroup[] getGroups();

    void setScreenState(boolean on);
    void launchScript();
}
