package com.ralrevik.android.wink.projectone.edison.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrevik.android.wink.start.Panel;
import com.ralrevik.android.wink.start.WifiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J9: Sensor.sendUpdate, which EdisonReceiver asks before it reports the sensor: at most every 15 minutes, then only a change past its threshold. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Panel.ThreadSleep.class, WifiStandIn.class})
public class SensorTest {
	@Test
	public void reportsByIntervalAndThreshold() throws Exception {
		Panel panel = new Panel();
		try {
			// the test asks the sensor as EdisonReceiver would, so the stand-in's notifications are off
			panel.edison.enableScan(false);
			Sensor sensor = (Sensor) LocalAttachedDevices.attachedDeviceFromEdisonDevice(RuntimeEnvironment.getApplication(), "3");
			panel.edison.setTemperature(21f);
			assertTrue(sensor.sendUpdate(true));
			panel.edison.setTemperature(23f);
			assertFalse(sensor.sendUpdate(true));
			// 15 minutes on
			sensor.mLastTimeStamp -= 15 * 60 * 1000;
			panel.edison.setTemperature(21.3f);
			assertFalse(sensor.sendUpdate(true));
			panel.edison.setTemperature(22f);
			assertTrue(sensor.sendUpdate(true));
		} finally {
			panel.stop();
		}
	}
}
