/*
 * Three tests on a booted Panel. The first brings the panel onto Wi-Fi with location off, places a
 * ProjectOneMainView in a bare activity, and checks that the clock has text while no location key
 * is stored and both weather fields stay empty. The second reports the ride widget as removed and
 * reads the hidden-shortcut list back from WinkPreferences. The third builds ActivityFeedItems
 * from JSON ActivityElements through feed() and checks their descriptions. Each test creates its
 * own panel, and @After stops it.
 */
package com.ralrevik.android.wink.projectone.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.norrefen.common.ActivityFeedItem;
import com.ralrevik.android.wink.api.GsonProvider;
import com.ralrevik.android.wink.api.activity.ActivityElement;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.start.Panel;
import com.ralrevik.android.wink.start.WifiStandIn;
import com.ralrevik.android.wink.util.WinkPreferences;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** The branches J11, J14 and J16 rest on, through ProjectOneMainView and WidgetRemovalReceiver on a booted panel (hidden scenes: MainScreenTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Panel.ThreadSleep.class, WifiStandIn.class})
public class MainScreenBranchesTest {
	// The application whose preferences and strings the assertions read.
	private final Application app = RuntimeEnvironment.getApplication();
	private Panel panel;

	@After
	public void stop() throws Exception {
		if(panel != null)
			panel.stop();
	}

	@Test
	public void withNoLocationTheCardKeepsItsClockAndNoWeather() throws Exception {
		panel = new Panel();
		// on Wi-Fi (J2), with ip-api answering its failure: the card asks it on creation
		for(String line : new String[] {"location off", "wifi Home secret", "wait 6", "tap content_layout", "type edit_text secret",
				"tap right_button", "wait 3"})
			panel.run(line);
		// A plain activity hosts the card on its own, away from the app's screens.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProjectOneMainView card = new ProjectOneMainView(activity);
		activity.setContentView(card);
		// Gives the work the card starts on creation a second of panel time to finish.
		panel.run("wait 1");
		assertNull(WinkPreferences.getLocationKey(app));
		assertFalse(((TextView) card.findViewById(R.id.hour)).getText().toString().isEmpty());
		// An empty location and temperature show that no weather was applied.
		assertEquals("", ((TextView) card.findViewById(R.id.weather_location)).getText().toString());
		assertEquals("", ((TextView) card.findViewById(R.id.weather_temperature)).getText().toString());
	}

	@Test
	public void theRideWidgetsRemovalHidesItsTile() throws Exception {
		panel = new Panel();
		panel.run("widget-removed com.norrefen.widget.uber");
		panel.run("wait 0.5"); // the list is saved off the main thread
		// Comparing with a one-element list also proves that nothing else is hidden.
		assertEquals(Arrays.asList("WidgetShortcut/.UberShortcutWidgetProvider"), WinkPreferences.getHiddenShortcuts(app));
	}

	/** J16: the feed's sentences say each state once and the right way round, and an alert without a reading still shows. */
	@Test
	public void theFeedDescribesEachStateOnce() throws Exception {
		panel = new Panel();
		assertTrue(feed("{category:'device_state',object:{object_type:'hub',object_id:'1'},action:{reading:{discovery_mode:true}}}")
				.contains("started discovery mode"));
		String light = app.getString(R.string.activity_sensor_brightness_on);
		String sensor = feed("{category:'device_state',object:{object_type:'sensor_pod',object_id:'2'},action:{reading:{powered:true,brightness:0.5}}}");
		// The indexes are equal only when the phrase appears at most once; they are both -1 when
		// it is absent, which the next assertion rules out.
		assertEquals(sensor, sensor.indexOf(light), sensor.lastIndexOf(light));
		assertTrue(sensor.contains(light));
		// No assertion: the alert passes as long as building its item does not throw.
		feed("{category:'home_alert',object:{object_type:'hub',object_id:'1'},action:{}}");
	}

	private String feed(String json) {
		// Gson's fromJson parses leniently, so the tests' single quotes and unquoted names are
		// accepted.
		String description = new ActivityFeedItem(app, GsonProvider.getDefaultGson().fromJson(json, ActivityElement.class)).description;
		// A null description becomes "", so contains and indexOf in the tests never meet null.
		return description == null ? "" : description;
	}
}
