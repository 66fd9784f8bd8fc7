package com.ralrevik.android.wink.projectone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.ralrevik.android.wink.util.CrashTracker;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** J1: the boot guard reboots the panel once after more than five starts less than 30 s apart. */
@RunWith(RobolectricTestRunner.class)
public class BootGuardTest {

	@Test
	public void theSeventhQuickStartRebootsOnce() throws Exception {
		Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
		defaultBus.setAccessible(true);
		defaultBus.set(null, null);
		ProjectOneApplication app = (ProjectOneApplication) RuntimeEnvironment.getApplication();
		// six quick starts before this one, the last just now
		CrashTracker.resetCrashCount(app);
		SharedPreferences crash = app.getSharedPreferences("crash", Context.MODE_PRIVATE);
		crash.edit().putInt("crash_count", 6).commit();

		app.initialize();

		assertEquals(1, shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted());
		assertTrue(crash.getBoolean("crash_reboot", false));
		assertEquals(1, crash.getInt("crash_count", -1));
	}
}
