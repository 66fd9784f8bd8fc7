/*
 * Parses four feature flags whose time conditions sit one minute in the past, installs them on
 * User, and checks how each condition type is judged. A flag with an `active_before` time that has
 * passed is gone, and one with an `active_after` time that has passed is present. A `hidden_at`
 * time that has passed turns offline lights off. The list also carries a flag with no `object_id`
 * and empty conditions.
 */
package com.ralrevik.android.wink.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.reflect.TypeToken;
import com.ralrevik.android.wink.api.winkmicroapi.concierge.model.FeatureFlag;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserFeatureFlagTest {

	@Test
	public void flagWhoseTimeWindowHasPassedIsNotValid() {
		ApiEnvironment.init(RuntimeEnvironment.getApplication());
		// Seconds with a fraction kept, since the divisor is a double; for example 1500 ms gives
		// 1.5.
		double now = System.currentTimeMillis() / 1000.0;
		String json = "[{\"object_id\":\"beta_tester\",\"conditions\":{\"active_before\":" + (now - 60) + "}},"
				+ "{\"object_id\":\"partner_demo\",\"conditions\":{\"active_after\":" + (now - 60) + "}},"
				+ "{\"object_id\":\"offline_lights\",\"conditions\":{\"hidden_at\":" + (now - 60) + "}},"
				+ "{\"conditions\":{}}]";
		List<FeatureFlag> flags = GsonProvider.getDefaultGson().fromJson(json, new TypeToken<List<FeatureFlag>>() {}.getType());

		User.setFeatureFlags(flags);

		// `active_before` lies in the past, so this flag no longer counts.
		assertFalse(User.hasFeatureFlag("beta_tester"));
		// `active_after` lies in the past, so this flag has started to count.
		assertTrue(User.hasFeatureFlag("partner_demo"));
		// `offline_lights` carries a `hidden_at` time that has already passed.
		assertFalse(User.isOfflineLightsEnabled());
	}
}
