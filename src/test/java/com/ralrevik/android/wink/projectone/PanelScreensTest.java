package com.ralrevik.android.wink.projectone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.ralrevik.android.wink.projectone.widget.WidgetPersistence;
import com.ralrevik.android.wink.projectone.widget.ui.WidgetFragment;
import com.ralrevik.android.wink.start.Panel;
import com.ralrevik.android.wink.start.WifiStandIn;
import com.ralrevik.android.wink.util.WinkPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J18, J19, J20, J22, J25, each on a panel set up as in the setup issue, driven as the start drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Panel.ThreadSleep.class, Panel.WidgetHost.class, Panel.WidgetManager.class, WifiStandIn.class})
public class PanelScreensTest {
	private static final String[] PIN_1234 = {"type editText_pin1 1", "type editText_pin2 2", "type editText_pin3 3",
			"type editText_pin4 4", "done editText_pin4"};
	private final Application app = RuntimeEnvironment.getApplication();
	private Panel panel;

	/** A panel set up as in the setup issue, on the main screen. */
	private void setUpPanel() throws Exception {
		panel = new Panel().run(Panel.SET_UP).run("tap button");
	}

	private void run(String... lines) throws Exception {
		panel.run(lines);
	}

	private void assertShown(String text) {
		assertTrue(panel.screen(), panel.screen().contains(text));
	}

	/** The main looper's clock moves on, without real time. */
	private void idle(int seconds) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		run("");
	}

	@After
	public void stop() throws Exception {
		if(panel != null)
			panel.stop();
	}

	/** J18: the screen-off timer, a touch, Settings → Screen off, and SleepActivity closed on ACTION_CLOSE. */
	@Test
	public void sleepAndWake() throws Exception {
		setUpPanel();
		idle(31);
		assertFalse(panel.edison.screenOn);
		assertTrue(panel.screen().startsWith("== SleepActivity"));
		run("touch container");
		assertTrue(panel.edison.screenOn);
		assertTrue(panel.screen().startsWith("== ProjectOneMainActivity"));
		// Screen Off is offered with Wake-up on tap
		run("tap settings", "scroll listview", "tap content_layout 7", "tap toggle", "tap settings_back", "scroll listview",
				"tap content_layout 8");
		assertFalse(panel.edison.screenOn);
		assertTrue(panel.screen().startsWith("== SleepActivity"));
		app.sendBroadcast(new Intent(ProjectOneMainActivity.ACTION_CLOSE));
		run("");
		assertTrue(panel.screen().startsWith("== ProjectOneMainActivity"));
	}

	/** J19: the clock bound through the system's bind, kept, updated on TIME_TICK, and dragged off. */
	@Test
	public void widgets() throws Exception {
		setUpPanel();
		run("tap settings", "tap content_layout 5");
		assertTrue(panel.screen().startsWith("== SleepActivity"));
		assertEquals(WidgetFragment.CLOCK_WIDGET, WidgetPersistence.getWidgets(app).get(0).provider);
		assertShown("time_label TextView \"");
		run("tap settings", "pick 1");
		assertEquals("This widget has already been added.", ShadowToast.getTextOfLatestToast());
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		run("");
		assertTrue(panel.screen(), panel.screen().matches("(?s).*time_label TextView \"\\d{1,2}:\\d\\d\".*"));
		run("drag time_label remove_container");
		assertFalse(panel.screen().contains("time_label"));
		assertTrue(WidgetPersistence.getWidgets(app).isEmpty());
	}

	/** J20: a PIN set twice (a differing second refused), the locked main screen, a wrong PIN, then Forgot PIN. */
	@Test
	public void pinLock() throws Exception {
		setUpPanel();
		run("tap settings", "tap content_layout 3", "tap content_layout 3", "tap toggle");
		run(PIN_1234);
		run("type editText_pin1 1", "type editText_pin2 2", "type editText_pin3 3", "type editText_pin4 5", "done editText_pin4");
		assertShown("info_pin AppCompatTextView \"Wrong PIN. Try again.\"");
		run(PIN_1234);
		run("wait 1");
		assertTrue(WinkPreferences.isLocked(app));
		assertShown("unlock_button");
		assertFalse(panel.screen().contains("info_title"));
		run("tap unlock_button", "type editText_pin1 9", "type editText_pin2 9", "type editText_pin3 9", "type editText_pin4 9",
				"done editText_pin4");
		assertShown("info_pin AppCompatTextView \"Wrong PIN. Try again.\"");
		run(PIN_1234);
		assertFalse(WinkPreferences.isLocked(app));
		assertTrue(panel.screen().startsWith("== ProjectOneMainActivity"));
		// locked again: Forgot PIN sends the reset e-mail, then takes the account password
		run("tap settings", "tap content_layout 3", "tap content_layout 3", "tap toggle");
		run(PIN_1234);
		run(PIN_1234);
		run("wait 1", "tap unlock_button", "tap forgot_pin", "tap forgot_pin", "wait 1");
		assertShown("ada@example.com");
		run("type edit_text secret12", "tap right_button", "wait 1");
		assertFalse(WinkPreferences.isLocked(app));
	}

	/** J22: clock and weather (the home card follows), volume, rename in About, its device rows, and the ToS row. */
	@Test
	public void settings() throws Exception {
		panel = new Panel().run("location Boston", "weather Boston 72 clear-day Clear").run(Panel.SET_UP).run("tap button");
		run("tap settings", "tap content_layout 1", "tap toggle 1");
		assertEquals("24", Settings.System.getString(app.getContentResolver(), Settings.System.TIME_12_24));
		assertFalse(panel.screen().contains("am_pm"));
		// Celsius, saved on the cloud (the app keeps the user it answers with); the card's hourly list follows at once
		run("tap toggle 2", "wait 1");
		assertTrue(app.getSharedPreferences("user", Context.MODE_PRIVATE).getString("authuser", "").contains("\"temperature\":\"c\""));
		run("tap settings_back", "tap settings_done", "touch weather_summary", "wait 1");
		assertShown("\n  temperature AppCompatTextView \"22°\"");
		run("tap up_chevron", "tap settings", "tap content_layout 4", "slide seekBar 3", "tap positiveButton");
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		run("tap content_layout 3", "tap content_layout 1", "tap content_layout 1", "type edit_text Hallway", "tap right_button", "wait 1");
		assertShown("subtitle AppCompatTextView \"Hallway\"");
		run("scroll listview");
		String about = panel.screen();
		// the firmware and serial number getprop gives (stubs/device/properties), the Bluetooth address the start sets
		for(String value : new String[] {"\"2.48.1\"", "\"R1A40012345\"", "\"00:1A:22:0C:4E:91\""})
			assertTrue(about, about.contains(value));
		int row = about.substring(0, about.indexOf("\"Terms of Service\"")).split("content_layout ").length - 1;
		run("tap content_layout " + row, "wait 1");
		assertTrue(panel.screen().startsWith("== TermsOfServiceSettingsActivity"));
		assertShown("tos_content AppCompatTextView \"Terms of Service");
	}

	/** J25: Account → Deactivate; the switches still work. */
	@Test
	public void deactivate() throws Exception {
		setUpPanel();
		run("tap settings", "tap content_layout 3", "tap content_layout 4", "tap content_layout 3", "tap next", "tap next",
				"tap content_layout 3", "tap next", "tap deactivate", "wait 1");
		assertShown("login_button");
		assertEquals(0, panel.edison.getDevices().length);
		assertFalse(ProjectOneMainActivity.isLoggedIn(app));
		run("press 1");
		assertEquals(1, panel.edison.getStatus(1));
	}

	/** J25: the cloud revokes the user's token; the refresh gets invalid_grant, and the panel is deactivated. */
	@Test
	public void revokedToken() throws Exception {
		setUpPanel();
		run("cloud revoke users");
		// the screen saver, then a touch: the main screen's refresh meets the revoked token
		idle(31);
		run("touch container", "wait 3");
		assertShown("login_button");
		assertFalse(ProjectOneMainActivity.isLoggedIn(app));
	}

	/** J25: the cloud drops the hub; the agent's token refresh gets 400, and the panel is deactivated. */
	@Test
	public void agentRefreshRefused() throws Exception {
		setUpPanel();
		run("cloud revoke hubs", "wait 3");
		assertShown("login_button");
		assertEquals(0, panel.edison.getDevices().length);
	}
}
