package com.ralrevik.android.wink.api;

import static org.junit.Assert.assertTrue;

import com.ralrevik.android.wink.start.Panel;
import com.ralrevik.android.wink.start.WifiStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J24: a light on another panel switched through that panel's local hub API, then through the cloud once it is gone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Panel.ThreadSleep.class, Panel.WidgetHost.class, WifiStandIn.class})
public class LocalHubTest {
	private Panel panel;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@After
	public void stop() throws Exception {
		if(panel != null)
			panel.stop();
	}

	private WinkDevice light(String name) {
		for(CacheableApiElement element : WinkDevice.retrieveList(WinkDevice.DEVICE_TYPES))
			if(name.equals(element.getName()))
				return (WinkDevice) element;
		return null;
	}

	/** Runs `wait 0.5` until the start has printed the line, for at most SECONDS. */
	private boolean printed(String line, int seconds) throws Exception {
		for(int i = 0; i < seconds * 2 && !printed.toString().contains(line); i++)
			panel.run("wait 0.5");
		return printed.toString().contains(line);
	}

	@Test
	public void lightSwitchedThroughTheOtherPanelThenThroughTheCloudWhenItIsGone() throws Exception {
		// the set-up session, with the panel Kitchen holding the light Spot on the network, and both lights on the smart button
		List<String> session = new ArrayList<String>(Arrays.asList(Panel.SET_UP));
		session.addAll(session.indexOf("pair"), Arrays.asList("panel Kitchen", "panel Kitchen light Spot"));
		session.add(session.indexOf("tap checkbox") + 1, "tap checkbox 2");
		PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				printed.write(b);
			}
		}, true));
		try {
			panel = new Panel().run(session.toArray(new String[0])).run("tap button");
			for(int i = 0; i < 60 && !(light("Spot") != null && light("Spot").hasLocalControl(RuntimeEnvironment.getApplication())); i++)
				panel.run("wait 0.5");
			String id = light("Spot").getId();
			assertTrue(light("Spot").hasLocalControl(RuntimeEnvironment.getApplication()));
			panel.run("press 2");
			assertTrue(printed("panel Kitchen: PUT /light_bulbs/1/desired_state 200", 10));
			assertTrue(printed("cloud: PUT /light_bulbs/" + id + "/desired_state 200", 10));

			panel.run("panel Kitchen gone", "wait 2", "press 2");
			assertTrue(printed("cloud: PUT /light_bulbs/" + id + " 200", 20));
		} finally {
			System.setOut(out);
		}
	}
}
