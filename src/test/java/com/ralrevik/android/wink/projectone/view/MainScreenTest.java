package com.ralrevik.android.wink.projectone.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.start.Panel;
import com.ralrevik.android.wink.start.WifiStandIn;
import com.ralrevik.android.wink.util.SystemPropertyReader;
import com.ralrevik.android.wink.util.WinkPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** J11-J16 and J21 on a set-up panel, through the start's commands (README, "Start"); J21 (c) while it is set up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Panel.ThreadSleep.class, WifiStandIn.class})
public class MainScreenTest {
	/** The setup issue's session: from an empty panel to the main screen. */

	private Panel panel;

	@After
	public void stop() throws Exception {
		if(panel != null)
			panel.stop();
	}

	@Test
	public void theMainScreensContent() throws Exception {
		panel = new Panel();
		Context app = RuntimeEnvironment.getApplication();
		run("location Boston", "weather Boston 72 clear-day Clear", "weather Cambridge 65 rain Light rain");
		// J21 (c): the factory script the cloud serves is fetched to the path getprop names, once the main screen runs
		Path script = Paths.get("target", "edison.sh");
		Files.write(script, "#!/bin/sh\necho factory\n".getBytes());
		File runAsRoot = new File(SystemPropertyReader.readSystemProperty("edison-runasroot"));
		runAsRoot.delete();
		new File("/data/edison/scripts/factory_updated_2").delete(); // only the script itself writes it
		run("cloud script " + script);
		run(Panel.SET_UP);
		run("wait 3", "tap button");
		assertArrayEquals(Files.readAllBytes(script), Files.readAllBytes(runAsRoot.toPath()));
		assertTrue(runAsRoot.canExecute());
		// J11: ip-api's place, its time zone, the forecast on the card; a tap opens the hourly list
		assertTrue(panel.screen(), panel.screen().contains("weather_location AppCompatTextView \"Boston\""));
		assertTrue(panel.screen().contains("weather_temperature AppCompatTextView \"72°\""));
		assertEquals("America/New_York", TimeZone.getDefault().getID());
		run("touch weather_summary", "wait 1");
		assertTrue(panel.screen().contains("weather_listview"));
		run("tap up_chevron");
		// J13: the account's scenes as tiles; a tap activates one, which turns the lamp off
		run("cloud scene Evening Lamp on", "cloud scene Night Lamp off", "tap settings", "tap content_layout 6", "back",
				"wait 1", "tap settings_done", "touch icon 2", "wait 1");
		assertEquals("0", panel.edison.getDevice(6).findProperty("OnOff").model);
		// J14: Night dragged first, Evening hidden; both kept when the screen is opened again, and on the main screen
		run("tap settings", "tap content_layout 6", "drag gridview 1 2", "wait 1", "tap title 3", "tap right_button", "wait 1",
				"tap content_layout 6");
		assertTrue(panel.screen(), panel.screen().indexOf("\"Night\"") < panel.screen().indexOf("\"Evening\""));
		String evening = null;
		for(CacheableApiElement scene : CacheableApiElement.retrieveList("scene"))
			if("Evening".equals(scene.getName()))
				evening = scene.getKey();
		assertEquals(Arrays.asList(evening), WinkPreferences.getHiddenShortcuts(app));
		run("back", "wait 1", "tap settings_done");
		assertEquals(panel.screen(), 1, panel.screen().split("\n  icon ").length - 1);
		// J15: the device grid's tile opens the control app
		run("swipe view_pager down", "wait 1", "touch icon 1");
		Intent control = panel.outside.get(panel.outside.size() - 1);
		assertEquals("com.norrefen.core.app", control.getComponent().getPackageName());
		assertTrue(control.getBooleanExtra("kiosk", false));
		// J16: the account's activity, newest first; nothing older
		run("tap time_card", "wait 1", "swipe view_pager up", "wait 1");
		assertTrue(panel.screen(), panel.screen().contains("Lamp added to the account"));
		run("swipe activity_listview up", "wait 1", "swipe activity_listview up", "wait 1", "tap button", "wait 1");
		assertEquals("No more activity", ShadowToast.getTextOfLatestToast());
		// J12: a place picked from the geocoder's search is saved
		run("tap time_card", "wait 1", "tap settings", "tap content_layout 1", "tap content_layout 3", "type edit_text Camb", "wait 1",
				"tap content_layout", "wait 1", "tap settings_back", "tap settings_done");
		assertEquals("Cambridge", WinkPreferences.getLocationKey(app));
		assertEquals(42.3736, WinkPreferences.getSavedCoordinates(app)[0], 1e-6);
		// the card takes the saved place at its next refresh (every 3 h, or when Wi-Fi comes back to the main screen)
		run("network off", "longtap weather_summary", "touch container", "wait 1", "network on", "wait 3");
		assertTrue(panel.screen(), panel.screen().contains("weather_location AppCompatTextView \"Cambridge\""));
		assertTrue(panel.screen().contains("weather_temperature AppCompatTextView \"65°\""));
		// J21 (a): the banner, then the update the cloud sends the agent. Another build is uploaded under the released
		// name first: the download's MD5 is not the release's, which ends in the code's error and no reboot
		Path update = Paths.get("target", "update.zip");
		byte[] released = zip("image A");
		Files.write(update, released);
		new File("/cache/recovery/update.img").delete();
		run("cloud update " + update);
		Files.write(update, zip("image B"));
		// the agent, dropped by the cloud, connects again and the app checks the hub; touches keep the screen on
		run("cloud update " + update, "touch weather_summary", "tap up_chevron", "cloud drop", "wait 15",
				"touch weather_summary", "tap up_chevron", "wait 17");
		assertTrue(panel.screen(), panel.screen().contains("update_available"));
		run("tap update_available", "wait 1");
		assertTrue(panel.screen(), panel.screen().contains("A new software version is available."));
		// the screen recreated (as after a rotation) shows its fragment once
		panel.top().recreate();
		run("wait 1");
		assertEquals(panel.screen(), 1, panel.screen().split("A new software version is available.", -1).length - 1);
		run("tap update_software");
		waitUntil(() -> panel.screen().contains("The software update failed."), 20);
		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		assertEquals(0, shadowOf(power).getTimesRebooted());
		// the released build uploaded again: Retry downloads it, unzips it into /cache/recovery and reboots into recovery
		Files.write(update, released);
		run("cloud update " + update, "wait 5", "tap update_software");
		waitUntil(() -> shadowOf(power).getTimesRebooted() > 0, 20);
		assertEquals(Arrays.asList("recovery"), shadowOf(power).getRebootReasons());
		assertEquals("image A", new String(Files.readAllBytes(Paths.get("/cache/recovery/update.img"))));
	}

	/** A recovery package: a zip with the image. */
	private static byte[] zip(String image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("update.img"));
			zip.write(image.getBytes());
		}
		return bytes.toByteArray();
	}

	/** Runs `wait 0.5` until done, for at most SECONDS. */
	private void waitUntil(BooleanSupplier done, int seconds) throws Exception {
		for(int i = 0; i < seconds * 2 && !done.getAsBoolean(); i++)
			panel.run("wait 0.5");
	}

	private void run(String... lines) throws Exception {
		for(String line : lines)
			panel.run(line);
	}
}
