/*
 * Wraps a remote EdisonService binder so callers get plain return values instead of
 * RemoteException. The constructor starts an asynchronous bind, and the service field stays null
 * until onServiceConnected fills it. Until then each query returns a fallback value (0, -1, false,
 * null, an empty string or true, depending on the method), and each command does nothing. On
 * connection the manager calls activateDevice and then setNotifyEnabled(true). Group and device
 * calls forward straight to the binder, and the static instance field points at the most recently
 * bound manager.
 */
package com.cyteria.edisonservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public final class EdisonServiceManager {
	
	private Context context = null;
	/**
	 * Null until the connection callback runs; it is public, so callers can also reach the binder
	 * directly.
	 */
	public EdisonService service = null;
	
	public EdisonServiceManager(Context context) {
		this.context = context;
		bindService();
	}
	
	public static EdisonServiceManager instance = null;
	/**
	 * Binds by explicit package and class name with BIND_AUTO_CREATE, so the system starts the
	 * service if it is not already running. instance is set only when bindService does not throw,
	 * and the constructor ignores the returned flag.
	 */
	private boolean bindService() {
		try {
			Intent intent = new Intent();
			intent.setClassName("com.cyteria.edisonservice", "com.cyteria.edisonservice.EdisonService");
			context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
			
			instance = this;
			return true;
		}
		catch(Exception e){
			e.printStackTrace();
			Log.e("EdisonService", e.getMessage());
			return false;
		}
	}
	
	public float getVoltage() {
		if(service != null) {
			try {
				return service.getVoltage();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return 0.0f;
	}
	
	public float getCurrent() {
		if(service != null) {
			try {
				return service.getCurrent();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return 0.0f;
	}
	
	/**
	 * Returns -1 both when the service is unbound and when the remote call throws.
	 */
	public int getStatus(int groupId) {
		if(service != null) {
			try {
				return service.getStatus(groupId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	public void setEnabled(int groupId, boolean bEnable) {
		if(service != null) {
			try {
				service.setEnabled(groupId, bEnable);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isOn(int groupId) {
		if(service != null) {
			try {
				return service.isOn(groupId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Runs on connect: it converts the raw IBinder with Stub.asInterface and then activates the
	 * device and enables scanning. Those two calls see service already set, so they reach the
	 * binder.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder edisonService)
		{
			Log.i("EdisonService", "Edison service connected");
			
			service = EdisonService.Stub.asInterface(edisonService);
			
			new StringBuilder("mEdisonServiceIF=").append(service);

			EdisonServiceManager.this.activateDevice(60);
			EdisonServiceManager.this.setNotifyEnabled(true);
			
		}

		public void onServiceDisconnected(ComponentName className)
		{	
		}
	};
	
	/**
	 * Catches any Exception, not only RemoteException, and returns null when unbound or on
	 * failure, so callers must null-check the array.
	 */
	public EdisonDevice[] getDevices() {
		EdisonDevice[] devices = null;
		if(service != null) {
			try {
				devices = service.getDevices();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return devices;
	}
	
	public EdisonDevice getDevice(long deviceId) {
		EdisonDevice device = null;
		if(service != null) {
			try {
				device = service.getDevice(deviceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return device;
	}
	
	/**
	 * Starts from an empty string, so a missing binder or a thrown call yields "" rather than
	 * null.
	 */
	public String getDeviceName(long deviceId) {
		String name = "";
		if(service != null) {
			try {
				name = service.getDeviceName(deviceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return name;
	}
	
	public String getDeviceInfo(long deviceId) {
		String info = "";
		if(service != null) {
			try {
				info = service.getDeviceInfo(deviceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return info;
	}
	
	/**
	 * Synchronized on this manager, like the other setters, so concurrent writes through one
	 * manager reach the binder one at a time. A null value is dropped without a call.
	 */
	public synchronized void setPropertyValue(int propertyId, String value) {
		try {
			if(service != null && value != null)
				service.setPropertyValue(propertyId, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized boolean setName(int deviceId, String name) {
		boolean result = false;
		try {
			if(service != null && name != null)
				result = service.setDeviceName(deviceId, name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public boolean removeDevice(long deviceId) {
		boolean result = false;
		try {
			if(service != null)
				result = service.removeDevice(deviceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Starts at true, so with no binder this reports success; only a RemoteException turns the
	 * result to false.
	 */
	public boolean activateDevice(int nDeviceType){
		boolean result = true;
		if(service != null) {
			try {
				result = service.activateDevice(nDeviceType);
			} catch (RemoteException e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Forwards to the service's reset call and follows the same fallback rule as activateDevice:
	 * true when unbound, false on RemoteException.
	 */
	public boolean startService() {
		boolean result = true;
		if(service != null) {
			try {
				result = service.reset();
			} catch (RemoteException e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}
	
	// create a new device group
	public int createGroup(String name) {
		// Returns the id the service gives the new group, or -1 when unbound, when name is null or
		// when the call throws.
		try {
			if(service != null && name != null) {
				return service.createGroup(name);
			}
		} catch(Exception e) {
			Log.e("EdisonService", "Error create group:" + e.getMessage());
		}
		return -1;
	}
	
	// remove a device group
	public boolean removeGroup(int groupId) {
		try {
			if(service != null) {
				return service.removeGroup(groupId);
			}
		} catch(Exception e) {
			Log.e("EdisonService", "Error remove group:" + e.getMessage());
		}
		return false;
	}
	
	// add a slave device into a group
	public boolean addDeviceToGroup(int groupId, long deviceId) {
		try {
			if(service != null) {
				return service.attachDevice(groupId, deviceId);
			}
		} catch(Exception e) {
			Log.e("EdisonService", "Error add device into group:" + e.getMessage());
		}
		return false;
	}
	
	// remove a slave device from a group
	public boolean removeDeviceFromGroup(int groupId, long deviceId) {
		try {
			if(service != null) {
				return service.detachDevice(groupId, deviceId);
			}
		} catch(Exception e) {
			Log.e("EdisonService", "Error removeDeviceFromGroup:" + e.getMessage());
		}
		return false;
	}
	
	// change value of a group
	public synchronized boolean changeGroupValue(int groupId, String address, String value) {
		try {
			if(service != null && address != null && value != null) {
				return service.changeGroupValue(groupId, address, value);
			}
		} catch(Exception e) {
			Log.e("EdisonService", "Error changeGroupValue:" + e.getMessage());
		}
		return false;
	}
	
	// get group list of this gateway
	public EdisonGroup[] getGroups() {
		EdisonGroup[] groups = null;
		try {
			if(service != null) {
				groups = service.getGroups();
			}
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("EdisonService", "Error query group_list: " + e.getMessage());
		}
		return groups;
	}
	
	/**
	 * Returns true when unbound. Once bound, the result is preset to false so that a swallowed
	 * RemoteException reports failure; the flag is passed to the service's enableScan.
	 */
	public synchronized boolean setNotifyEnabled(boolean bEnable) {
		boolean result = true;
		if(service != null) {
			result = false;
			try {
				result = service.enableScan(bEnable);
			} catch (RemoteException e) {
			}
		}
		return result;
	}
	
	public void setScreenState(boolean on) {
		if(service != null) {
			try {
				service.setScreenState(on);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
