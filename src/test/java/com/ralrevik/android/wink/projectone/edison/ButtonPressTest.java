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

/** J9: EdisonReceiver.handleButtonPress by load, robot and scene; the sensor reported to the cloud. */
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
			panel.run("wait 0.5");
			waitFor(panel, 3, () -> panel.edison.getStatus(1) == 1 && panel.cloud.reading(1).get("powered").getAsBoolean());
			// the bottom one's is smart, with a tapt robot: the robot's light toggles through the cloud, not the relay
			panel.run("press 2");
			panel.run("wait 0.5");
			waitFor(panel, 3, () -> "1".equals(light(panel, "OnOff")) && panel.cloud.reading(6).get("powered").getAsBoolean());
			panel.run("press 2");
			panel.run("wait 0.5");
			waitFor(panel, 3, () -> "0".equals(light(panel, "OnOff")) && !panel.cloud.reading(6).get("powered").getAsBoolean());
			assertEquals(1, panel.edison.getStatus(2));
			// the sensor's reading goes to the cloud (SensorTest has its rules)
			panel.run("temperature 21");
			waitFor(panel, 3, () -> "21.0".equals(panel.cloud.agent.reported(3).get(1L)));
			// the phone app puts a shortcut on the bottom button; the panel reads it when its main screen resumes from sleep
			panel.run("cloud scene 5");
			ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
			panel.run("wait 1");
			panel.run("tap container");
			panel.run("wait 3");
			// a button whose robot runs a scene sends press and release; the cloud runs the scene
			JsonElement pressed = panel.cloud.reading(5).get("pressed_updated_at");
			panel.run("press 2");
			waitFor(panel, 3, () -> !Objects.equals(pressed, panel.cloud.reading(5).get("pressed_updated_at")) && "1".equals(light(panel, "OnOff")));
		} finally {
			panel.stop();
		}
	}
}
