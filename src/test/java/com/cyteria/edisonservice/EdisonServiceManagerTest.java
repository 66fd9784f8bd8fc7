/*
 * Checks that EdisonServiceManager binds the Edison service and that its calls cross the binder
 * proxy. Robolectric is told to hand the Relays stub to a bindService for the named component. The
 * manager answers -1 until the main looper delivers the connection, after which setEnabled and
 * getStatus reach the stub's on array.
 */
package com.cyteria.edisonservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.IInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EdisonServiceManagerTest {

	/** The bound service; it hides its local interface so calls go through the generated proxy. */
	static class Relays extends EdisonService.Stub {
		/**
		 * Relay state for group ids 0 to 2; any other id throws ArrayIndexOutOfBoundsException
		 * inside the stub.
		 */
		final boolean[] on = new boolean[3];

		@Override
		public IInterface queryLocalInterface(String descriptor) {
			// With null here, the Stub's asInterface wraps the binder in a Proxy instead of
			// returning this object, so every call is marshalled through a Parcel.
			return null;
		}

		/**
		 * Only getStatus and setEnabled carry behaviour; the other methods return fixed values.
		 */
		@Override public int getStatus(int groupId) { return on[groupId] ? 1 : 0; }
		@Override public void setEnabled(int groupId, boolean enable) { on[groupId] = enable; }
		@Override public float getVoltage() { return 0; }
		@Override public float getCurrent() { return 0; }
		@Override public boolean isOn(int groupId) { return false; }
		@Override public EdisonDevice[] getDevices() { return null; }
		@Override public EdisonDevice getDevice(long deviceId) { return null; }
		@Override public String getDeviceName(long deviceId) { return null; }
		@Override public boolean setDeviceName(int deviceId, String name) { return false; }
		@Override public boolean removeDevice(long deviceId) { return false; }
		@Override public String getDeviceInfo(long deviceId) { return null; }
		@Override public void setPropertyValue(int propertyId, String value) { }
		@Override public boolean activateDevice(int deviceType) { return true; }
		@Override public boolean reset() { return true; }
		@Override public boolean enableScan(boolean enable) { return true; }
		@Override public int createGroup(String name) { return 0; }
		@Override public boolean removeGroup(int groupId) { return false; }
		@Override public boolean attachDevice(int groupId, long deviceId) { return false; }
		@Override public boolean detachDevice(int groupId, long deviceId) { return false; }
		@Override public boolean changeGroupValue(int groupId, String address, String value) { return false; }
		@Override public EdisonGroup[] getGroups() { return null; }
		@Override public void setScreenState(boolean on) { }
		@Override public void launchScript() { }
	}

	@Test
	public void bindsTheEdisonServiceAndHandsCallsThroughTheProxy() {
		Application app = RuntimeEnvironment.getApplication();
		Relays relays = new Relays();
		// This stub is handed over only for a bind to this same package and class name.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.cyteria.edisonservice", "com.cyteria.edisonservice.EdisonService"), relays);

		EdisonServiceManager manager = new EdisonServiceManager(app);
		// Before the main looper runs, the connection callback has not been delivered, so the
		// manager has no service yet and reports -1.
		assertEquals(-1, manager.getStatus(2));
		// Running the queued work delivers the connection and sets manager.service.
		shadowOf(Looper.getMainLooper()).idle();

		// A class name ending in "Proxy" shows the manager went through asInterface rather than
		// holding the Relays object itself.
		assertTrue(manager.service.getClass().getName().endsWith("Proxy"));
		manager.setEnabled(2, true);
		assertTrue(relays.on[2]);
		// Group 2 reads 1 through the proxy while untouched group 1 stays 0, so setEnabled changed
		// only its own group.
		assertEquals(1, manager.getStatus(2));
		assertEquals(0, manager.getStatus(1));
	}
}
