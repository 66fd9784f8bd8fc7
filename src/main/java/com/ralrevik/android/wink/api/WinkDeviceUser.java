/*
 * A user entry on a device, holding user_id, email and permission strings. The id comes from
 * user_id and the type is "user", both old-style and current.
 */
package com.ralrevik.android.wink.api;

public class WinkDeviceUser extends CacheableApiElement {
	public String user_id;
	public String email;
	public String[] permissions;

	@Override
	protected final String getDeprecatedId() {
		return user_id;
	}

	@Override
	protected final String getDeprecatedType() {
		return "user";
	}

	@Override
	public String getType() {
		return getDeprecatedType();
	}

	@Override
	public String getId() {
		return user_id;
	}

	@Override
	public String getPluralType() {
		return "users";
	}
}
