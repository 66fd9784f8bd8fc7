package com.cyteria.edisonservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the panel's hardware service com.cyteria.edisonservice.EdisonService (a service of
 * the panel's own firmware, served by no registry), kept in memory: the two relays (1 top, 2
 * bottom), the two buttons (switch index 1 top, 2 bottom), the temperature/humidity sensor, the
 * Zigbee devices and groups. Changes are announced to the app with the
 * com.cyteria.edisonservice.DATA_CHANGE_NOTIFY broadcast (int extras Reason, Param1, Param2).
 * The public press/proximity/setTemperature/setHumidity act on the panel as a person would.
 */
public class EdisonServiceStandIn extends EdisonService.Stub {
	private static final String ACTION_DATA_CHANGE_NOTIFY = "com.cyteria.edisonservice.DATA_CHANGE_NOTIFY";

	private static final int REASON_TEMPERATURE = 100;
	private static final int REASON_HUMIDITY = 101;
	private static final int REASON_PROXIMITY = 102;
	private static final int REASON_SWITCH = 103;
	private static final int REASON_NEW_DEVICE = 200;
	private static final int REASON_DEVICE_GONE = 201;
	private static final int REASON_DEVICE_DATA_CHANGED = 202;
	private static final int REASON_PAIRING_STARTED = 300;
	private static final int REASON_PAIRING_STOPPED = 301;

	/** How long a press holds the button down before it is released. */
	private static final long PRESS_TIME = 200;
	/** How long the Zigbee radio stays open for joining after reset(). */
	private static final long PAIRING_TIME = 60000;

	private final Context context;
	private final Handler handler;

	// index 1 = top, 2 = bottom; index 0 unused
	private final boolean[] relays = new boolean[3];
	private final boolean[] buttons = new boolean[3];
	private float temperature = 20.0f;
	private float humidity = 40.0f;
	private boolean notifyEnabled = false;
	private int deviceType = 0;

	// Zigbee devices and their {"ManufacturerCode","ProductCode","GangId"} info, by device id.
	// Only a device joining while pairing adds to them: the lights in range join while the radio is open.
	private final Map<Long, EdisonDevice> devices = new LinkedHashMap<Long, EdisonDevice>();
	private final Map<Long, String> deviceInfo = new LinkedHashMap<Long, String>();
	private final List<String> lightsInRange = new ArrayList<String>();
	private boolean radioOpen = false;
	private long nextDeviceId = 6; // 1-5 are the panel's own relays, sensor and buttons
	private int nextPropertyId = 1;

	private final Map<Integer, String> groupNames = new LinkedHashMap<Integer, String>();
	private final Map<Integer, List<Long>> groupMembers = new LinkedHashMap<Integer, List<Long>>();
	private int nextGroupId = 1;

	public EdisonServiceStandIn(Context context) {
		this.context = context;
		this.handler = new Handler(context.getMainLooper());
	}

	// ---- what a person does to the panel ----

	/** Presses button 1 (top) or 2 (bottom) and releases it PRESS_TIME later, each with Reason 103. */
	public synchronized void press(final int button) {
		if(button < 1 || button > 2)
			return;
		buttons[button] = true;
		sendNotify(REASON_SWITCH, button, 0);
		handler.postDelayed(new Runnable() {
			public void run() {
				synchronized(EdisonServiceStandIn.this) {
					buttons[button] = false;
					sendNotify(REASON_SWITCH, button, 0);
				}
			}
		}, PRESS_TIME);
	}

	/** Someone moves in front of the proximity sensor. */
	public void proximity() {
		sendNotify(REASON_PROXIMITY, 0, 0);
	}

	public synchronized void setTemperature(float celsius) {
		temperature = celsius;
		sendNotify(REASON_TEMPERATURE, 0, 0);
	}

	public synchronized void setHumidity(float percent) {
		humidity = percent;
		sendNotify(REASON_HUMIDITY, 0, 0);
	}

	/** A Zigbee light is switched on in range: it joins when the radio is open for joining. */
	public synchronized void bulb(String name) {
		lightsInRange.add(name);
		if(radioOpen)
			join();
	}

	/** The lights in range join as the firmware adds them: the device with OnOff and Level, then Reason 200. */
	private void join() {
		for(String name : lightsInRange) {
			EdisonDevice device = new EdisonDevice();
			device.id = nextDeviceId++;
			device.name = name;
			device.address = String.format("00:17:88:01:00:%02x:%02x:%02x", device.id >> 16 & 0xff, device.id >> 8 & 0xff, device.id & 0xff);
			device.model = "ZigBee_Lighting";
			device.version = "1";
			addProperty(device, "OnOff", "1");
			addProperty(device, "Level", "255");
			devices.put(device.id, device);
			deviceInfo.put(device.id, "{\"ManufacturerCode\":\"0x100b\",\"ProductCode\":\"0x0100\",\"GangId\":\"0x00\"}");
			System.out.println("edison: light " + name + " joined as device " + device.id);
			sendNotify(REASON_NEW_DEVICE, (int) device.id, 0);
		}
		lightsInRange.clear();
	}

	private void addProperty(EdisonDevice device, String name, String value) {
		EdisonDevice.Property property = device.new Property();
		property.id = nextPropertyId++;
		property.name = name;
		property.model = value;
		device.properties.add(property);
	}

	private void sendNotify(int reason, int param1, int param2) {
		// enableScan(false) silences the notifications
		if(!notifyEnabled)
			return;
		Intent intent = new Intent(ACTION_DATA_CHANGE_NOTIFY);
		intent.putExtra("Reason", reason);
		intent.putExtra("Param1", param1);
		intent.putExtra("Param2", param2);
		context.sendBroadcast(intent);
	}

	// ---- sensor, relays and buttons ----

	public synchronized float getVoltage() {
		return temperature;
	}

	public synchronized float getCurrent() {
		return humidity;
	}

	public synchronized int getStatus(int relay) {
		if(relay < 1 || relay > 2)
			return -1;
		return relays[relay] ? 1 : 0;
	}

	/** Relays send no change notification; callers report the new state themselves. */
	public synchronized void setEnabled(int relay, boolean enable) {
		if(relay >= 1 && relay <= 2) {
			relays[relay] = enable;
			System.out.println("edison: relay " + relay + (enable ? " on" : " off"));
		}
	}

	public synchronized boolean isOn(int button) {
		return button >= 1 && button <= 2 && buttons[button];
	}

	// ---- Zigbee devices ----

	/** Devices go out as copies, as they would through the binder. */
	public synchronized EdisonDevice[] getDevices() {
		EdisonDevice[] result = new EdisonDevice[devices.size()];
		int i = 0;
		for(EdisonDevice device : devices.values())
			result[i++] = copy(device);
		return result;
	}

	public synchronized EdisonDevice getDevice(long deviceId) {
		EdisonDevice device = devices.get(deviceId);
		return device != null ? copy(device) : null;
	}

	public synchronized String getDeviceName(long deviceId) {
		EdisonDevice device = devices.get(deviceId);
		return device != null ? device.name : null;
	}

	public synchronized boolean setDeviceName(int deviceId, String name) {
		EdisonDevice device = devices.get((long) deviceId);
		if(device == null)
			return false;
		device.name = name;
		return true;
	}

	public synchronized boolean removeDevice(long deviceId) {
		if(devices.remove(deviceId) == null)
			return false;
		System.out.println("edison: device " + deviceId + " removed");
		deviceInfo.remove(deviceId);
		System.out.println("edison: device " + deviceId + " removed");
		for(List<Long> members : groupMembers.values())
			members.remove(deviceId);
		sendNotify(REASON_DEVICE_GONE, (int) deviceId, 0);
		return true;
	}

	public synchronized String getDeviceInfo(long deviceId) {
		String info = deviceInfo.get(deviceId);
		return info != null ? info : "";
	}

	/** Writes the value to the property with this id, on whichever device holds it. */
	public synchronized void setPropertyValue(int propertyId, String value) {
		for(EdisonDevice device : devices.values()) {
			for(EdisonDevice.Property property : device.properties) {
				if(property.id == propertyId) {
					property.model = value;
					System.out.println("edison: light " + device.name + " " + property.name + " " + value);
					sendNotify(REASON_DEVICE_DATA_CHANGED, (int) device.id, 0);
					return;
				}
			}
		}
	}

	// ---- radio ----

	/** The kind of device the radio admits while pairing. */
	public synchronized boolean activateDevice(int deviceType) {
		this.deviceType = deviceType;
		return true;
	}

	/** Opens the radio for joining (Reason 300) and closes it PAIRING_TIME later (Reason 301). */
	public synchronized boolean reset() {
		handler.removeCallbacks(stopPairing);
		System.out.println("edison: pairing started for device type " + deviceType);
		radioOpen = true;
		sendNotify(REASON_PAIRING_STARTED, 0, 0);
		handler.postDelayed(stopPairing, PAIRING_TIME);
		handler.post(new Runnable() {
			public void run() {
				synchronized(EdisonServiceStandIn.this) {
					if(radioOpen)
						join();
				}
			}
		});
		return true;
	}

	private final Runnable stopPairing = new Runnable() {
		public void run() {
			synchronized(EdisonServiceStandIn.this) {
				System.out.println("edison: pairing stopped");
				radioOpen = false;
				sendNotify(REASON_PAIRING_STOPPED, 0, 0);
			}
		}
	};

	public synchronized boolean enableScan(boolean enable) {
		notifyEnabled = enable;
		return true;
	}

	// ---- groups ----

	public synchronized int createGroup(String name) {
		int groupId = nextGroupId++;
		groupNames.put(groupId, name);
		groupMembers.put(groupId, new ArrayList<Long>());
		System.out.println("edison: group " + groupId + " " + name + " created");
		return groupId;
	}

	public synchronized boolean removeGroup(int groupId) {
		groupNames.remove(groupId);
		System.out.println("edison: group " + groupId + " removed");
		return groupMembers.remove(groupId) != null;
	}

	public synchronized boolean attachDevice(int groupId, long deviceId) {
		List<Long> members = groupMembers.get(groupId);
		if(members == null || !devices.containsKey(deviceId) || members.contains(deviceId))
			return false;
		members.add(deviceId);
		System.out.println("edison: device " + deviceId + " joined group " + groupId);
		return true;
	}

	public synchronized boolean detachDevice(int groupId, long deviceId) {
		List<Long> members = groupMembers.get(groupId);
		return members != null && members.remove(deviceId);
	}

	/** Sets the property named address (e.g. "OnOff", "Level") on every member that has it. */
	public synchronized boolean changeGroupValue(int groupId, String address, String value) {
		List<Long> members = groupMembers.get(groupId);
		if(members == null)
			return false;
		for(Long deviceId : members) {
			EdisonDevice.Property property = devices.get(deviceId).findProperty(address);
			if(property != null) {
				property.model = value;
				System.out.println("edison: group " + groupId + ": light " + devices.get(deviceId).name + " " + address + " " + value);
				sendNotify(REASON_DEVICE_DATA_CHANGED, deviceId.intValue(), 0);
			}
		}
		return true;
	}

	/** EdisonGroup keeps its ids private, so each group is built the way the binder delivers it. */
	public synchronized EdisonGroup[] getGroups() {
		EdisonGroup[] result = new EdisonGroup[groupMembers.size()];
		int i = 0;
		for(Map.Entry<Integer, List<Long>> entry : groupMembers.entrySet()) {
			Parcel parcel = Parcel.obtain();
			parcel.writeInt(entry.getKey());
			parcel.writeString(groupNames.get(entry.getKey()));
			parcel.writeInt(entry.getValue().size());
			for(Long deviceId : entry.getValue())
				parcel.writeLong(deviceId);
			parcel.setDataPosition(0);
			result[i++] = EdisonGroup.CREATOR.createFromParcel(parcel);
			parcel.recycle();
		}
		return result;
	}

	// ---- panel ----

	/** The panel's screen, as the app last set it. */
	public volatile boolean screenOn = true;

	public void setScreenState(boolean on) {
		screenOn = on;
		System.out.println("edison: screen " + (on ? "on" : "off"));
	}

	/** Running the downloaded update script is the firmware's work; the stand-in runs nothing. */
	public void launchScript() {
		System.out.println("edison: launchScript: no script is run by the stand-in");
	}

	private static EdisonDevice copy(EdisonDevice device) {
		Parcel parcel = Parcel.obtain();
		device.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		EdisonDevice result = EdisonDevice.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return result;
	}
}
