package com.ralrevik.android.wink.projectone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.api.binaryswitch.BinarySwitch;
import com.ralrevik.android.wink.api.robot.Robot;
import com.ralrevik.android.wink.start.Panel;
import com.ralrevik.android.wink.start.WifiStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** J3-J7: setting up the panel from the start's session, against the cloud and hub-agent stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Panel.ThreadSleep.class, WifiStandIn.class})
public class SetupTest {
	/** Wi-Fi joined, then the account form filled in; "tap create" sends it. */
	private static final String[] ACCOUNT = Arrays.copyOfRange(Panel.SET_UP, 0, 12);
	// Left null if a test fails before its Panel is built, which `stop()` guards against.
	private Panel panel;

	@After
	public void stop() throws Exception {
		if(panel != null)
			panel.stop();
	}

	@Test
	public void createsAnAccountOnlyFromValidFieldsAndAcceptsTheTerms() throws Exception {
		// The account script, then the confirmation field overwritten with an address that does
		// not match.
		panel = new Panel().run(ACCOUNT).run("type email_confirmation ada@example");
		try {
			panel.run("tap create");
			throw new AssertionError("created with a mismatched e-mail");
		} catch(IllegalStateException e) {
			assertTrue(e.getMessage().contains("create"));
		}
		// With the matching address the form goes through; "wait 3" gives the cloud time to
		// answer.
		panel.run("type email_confirmation ada@example.com", "tap create", "wait 3");
		assertTrue(panel.screen(), panel.screen().contains("tos_content AppCompatTextView \"Terms of Service"));
		// Accepting the terms marks the user and moves on to ProvisionActivity.
		panel.run("tap positiveButton", "tap bttn_accept", "wait 1");
		assertTrue(User.getAuthUser().tos_accepted);
		assertTrue(panel.screen().startsWith("== ProvisionActivity"));
	}

	@Test
	public void declinedTermsLogOutAndALogInNeedsTheRightPassword() throws Exception {
		// Declining the terms clears the authenticated user and returns to the login screen.
		panel = new Panel().run(ACCOUNT).run("tap create", "wait 3", "tap positiveButton", "tap bttn_decline", "wait 1");
		assertNull(User.getAuthUser());
		assertTrue(panel.screen().startsWith("== ProjectOneLoginActivity / LoginCreateAccountFragment"));
		// A wrong password leaves the user logged out with the error text shown.
		panel.run("tap login_button", "type email ada@example.com", "type edit_text wrong", "tap login", "wait 2");
		assertTrue(panel.screen(), panel.screen().contains("error AppCompatTextView \"Incorrect email or password.\""));
		// The right password logs in, and the still-unaccepted terms are shown again.
		panel.run("type edit_text secret12", "tap login", "wait 2");
		assertEquals("ada@example.com", User.getAuthUser().email);
		assertTrue(panel.screen().startsWith("== TermsOfServiceActivity"));
	}

	@Test
	public void provisionsThePanelWithTheCloud() throws Exception {
		// The first 20 script lines stop at onboarding, after provisioning.
		panel = new Panel().run(Arrays.copyOfRange(Panel.SET_UP, 0, 20));
		assertTrue(panel.screen(), panel.screen().startsWith("== OnboardingActivity"));
		// The hub id provisioning stored in the default preferences.
		String hub = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("myHub", null);
		assertNotNull(hub);
		// the panel's relays, reported on the agent socket, are the account's switches on this hub
		assertEquals(2, CacheableApiElement.retrieveList(BinarySwitch.SINGULAR_TYPE).stream()
				.filter(s -> hub.equals(((BinarySwitch) s).hub_id)).count());
	}

	@Test
	public void onboardsTheButtonsAndEndsOnTheMainScreen() throws Exception {
		panel = new Panel().run(Panel.SET_UP);
		assertTrue(panel.screen(), panel.screen().startsWith("== ProjectOneMainActivity"));
		assertTrue(ProjectOneApplication.getOnboardingConfigured(RuntimeEnvironment.getApplication()));
		assertFalse(ProjectOneApplication.isFirstRun(RuntimeEnvironment.getApplication()));
		String[] modes = new String[3];
		// The local id is used as the array index: "1" fills `modes[1]` and "2" fills `modes[2]`,
		// so `modes[0]` stays null, and an id of 3 or more would throw.
		for(Object element : CacheableApiElement.retrieveList(BinarySwitch.SINGULAR_TYPE))
			modes[Integer.parseInt(((BinarySwitch) element).getLocalId())] = ((BinarySwitch) element).getPoweringMode();
		assertEquals(Arrays.asList(null, "dumb", "smart"), Arrays.asList(modes));
		// the bottom button's robot toggles the light
		Robot robot = (Robot) CacheableApiElement.retrieveList("robot").get(0);
		assertEquals("tapt", robot.automation_mode);
	}
}
