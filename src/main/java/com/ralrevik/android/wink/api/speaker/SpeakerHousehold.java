/*
 * Describes a speaker household, a device that acts only as an effect. Whether it is displayed
 * depends on the speakers rather than on its own state.
 */
package com.ralrevik.android.wink.api.speaker;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.List;

public class SpeakerHousehold extends WinkDevice {
	
	public String sonos_household_id;
	public Favorites favorites;
	
	@Override
	public String getDisplayType() {
		return "Sonos";
	}

	@Override
	public String getPluralType() {
		return "sonos_households";
	}

	@Override
	public boolean isCause() {
		return false;
	}

	@Override
	public boolean isEffect() {
		return true;
	}

	@Override
	public boolean canCauseSelf() {
		return false;
	}
	
	@Override
	public boolean shouldDisplay() {
		/*
		 * The household is displayed when one of its group coordinator speakers is displayed.
		 */
		List<Speaker> speakers = (List<Speaker>) (List) Speaker.retrieveList("speaker");
		for (Speaker s : speakers) {
			// One group coordinator that should display is enough to show the household.
			// Non-coordinators never make it visible, and an empty speaker list yields false.
			if (s.getDisplayBooleanValue("is_group_coordinator") && s.shouldDisplay()) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean isNameable() {
		return false;
	}
	
	@Override
	protected final String getDeprecatedType() {
		return "sonos_household";
	}

	@Override
	protected final String getDeprecatedId() {
		return sonos_household_id;
	}

	@Override
	public List<String> automatedDesiredStateFields(Context context) {
		return null;
	}

}
