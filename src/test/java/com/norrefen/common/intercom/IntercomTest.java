package com.norrefen.common.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ralrevik.android.wink.start.AudioStandIn;
import com.ralrevik.android.wink.start.Panel;
import com.ralrevik.android.wink.start.WifiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/** J17: the intercom between panels, and the player's own-packet and silence branches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Panel.ThreadSleep.class, WifiStandIn.class})
public class IntercomTest {
	/** From an empty panel to the main screen, as in the setup issue. */


	private final List<Intent> heard = new ArrayList<Intent>();

	// Local broadcasts are posted to the main looper, so heard fills only once it runs, during
	// panel waits or an explicit idle.
	private void listen(Context context) {
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, new IntentFilter("audio.action"));
	}

	// True when any collected broadcast carries "audio.started" equal to value; hasExtra has
	// already excluded intents without it.
	private boolean started(Boolean value) {
		for(Intent intent : heard)
			if(intent.hasExtra("audio.started") && intent.getBooleanExtra("audio.started", !value) == value)
				return true;
		return false;
	}

	@Test
	public void twoPanelsFoundThenTalkBothWays() throws Exception {
		// the other panels' lines of what the start prints, where they say what they hear
		List<String> printed = new CopyOnWriteArrayList<String>();
		PrintStream console = System.out;
		// Lines starting "panel " are kept for the checks below and still printed; the
		// copy-on-write list lets streams iterate it while other threads print.
		System.setOut(new PrintStream(console, true) {
			@Override
			public void println(String line) {
				if(line.startsWith("panel "))
					printed.add(line);
				super.println(line);
			}
		});
		Panel panel = new Panel();
		try {
			panel.run(Panel.SET_UP);
			listen(RuntimeEnvironment.getApplication());
			panel.run("panel Kitchen");
			panel.run("panel Hall");
			// Polls in 0.1 s steps for up to 12 s until the intercom key is enabled.
			for(int i = 0; i < 120 && !IntercomService.isIntercomKeyEnabled(RuntimeEnvironment.getApplication()); i++)
				panel.run("wait 0.1");
			assertTrue(IntercomService.isIntercomKeyEnabled(RuntimeEnvironment.getApplication()));
			panel.run("wait 0.5");
			panel.run("hold push_to_talk");
			assertTrue(panel.screen(), panel.screen().contains("top_text AppCompatTextView \"Talking to\""));
			panel.run("wait 0.5");
			// the app's own broadcasts are not an incoming talk
			assertFalse(started(true));
			panel.run("release push_to_talk");
			panel.run("wait 1");
			for(String other : new String[] {"Kitchen", "Hall"}) {
				// from this panel's address (a stand-in is named)
				assertTrue(printed.toString(), printed.stream().anyMatch(line -> line.startsWith("panel " + other + ": <- start from " + NetworkUtils.getLocalIpAddress())));
				assertTrue(printed.toString(), printed.stream().anyMatch(line -> line.matches("panel " + other
						+ ": <- [1-9][0-9]* audio packets of 320 bytes, level [1-9][0-9]*, stop")));
			}
			// Emptied so the checks below see only broadcasts from the incoming talk.
			heard.clear();
			// long enough that a slow wait (each step draws the windows) still finds the talk on
			panel.run("talk Kitchen 1.5");
			panel.run("wait 0.3");
			assertTrue(panel.screen(), panel.screen().contains("top_text AppCompatTextView \"Incoming from\""));
			panel.run("wait 2");
			// A start and a stop must both have arrived within the 2 s wait that follows the 1.5 s
			// talk.
			assertTrue(started(true) && started(false));
			boolean level = false;
			for(Intent intent : heard)
				level |= intent.getIntExtra("audio.amp", 0) > 0;
			assertTrue(level);
			assertFalse(panel.screen().contains("Incoming from"));
		} finally {
			// Runs even when an assertion fails: the service is stopped, the panel gets 0.2 s
			// before it shuts down, and the original stdout is restored.
			IntercomService.stop(RuntimeEnvironment.getApplication());
			panel.run("wait 0.2");
			panel.stop();
			System.setOut(console);
		}
	}

	@Test
	public void ownPacketsIgnoredAndSilenceEndsTheTalk() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AudioStandIn.install(context);
		listen(context);
		AudioPlayer player = new AudioPlayer(context);
		player.start();
		// Port 0 lets the system pick a free port for the second sender.
		try(DatagramSocket other = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("localhost"), 0))) {
			Thread.sleep(200);
			String own = NetworkUtils.getLocalIpAddress();
			// Without a local address the own-packet case is skipped and only the localhost packet
			// is sent.
			if(own != null)
				try(DatagramSocket self = new DatagramSocket(new InetSocketAddress(own, 0))) {
					self.send(new DatagramPacket(new byte[] {Byte.MAX_VALUE}, 1, InetAddress.getByName(own), IntercomPort.PORT));
				}
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			// The packet from this device's own address must be dropped, so no broadcast arrives.
			assertEquals(0, heard.size());
			other.send(new DatagramPacket(new byte[] {Byte.MAX_VALUE}, 1, InetAddress.getByName("localhost"), IntercomPort.PORT));
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(started(true));
			// 3.3 s without further packets lets the player end the talk and broadcast
			// started=false.
			Thread.sleep(3300);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(started(false));
		} finally {
			player.shutdown();
		}
	}
}
