/*
 * Round-trips ObjectState through the app's default Gson. A value set explicitly to null is
 * written as JSON null and comes back as present but null. Values of the wrong type are refused by
 * setValue, and unknown fields in parsed JSON are dropped.
 */
package com.ralrevik.android.wink.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

public class ObjectStateSerializerTest {

	@Test
	public void stateRoundTripsWithNullsKeptAsPresent() {
		ObjectState state = new ObjectState();
		state.setValue("brightness", 0.5);
		state.setValue("locked", true);
		state.setValue("powered", null);
		Gson gson = GsonProvider.getDefaultGson();

		JsonObject json = gson.toJsonTree(state).getAsJsonObject();
		assertTrue(json.get("powered").isJsonNull());

		ObjectState back = gson.fromJson(json, ObjectState.class);
		assertEquals(0.5, back.getDouble("brightness"), 0);
		assertTrue(back.getBoolean("locked"));
		assertTrue(back.hasValue("powered"));
		assertNull(back.getValue("powered"));
	}

	@Test
	public void valuesOfTheWrongTypeAreNotStored() {
		ObjectState state = new ObjectState();
		// brightness was stored from 0.5 above but is refused as the int 1; locked is refused as a
		// string.
		state.setValue("brightness", 1);
		state.setValue("last_updated_at", 5);
		state.setValue("locked", "yes");
		assertFalse(state.hasValue("brightness"));
		assertFalse(state.hasValue("last_updated_at"));
		assertFalse(state.hasValue("locked"));

		ObjectState parsed = GsonProvider.getDefaultGson().fromJson("{\"unknown_field\":1,\"brightness_updated_at\":12}", ObjectState.class);
		assertFalse(parsed.hasValue("unknown_field"));
		// The JSON number 12 is kept for the known brightness_updated_at field and read back as a
		// long.
		assertEquals(12L, parsed.getLong("brightness_updated_at"));
	}
}
