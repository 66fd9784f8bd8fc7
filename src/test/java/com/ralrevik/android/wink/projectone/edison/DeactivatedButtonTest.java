/*
 * Presses button 1 twice on a Panel that never ran SET_UP, expecting relay 1 to switch on and then
 * off, within 2 s each.
 */
package com.ralrevik.android.wink.projectone.edison;

import static com.ralrevik.android.wink.hubagent.CloudCommandsTest.waitFor;

import com.ralrevik.android.wink.start.Panel;
import com.ralrevik.android.wink.start.WifiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J9: a panel with no hub (never set up, or deactivated) toggles the relay locally. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Panel.ThreadSleep.class, WifiStandIn.class})
public class DeactivatedButtonTest {
	@Test
	public void theButtonTogglesItsRelay() throws Exception {
		// No SET_UP script runs, so there is no hub.
		Panel panel = new Panel();
		try {
			panel.run("press 1");
			// `waitFor` polls in 0.2 s waits for up to 2 s, then asserts.
			waitFor(panel, 2, () -> panel.edison.getStatus(1) == 1);
			panel.run("press 1");
			waitFor(panel, 2, () -> panel.edison.getStatus(1) == 0);
		} finally {
			// The panel is stopped even when an assertion fails.
			panel.stop();
		}
	}
}
