/*
 * Two Robolectric tests of the first-run Wi-Fi screens. Each one registers "Home" with its
 * password, and boot() builds the login activity the app routes to. choose() picks the network,
 * types a password and taps Done, then returns the ConnectToWifiService intent the app started.
 * startService runs that intent for real. Waiting is done through idle(): a real 50 ms sleep lets
 * the service's worker thread move forward, and each round then drains the main looper so the
 * fragments react. One test expects the create-account screen and the joined SSID. The other
 * expects to stay on the password screen until a false connection response arrives, which then
 * shows the error subtitle.
 */
package com.ralrevik.android.wink.projectone.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyteria.edisonservice.EdisonServiceStandIn;
import com.ralrevik.android.wink.core.ui.PasswordEditTextView;
import com.ralrevik.android.wink.projectone.ProjectOneLoginActivity;
import com.ralrevik.android.wink.projectone.ProjectOneMainActivity;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.start.WifiStandIn;
import com.ralrevik.android.wink.util.WifiUtil;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** J2: the first-run screens join the chosen network through ConnectToWifiService (its worker thread runs for real). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiStandIn.class)
public class JoinWifiTest {

	@Test
	public void joinsTheChosenNetworkWithItsPassword() throws Exception {
		// The password typed below matches the one registered here, so the join can succeed.
		WifiStandIn.inRange("Home", "secret");
		ProjectOneLoginActivity activity = boot().get();
		startService(choose(activity, "secret"));
		// Polls for up to 10 s of wall time, about 200 rounds of idle(), and stops as soon as the
		// create-account fragment is shown.
		for(long end = System.currentTimeMillis() + 10000; !(shown(activity) instanceof LoginCreateAccountFragment) && System.currentTimeMillis() < end; )
			idle();
		assertTrue(shown(activity) instanceof LoginCreateAccountFragment);
		// Android reports a UTF-8 SSID wrapped in double quotes, hence the escaped quotes in the
		// expected value.
		assertEquals("\"Home\"", wifi().getConnectionInfo().getSSID());
	}

	@Test
	public void aWrongPasswordDoesNotJoinAndTheAppSaysSo() throws Exception {
		WifiStandIn.inRange("Home", "secret");
		ActivityController<ProjectOneLoginActivity> controller = boot();
		ProjectOneLoginActivity activity = controller.get();
		// "guess" differs from the registered "secret".
		startService(choose(activity, "guess"));
		// two of the service's once-a-second checks: the panel stays off the network
		for(long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; )
			idle();
		// The SSID must not be Home; the assertion does not care which network, if any, is
		// connected.
		assertNotEquals("\"Home\"", wifi().getConnectionInfo().getSSID());
		assertTrue(shown(activity) instanceof WifiPasswordFragment);
		// the service answers false once WifiUtil.waitForWifi has checked for 60 s; that answer, without the wait
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ConnectToWifiService.CONNECTION_RESPONSE_ACTION)
				.putExtra(ConnectToWifiService.EXTRA_CONNECTION_RESPONSE, false));
		// LocalBroadcastManager delivers on the main looper, so the receiver runs only during this
		// idle.
		idle();
		// The expected text is the error subtitle with the network's name filled in.
		assertEquals(String.format(activity.getString(R.string.error_connecting_wifi_subtitle), "Home"),
				((TextView) shown(activity).getView().findViewById(R.id.network_name)).getText().toString());
		// the worker's own answer, later, finds no screen waiting for it
		controller.pause().stop().destroy();
	}

	/** Boots the app as the panel does (BootTest); with no user stored it routes to ProjectOneLoginActivity. */
	private static ActivityController<ProjectOneLoginActivity> boot() throws Exception {
		// Clears EventBus's static default instance through reflection, so EventBus.getDefault()
		// builds a fresh bus for this boot instead of handing back one that still holds
		// registrations made earlier in the same class loader.
		Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
		defaultBus.setAccessible(true);
		defaultBus.set(null, null);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.cyteria.edisonservice", "com.cyteria.edisonservice.EdisonService"), new EdisonServiceStandIn(app));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot broadcast and the activity start it causes run only when the main looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		// The first activity started is the main one. It is only created, and the activity it
		// starts next is taken and fully set up as the login activity.
		Robolectric.buildActivity(ProjectOneMainActivity.class, shadowOf(app).getNextStartedActivity()).create();
		return Robolectric.buildActivity(ProjectOneLoginActivity.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	/** Picks the network on ChooseWifiFragment, types its password and taps Done: the service the app starts. */
	private static Intent choose(ProjectOneLoginActivity activity, String password) {
		idle();
		assertTrue(shown(activity) instanceof ChooseWifiFragment);
		// Clicks the first list row whose text contains "Home".
		shadowOf((ListView) shown(activity).getView().findViewById(R.id.listview)).clickFirstItemContainingText("Home");
		idle();
		View screen = shown(activity).getView();
		((PasswordEditTextView) screen.findViewById(R.id.password)).setText(password);
		screen.findViewById(R.id.right_button).performClick();
		// the Edison bind is listed too
		Intent service;
		// Started services are queued in order. Intents before ConnectToWifiService's, such as the
		// Edison bind, are skipped.
		do
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while(!service.getComponent().getClassName().equals(ConnectToWifiService.class.getName()));
		assertEquals(WifiUtil.SecurityType.PSK, service.getSerializableExtra(ConnectToWifiService.SECURITY_EXTRA));
		return service;
	}

	private static void startService(Intent intent) {
		// Creates the service and delivers the intent with flags 0 and start id 1, as the system
		// would.
		Robolectric.buildService(ConnectToWifiService.class, intent).create().startCommand(0, 1);
	}

	private static Fragment shown(ProjectOneLoginActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	private static void idle() {
		try {
			// The real sleep gives background threads time to post their results; the interrupt
			// flag is set again if it is cut short.
			Thread.sleep(50);
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Runs every task queued on the main looper, including those just posted by other threads.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
