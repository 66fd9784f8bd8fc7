package com.ralrevik.android.wink.projectone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.cyteria.edisonservice.EdisonServiceStandIn;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

	@Test
	public void bootsToTheLoginScreenWhenNoUserIsStored() throws Exception {
		// a fresh process: earlier tests in this JVM may have made EventBus's default instance, which the app installs
		Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
		defaultBus.setAccessible(true);
		// Static field set to null, so the boot installs a new default bus.
		defaultBus.set(null, null);
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof ProjectOneApplication);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.cyteria.edisonservice", "com.cyteria.edisonservice.EdisonService"), new EdisonServiceStandIn(app));

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Lets the queued boot work and the service connection run before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ProjectOneApplication.getEdisonService().service);

		// Started activities come out in start order, so the first is the main one and the second
		// the login one.
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(ProjectOneMainActivity.class.getName(), main.getComponent().getClassName());
		// Only `create()` runs, and the activity is already finishing.
		assertTrue(Robolectric.buildActivity(ProjectOneMainActivity.class, main).create().get().isFinishing());

		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(ProjectOneLoginActivity.class.getName(), login.getComponent().getClassName());
		// `setup()` runs the full start-up path, and the login screen stays.
		assertFalse(Robolectric.buildActivity(ProjectOneLoginActivity.class, login).setup().get().isFinishing());
	}
}
