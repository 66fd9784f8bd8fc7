package com.ralrevik.android.wink.projectone.edison;

import static com.ralrevik.android.wink.hubagent.CloudCommandsTest.light;
import static com.ralrevik.android.wink.hubagent.CloudCommandsTest.setUpPanel;
import static com.ralrevik.android.wink.hubagent.CloudCommandsTest.waitFor;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.ralrevik.android.wink.start.Panel;
import com.ralrevik.android.wink.start.WifiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Objects;

/** J9: EdisonReceiver.handleButtonPress by load, robot and scene; the sensor's reports by Sensor.sendUpdate's rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Panel.ThreadSleep.class, WifiStandIn.class})
public class ButtonPressTest {
	@Test
	public void buttonsAndTheSensor() throws Exception {
		Panel panel = setUpPanel();
		try {
			// the top button's load is dumb: its relay toggles and the cloud hears of it
			panel.run("press 1");
			waitFor(panel, 3, () -> panel.edison.getStatus(1) == 1 && panel.cloud.reading(1).get("powered").getAsBoolean());
			// the bottom one's is smart, with a tapt robot: the robot's light toggles through the cloud, not the relay
			String lamp = light(panel, "OnOff");
			panel.run("press 2");
			waitFor(panel, 3, () -> !lamp.equals(light(panel, "OnOff")));
			assertEquals(1, panel.edison.getStatus(2));
			// the first sensor reading goes to the cloud
			panel.run("temperature 21");
			waitFor(panel, 3, () -> "21.0".equals(panel.cloud.agent.reported(3).get(1L)));
			// the phone app puts a shortcut on the bottom button; the panel sees it when the screen wakes
			panel.run("cloud scene 5");
			// after the 15 minutes the sensor waits between reports (the screen sleeps meanwhile)
			ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
			panel.run("wait 3");
			panel.run("temperature 21.3");
			panel.run("wait 1");
			assertEquals("21.0", panel.cloud.agent.reported(3).get(1L));
			panel.run("temperature 22");
			waitFor(panel, 3, () -> "22.0".equals(panel.cloud.agent.reported(3).get(1L)));
			panel.run("proximity");
			panel.run("wait 1.2");
			panel.run("proximity");
			panel.run("wait 3");
			// a button whose robot runs a scene sends press and release; the cloud runs the scene
			panel.run("cloud set 6 1 OFF");
			waitFor(panel, 3, () -> "0".equals(light(panel, "OnOff")));
			JsonElement pressed = panel.cloud.reading(5).get("pressed_updated_at");
			panel.run("press 2");
			waitFor(panel, 3, () -> !Objects.equals(pressed, panel.cloud.reading(5).get("pressed_updated_at")) && "1".equals(light(panel, "OnOff")));
		} finally {
			panel.stop();
		}
	}
}
