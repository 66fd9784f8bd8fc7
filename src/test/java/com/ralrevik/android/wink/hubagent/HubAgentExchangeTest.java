package com.ralrevik.android.wink.hubagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cloud.HubAgent;

import com.cyteria.edisonservice.EdisonServiceStandIn;
import com.ralrevik.android.wink.api.OAuth;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.provisioning.DeviceAuthentication;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class HubAgentExchangeTest {

	/** The cloud's side: hub "7" was issued object_code "code-7". */
	static class Hubs implements HubAgent.Hubs {
		/**
		 * Volatile because an agent thread assigns it and the test thread polls it in `await`.
		 */
		volatile List<HubAgent.Device> devices;
		/**
		 * Keyed by device id, with the latest attribute map for that device; each report replaces
		 * the whole map, and the concurrent map serves the same cross-thread access.
		 */
		final Map<Long, Map<Long, String>> states = new ConcurrentHashMap<Long, Map<Long, String>>();

		public String hubForCode(String objectCode) {
			// Any other object code gives null.
			return "code-7".equals(objectCode) ? "7" : null;
		}

		public void devices(String hubId, List<HubAgent.Device> devices) {
			this.devices = devices;
		}

		public void deviceState(String hubId, long deviceId, Map<Long, String> attributes) {
			states.put(deviceId, attributes);
		}
	}

	/** Runs the main looper while the socket and HTTP threads work, until the condition holds. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// At most 300 rounds, each advancing the main looper 100 ms and sleeping 50 ms of real
		// time, so about 15 s of real waiting before giving up.
		for(int i = 0; i < 300 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		// Checked once more so that a timeout fails the test rather than passing silently.
		assertTrue(condition.call());
	}

	@Test
	public void panelSyncsItsDevicesWithTheAgentAndSwitchesARelayForIt() throws Exception {
		// a fresh process (earlier tests in this JVM may have made the app's EventBus and Edison manager), booted as
		// BootTest boots it
		Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
		defaultBus.setAccessible(true);
		// Clears the static default bus so the boot below creates it afresh.
		defaultBus.set(null, null);
		Field edisonManager = ProjectOneApplication.class.getDeclaredField("sEdisonService");
		edisonManager.setAccessible(true);
		// Clears the static Edison service holder for the same reason.
		edisonManager.set(null, null);
		final Application app = RuntimeEnvironment.getApplication();
		final EdisonServiceStandIn edison = new EdisonServiceStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.cyteria.edisonservice", "com.cyteria.edisonservice.EdisonService"), edison);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the main-thread work the boot broadcast queued, including the service binding.
		shadowOf(Looper.getMainLooper()).idle();

		final Hubs hubs = new Hubs();
		HubAgent agent = new HubAgent(hubs);
		agent.start();
		// Backlog 0 lets the system choose its default queue length.
		HttpsServer hubApi = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("hub-api.service.example"), 443), 0);
		hubApi.setHttpsConfigurator(new HttpsConfigurator(HubAgent.ssl()));
		// Root context, so every request path is handled by the agent.
		hubApi.createContext("/", agent);
		hubApi.start();
		try {
			// the agent token, got and stored as ProvisionActivity.authHub does, which then starts the service
			DeviceAuthentication.getToken(app, "code-7", new OAuth.OAuthResponseHandler() {
				@Override
				public void onSuccess(OAuth auth) {
					HubAgentService.saveAuth(app, auth);
					HubAgentService.start(app);
				}
			});
			// One-slot array, so the anonymous Callable below can store the intent it finds.
			final Intent[] start = new Intent[1];
			await(new Callable<Boolean>() {
				public Boolean call() {
					// `getNextStartedService` consumes the queue, so start intents for other
					// services are checked once and dropped.
					Intent intent = shadowOf(app).getNextStartedService();
					if(intent != null && intent.getComponent().getClassName().equals(HubAgentService.class.getName()))
						start[0] = intent;
					return start[0] != null;
				}
			});
			// Robolectric records the start without running it, so the service is built from the
			// captured intent and given `onStartCommand` with flags 0 and start id 1.
			Robolectric.buildService(HubAgentService.class, start[0]).create().startCommand(0, 1);

			// authenticate, status 0, then the panel's sync
			await(new Callable<Boolean>() {
				public Boolean call() {
					// Both the device list and relay 1's state must have arrived.
					return hubs.devices != null && hubs.states.containsKey(1L);
				}
			});
			StringBuilder reported = new StringBuilder();
			for(HubAgent.Device device : hubs.devices)
				reported.append(device.id).append(':').append(device.type).append(' ');
			// Ids in the order the panel sent them, each with type 4.
			assertEquals("4:4 5:4 3:4 1:4 2:4 ", reported.toString());
			// Attribute 2 of relay 1 starts as "FALSE".
			assertEquals("FALSE", hubs.states.get(1L).get(2L));

			assertTrue(agent.setDeviceAttributes("7", 1, Collections.singletonMap(2L, "TRUE")));
			await(new Callable<Boolean>() {
				public Boolean call() {
					return "TRUE".equals(hubs.states.get(1L).get(2L));
				}
			});
			// Only relay 1 was switched on.
			assertEquals(1, edison.getStatus(1));
			// Relay 2 is left off.
			assertEquals(0, edison.getStatus(2));
		} finally {
			// Runs in `finally`, so a failed assertion still frees the port; 0 means no delay for
			// open exchanges.
			hubApi.stop(0);
			agent.stop();
		}
	}
}
