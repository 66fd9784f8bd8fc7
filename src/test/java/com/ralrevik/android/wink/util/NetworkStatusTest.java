package com.ralrevik.android.wink.util;

import static com.ralrevik.android.wink.hubagent.CloudCommandsTest.setUpPanel;
import static com.ralrevik.android.wink.hubagent.CloudCommandsTest.waitFor;

import com.ralrevik.android.wink.start.Panel;
import com.ralrevik.android.wink.start.WifiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J26: the Wi-Fi goes down: the agent's NO_NETWORK reaches BaseActivity's offline alert; back up, it reconnects and clears it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Panel.ThreadSleep.class, WifiStandIn.class})
public class NetworkStatusTest {
	@Test
	public void offlineAlertComesAndGoes() throws Exception {
		Panel panel = setUpPanel();
		String offline = RuntimeEnvironment.getApplication().getString(com.ralrevik.android.wink.projectone.R.string.wink_core_network_no_network_text);
		try {
			panel.run("network off");
			// the agent waits 60 s before it says NO_NETWORK; someone in front of the panel keeps the screen awake
			for(int i = 0; i < 3; i++) {
				panel.run("proximity");
				panel.run("wait 20");
			}
			waitFor(panel, 5, () -> panel.screen().contains(offline));
			panel.run("network on");
			waitFor(panel, 10, () -> !panel.screen().contains(offline));
		} finally {
			panel.stop();
		}
	}
}
