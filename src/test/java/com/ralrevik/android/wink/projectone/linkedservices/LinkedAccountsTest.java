/*
 * Two Robolectric tests around accounts of type "fitbit_oauth2". The first sets up a panel and
 * runs its sign-in lines, then polls AccountManager until one account appears and checks that its
 * name is the id of the LinkedService found for that service. It then clears the cached token and
 * asks FitbitAuthenticator for a new one, and unlinks the account through the settings screens,
 * after which both the account and the linked service must be gone. The second starts a Cloud with
 * a Fitbit registered on it and expects exchangeCredentials to give null for a code that was never
 * issued.
 */
package com.ralrevik.android.wink.projectone.linkedservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.ralrevik.android.wink.api.linkedservice.LinkedService;
import com.ralrevik.android.wink.projectone.linkedservices.fitbit.FitbitAuthenticator;
import com.ralrevik.android.wink.start.Panel;
import com.ralrevik.android.wink.start.WifiStandIn;

import cloud.Cloud;
import cloud.Fitbit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J23: a Fitbit account linked from its sign-in page, its token refreshed, then unlinked; and a code the token endpoint refuses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Panel.ThreadSleep.class, Panel.WidgetHost.class, WifiStandIn.class})
public class LinkedAccountsTest {
	private Panel panel;

	@After
	public void stop() throws Exception {
		// The refused-code test never creates a panel, so the field stays null for it and there is
		// nothing to stop.
		if(panel != null)
			panel.stop();
	}

	private Account[] fitbit(Context context) {
		// Gives an empty array while nothing is linked, which is what the polling loop and the
		// final check count on.
		return AccountManager.get(context).getAccountsByType("fitbit_oauth2");
	}

	@Test
	public void fitbitLinkedRefreshedAndUnlinked() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		panel = new Panel().run(Panel.SET_UP).run("tap button");
		panel.run("fitbit ada@example.com fitpass", "account add fitbit_oauth2", "web", "web ada@example.com fitpass");
		// At most 20 rounds of half a second each, so 10 s of panel time; the loop ends early once
		// the account shows up.
		for(int i = 0; i < 20 && fitbit(context).length == 0; i++)
			panel.run("wait 0.5");
		assertEquals(1, fitbit(context).length);
		LinkedService linked = LinkedService.findByService("fitbit_oauth2");
		// The account's name has to be the linked service's id for the two to be matched.
		assertEquals(linked.linked_service_id, fitbit(context)[0].name);

		// a token refresh: the new tokens go to the linked service on the cloud
		Account account = fitbit(context)[0];
		// The token is cleared from AccountManager's cache before the authenticator is called
		// directly, so the result can only count as a refresh if it is non-null and differs from
		// this old value.
		String old = AccountManager.get(context).peekAuthToken(account, "authtoken");
		AccountManager.get(context).invalidateAuthToken("fitbit_oauth2", old);
		String refreshed = new FitbitAuthenticator(context).getAuthToken(null, account, "authtoken", null).getString(AccountManager.KEY_AUTHTOKEN);
		assertTrue(refreshed != null && !refreshed.equals(old));

		panel.run("tap settings", "tap content_layout 7");
		// The screen dump is the assertion's message, so a failure shows what the settings page
		// held.
		assertTrue(panel.screen(), panel.screen().contains("Fitbit"));
		panel.run("tap content_layout", "tap deactivate", "wait 2");
		// After deactivate and a 2 s wait, both the device account and the cloud's linked service
		// must be removed.
		assertEquals(0, fitbit(context).length);
		assertNull(LinkedService.findByService("fitbit_oauth2"));
	}

	@Test
	public void aRefusedCodeGivesNoCredentials() throws Exception {
		Cloud cloud = new Cloud();
		new Fitbit(cloud);
		cloud.start();
		// The finally block stops the cloud even when the assertion fails, so no server is left
		// running for later tests.
		try {
			assertNull(new FitbitAuthenticator(RuntimeEnvironment.getApplication()).exchangeCredentials("not-issued", null));
		} finally {
			cloud.stop();
		}
	}
}
