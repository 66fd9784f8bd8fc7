package com.ralrevik.android.wink.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start (README, "Start"): boots the panel (see Panel) and takes commands on standard input
 * until quit, printing the screen after each. build/start.sh runs it with JUnitCore; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Panel.ThreadSleep.class, Panel.WidgetHost.class, Panel.WidgetManager.class, WifiStandIn.class})
public class PanelStart {
	@Test
	public void start() throws Exception {
		Panel panel = new Panel();
		panel.show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
			try {
				panel.run(line);
			} catch(Throwable e) {
				while(e.getCause() != null)
					e = e.getCause();
				System.out.println("! " + e + (e.getStackTrace().length > 0 ? " at " + e.getStackTrace()[0] : ""));
			}
			panel.show();
		}
		panel.stop();
	}
}
