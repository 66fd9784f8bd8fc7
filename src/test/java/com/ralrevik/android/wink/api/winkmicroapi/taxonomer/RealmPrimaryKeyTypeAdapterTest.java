/*
 * Stores one UPC in a default Realm, then parses a Category through a Gson that has
 * RealmPrimaryKeyTypeAdapter registered. The category's `upcs` array lists primary-key strings,
 * not objects. A key already stored resolves to that exact managed object. A key not stored still
 * yields a UPC with that code, and an empty `subcategories` array gives an empty list.
 */
package com.ralrevik.android.wink.api.winkmicroapi.taxonomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RealmPrimaryKeyTypeAdapterTest {

	@Test
	public void categoryUpcKeysResolveToTheStoredUpcs() {
		Realm.init(RuntimeEnvironment.getApplication());
		Realm.setDefaultConfiguration(new RealmConfiguration.Builder().build());
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();
		// `copyToRealmOrUpdate` returns the managed copy, and `assertSame` below is compared
		// against that copy, not the unmanaged object passed in.
		UPC stored = realm.copyToRealmOrUpdate(new UPC("0001"));
		realm.commitTransaction();
		Gson gson = new GsonBuilder().registerTypeAdapterFactory(new RealmPrimaryKeyTypeAdapter()).create();

		Category category = gson.fromJson("{\"code\":\"lights\",\"upcs\":[\"0001\",\"0002\"],\"subcategories\":[]}", Category.class);

		assertEquals(2, category.realmGet$upcs().size());
		// Identity, not equality: the adapter must hand back the stored Realm object itself.
		assertSame(stored, category.realmGet$upcs().get(0));
		// "0002" was never stored, yet the list still holds a UPC carrying that code.
		assertEquals("0002", ((UPC) category.realmGet$upcs().get(1)).getCode());
		assertEquals(0, category.realmGet$subcategories().size());
	}
}
