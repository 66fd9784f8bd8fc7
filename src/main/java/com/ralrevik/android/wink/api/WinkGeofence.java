/*
 * A favoriteable geofence with a two-slot lat_lng array and a radius that defaults to 250. Its key
 * combines the type "geofence" with geofence_id.
 */
package com.ralrevik.android.wink.api;

public class WinkGeofence extends Favoriteable {
    String geofence_id;

	Double[] lat_lng = new Double[2];
	Float radius = 250f;
    String location;

	@Override
	protected final String getDeprecatedId() {
		return geofence_id;
	}

	@Override
	protected final String getDeprecatedType() {
		return "geofence";
	}

	@Override
	public String getKey() {return getKey(getDeprecatedType(), geofence_id);}

    @Override
    public String getPluralType() {
        return "geofences";
    }
}
