package com.ralrevik.android.wink.hubagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyteria.edisonservice.EdisonGroup;
import com.ralrevik.android.wink.start.Panel;
import com.ralrevik.android.wink.start.WifiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.BooleanSupplier;

/** J8: what the user changes in the phone app reaches the panel as agent records, through HubAgentDispatcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Panel.ThreadSleep.class, WifiStandIn.class})
public class CloudCommandsTest {
	public static Panel setUpPanel() throws Exception {
		return new Panel().run(Panel.SET_UP);
	}

	/** Waits (the start's wait, 0.2 s at a time) until the condition holds, at most the seconds given. */
	public static void waitFor(Panel panel, double seconds, BooleanSupplier condition) throws Exception {
		for(double waited = 0; !condition.getAsBoolean() && waited < seconds; waited += 0.2)
			panel.run("wait 0.2");
		assertTrue(condition.getAsBoolean());
	}

	public static String light(Panel panel, String property) {
		return panel.edison.getDevice(6).findProperty(property).model;
	}

	@Test
	public void relaysLightsAndGroupsFollowTheCloud() throws Exception {
		Panel panel = setUpPanel();
		try {
			// an empty attribute list toggles the relay, and its new state goes back to the cloud
			assertEquals(0, panel.edison.getStatus(1));
			panel.run("cloud set 1");
			waitFor(panel, 3, () -> panel.edison.getStatus(1) == 1 && panel.cloud.reading(1).get("powered").getAsBoolean());
			panel.run("cloud set 1 2 FALSE");
			waitFor(panel, 3, () -> panel.edison.getStatus(1) == 0 && !panel.cloud.reading(1).get("powered").getAsBoolean());
			panel.run("cloud set 6 1 ON 2 100");
			waitFor(panel, 3, () -> "1".equals(light(panel, "OnOff")) && "100".equals(light(panel, "Level")));
			// switching it on alone keeps its level
			panel.run("cloud set 6 1 OFF");
			waitFor(panel, 3, () -> "0".equals(light(panel, "OnOff")));
			panel.run("cloud set 6 1 ON");
			waitFor(panel, 3, () -> "1".equals(light(panel, "OnOff")));
			assertEquals("100", light(panel, "Level"));
			panel.run("cloud group add Kitchen");
			panel.run("cloud group attach 1 6");
			panel.run("cloud group set 1 1 OFF");
			waitFor(panel, 3, () -> "0".equals(light(panel, "OnOff")));
			EdisonGroup[] groups = panel.edison.getGroups();
			assertEquals(1, groups.length);
			assertEquals(Long.valueOf(6), groups[0].getDeviceId(0));
			panel.run("cloud group delete 1");
			waitFor(panel, 3, () -> panel.edison.getGroups().length == 0);
		} finally {
			panel.stop();
		}
	}
}
