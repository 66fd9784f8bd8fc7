package com.ralrevik.android.wink.projectone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.ralrevik.android.wink.projectone.widget.WidgetPersistence;
import com.ralrevik.android.wink.projectone.widget.ui.WidgetFragment;
import com.ralrevik.android.wink.start.Panel;
import com.ralrevik.android.wink.start.WifiStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J18, J19, J22, J25 on a panel set up as in the setup issue, driven as the start drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Panel.ThreadSleep.class, Panel.WidgetHost.class, WifiStandIn.class})
public class PanelScreensTest {
	private Panel panel;

	/** A panel set up as in the setup issue, on the main screen. */
	private Panel setUpPanel() throws Exception {
		return panel = new Panel().run(Panel.SET_UP).run("tap button");
	}

	private void run(String... lines) throws Exception {
		panel.run(lines);
	}

	@After
	public void stop() throws Exception {
		if(panel != null)
			panel.stop();
	}

	/**
	 * One set-up panel for the jobs: the app keeps its hardware-service manager and receiver in static
	 * fields for the process, so a second set-up panel in the same JVM would talk to the first one's stand-in.
	 */
	@Test
	public void settingsWidgetsSleepAndDeactivate() throws Exception {
		setUpPanel();
		// J22: volume, rename
		run("tap settings", "tap content_layout 4", "slide seekBar 3", "tap positiveButton");
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// J19: the widget screen gets the clock through the system's bind, keeps it, and refuses it twice
		run("tap content_layout 5");
		assertTrue(panel.screen().startsWith("== SleepActivity"));
		assertEquals(WidgetFragment.CLOCK_WIDGET, WidgetPersistence.getWidgets(RuntimeEnvironment.getApplication()).get(0).provider);
		run("tap settings", "pick 1");
		assertEquals("This widget has already been added.", ShadowToast.getTextOfLatestToast());
		run("tap close");
		run("tap content_layout 3", "tap content_layout 1", "tap content_layout 1", "type edit_text Hallway", "tap right_button", "wait 1");
		assertTrue(panel.screen().contains("subtitle AppCompatTextView \"Hallway\""));

		// J18: the screen-off timer, then a touch
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		run("");
		assertFalse(panel.edison.screenOn);
		assertTrue(panel.screen().startsWith("== SleepActivity"));
		run("touch container");
		assertTrue(panel.edison.screenOn);
		assertTrue(panel.screen().startsWith("== ProjectOneMainActivity"));

		// J25: deactivate; the switches still work
		run("tap settings", "tap content_layout 3", "tap content_layout 4", "tap content_layout 3", "tap next", "tap next",
				"tap content_layout 3", "tap next", "tap deactivate", "wait 1");
		assertTrue(panel.screen().contains("login_button"));
		assertEquals(0, panel.edison.getDevices().length);
		assertFalse(ProjectOneMainActivity.isLoggedIn(RuntimeEnvironment.getApplication()));
		run("press 1");
		assertEquals(1, panel.edison.getStatus(1));
	}
}
