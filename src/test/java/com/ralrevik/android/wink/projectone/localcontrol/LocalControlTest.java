package com.ralrevik.android.wink.projectone.localcontrol;

import static com.ralrevik.android.wink.hubagent.CloudCommandsTest.light;
import static com.ralrevik.android.wink.hubagent.CloudCommandsTest.setUpPanel;
import static com.ralrevik.android.wink.hubagent.CloudCommandsTest.waitFor;

import com.ralrevik.android.wink.start.Panel;
import com.ralrevik.android.wink.start.WifiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J10: a phone on the LAN controls the panel through the local-control daemon (LocalControlService, LocalControlDispatch). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Panel.ThreadSleep.class, WifiStandIn.class})
public class LocalControlTest {
	@Test
	public void theLanSwitchesRelaysAndLightsAndThePanelReconnectsAndResetsIt() throws Exception {
		Panel panel = setUpPanel();
		try {
			waitFor(panel, 25, () -> panel.lan.state(2) != null);
			// relay 2 is on after the setup: the new state goes to the daemon and the cloud
			panel.run("lan set 2 2 FALSE");
			waitFor(panel, 3, () -> panel.edison.getStatus(2) == 0 && "FALSE".equals(panel.lan.state(2).get(2L))
					&& !panel.cloud.reading(2).get("powered").getAsBoolean());
			panel.run("lan set 6 1 OFF");
			waitFor(panel, 3, () -> "0".equals(light(panel, "OnOff")) && "OFF".equals(panel.lan.state(6).get(1L)));
			panel.run("lan stop");
			panel.run("lan start");
			waitFor(panel, 8, () -> panel.lan.state(2) != null);
			// the cloud's local-control id request goes through the panel to the daemon
			panel.run("cloud lan id 6 7");
			waitFor(panel, 3, () -> "7".equals(panel.lan.remoteId("6")));
		} finally {
			panel.stop();
		}
	}
}
