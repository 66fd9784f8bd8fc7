/*
 * Stores a Scene through APIService, empties the in-memory cache, and checks that the scene comes
 * back by type and id, and by type alone, while an unknown id gives null.
 */
package com.ralrevik.android.wink.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralrevik.android.wink.api.database.APIContentProvider;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class APIServiceTest {

	@Test
	public void storedElementsComeBackByTypeAndIdAfterTheCacheIsDropped() {
		Application app = RuntimeEnvironment.getApplication();
		ApiEnvironment.init(app);
		APIContentProvider.init(app);
		// Registers the provider under its authority so the service's content resolver calls reach
		// it.
		Robolectric.setupContentProvider(APIContentProvider.class, APIContentProvider.CONTENT_URI.getAuthority());
		Scene scene = new Scene();
		scene.scene_id = "7";
		scene.name = "Evening";
		APIService service = APIService.getInstance();

		service.addElement(scene);
		// Clearing the static cache sends the lookups below to the provider instead of a memory
		// copy.
		APIService.cache.clear();

		// The result is typed CacheableApiElement, so instanceof Scene checks that the stored type
		// was restored.
		CacheableApiElement back = service.getByReference(new WinkObjectReference("scene", "7"));
		assertTrue(back instanceof Scene);
		assertEquals("Evening", back.getName());
		assertEquals(1, service.findByTypes(Collections.singletonList("scene")).size());
		assertNull(service.getByReference(new WinkObjectReference("scene", "8")));
	}
}
