package com.ralrevik.android.wink.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the panel's Wi-Fi (its WifiManager, and the ConnectivityManager state a connection
 * sets): networks put in range with inRange show in a scan (SCAN_RESULTS_AVAILABLE_ACTION); a
 * network the app adds and enables is joined when it is in range and its key matches (WPA-PSK
 * with the password, or open). Then the connection info has its SSID, the active network is Wi-Fi
 * and connected, DHCP gives this machine's loopback address (what localhost resolves to) with
 * netmask 255.0.0.0, and CONNECTIVITY_ACTION is sent. Anything else leaves the panel unconnected.
 * The state is the device's, shared by every WifiManager the app gets.
 */
@Implements(WifiManager.class)
public class WifiStandIn extends ShadowWifiManager {
	/** The device's Wi-Fi: a new application (each test, each start) is a fresh device. */
	private static final class Device {
		final Application app = RuntimeEnvironment.getApplication();
		/** SSID to password; null for an open network. */
		final Map<String, String> inRange = new LinkedHashMap<String, String>();
		List<ScanResult> scanned = new ArrayList<ScanResult>();
		WifiInfo connection;
		DhcpInfo dhcp;
	}

	private static Device device;

	/** Callers hold the class's lock. */
	private static Device device() {
		if(device == null || device.app != RuntimeEnvironment.getApplication())
			device = new Device();
		return device;
	}

	/** Puts a network in range: open for a null password, else WPA-PSK with it. */
	public static synchronized void inRange(String ssid, String password) {
		device().inRange.put(ssid, password);
	}

	@Implementation
	protected boolean startScan() {
		List<ScanResult> results = new ArrayList<ScanResult>();
		synchronized(WifiStandIn.class) {
			for(Map.Entry<String, String> network : device().inRange.entrySet())
				results.add(ShadowScanResult.newInstance(network.getKey(), String.format("02:00:00:00:00:%02x", results.size() + 1),
						network.getValue() == null ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]", -50, 2437));
			device().scanned = results;
		}
		broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		return true;
	}

	@Implementation
	protected List<ScanResult> getScanResults() {
		synchronized(WifiStandIn.class) {
			return new ArrayList<ScanResult>(device().scanned);
		}
	}

	@Implementation
	protected boolean enableNetwork(int netId, boolean attemptConnect) {
		super.enableNetwork(netId, attemptConnect);
		WifiConfiguration config = getWifiConfiguration(netId);
		if(attemptConnect && config != null && matches(config))
			join(config, netId);
		return true;
	}

	@Implementation
	protected WifiInfo getConnectionInfo() {
		synchronized(WifiStandIn.class) {
			if(device().connection != null)
				return device().connection;
		}
		return super.getConnectionInfo();
	}

	@Implementation
	protected DhcpInfo getDhcpInfo() {
		synchronized(WifiStandIn.class) {
			if(device().dhcp != null)
				return device().dhcp;
		}
		return super.getDhcpInfo();
	}

	/** In range, and the key the app gives is the network's. */
	private static synchronized boolean matches(WifiConfiguration config) {
		String ssid = config.SSID == null ? null : config.SSID.replaceAll("^\"|\"$", "");
		if(!device().inRange.containsKey(ssid))
			return false;
		String password = device().inRange.get(ssid);
		if(password == null)
			return config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) && config.wepKeys[0] == null;
		return config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) && ("\"" + password + "\"").equals(config.preSharedKey);
	}

	private static void join(WifiConfiguration config, int netId) {
		InetAddress address;
		try {
			address = InetAddress.getByName("localhost");
		} catch(Exception e) {
			throw new IllegalStateException("localhost does not resolve", e);
		}
		byte[] ip = address.getAddress();
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadowInfo = shadowOf(info);
		shadowInfo.setSSID(config.SSID.replaceAll("^\"|\"$", ""));
		shadowInfo.setNetworkId(netId);
		shadowInfo.setInetAddress(address);
		DhcpInfo lease = new DhcpInfo();
		// DhcpInfo holds an address with its first byte lowest
		lease.ipAddress = (ip[0] & 0xff) | (ip[1] & 0xff) << 8 | (ip[2] & 0xff) << 16 | (ip[3] & 0xff) << 24;
		lease.netmask = 0xff; // 255.0.0.0
		synchronized(WifiStandIn.class) {
			device().connection = info;
			device().dhcp = lease;
		}
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
	}

	/** Sent from the main thread, as the system's are, whichever thread the app called from. */
	private static void broadcast(final Intent intent) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// the system's connectivity broadcast is sticky: a receiver registered later gets the last one
				if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
					RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
				else
					RuntimeEnvironment.getApplication().sendBroadcast(intent);
			}
		});
	}
}
