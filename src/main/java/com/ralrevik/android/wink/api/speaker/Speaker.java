/*
 * Describes a single speaker. It acts only as a cause and cannot be shared, renamed or offered
 * desired-state automation fields. Its legacy identifier comes from speaker_id, and
 * playback_metadata holds what it is playing.
 */
package com.ralrevik.android.wink.api.speaker;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.List;

public class Speaker extends WinkDevice {
	
	public String speaker_id;
	public PlaybackMetadata playback_metadata;
	public String sonos_household_id;

	@Override
	public String getNavigationType(){
		return "speaker";
	}

	@Override
	public String getDisplayType() {
		return "Sonos";
	}

	@Override
	public String getPluralType() {
		return "speakers";
	}

	@Override
	public boolean isCause() {
		return true;
	}

	@Override
	public boolean isEffect() {
		return false;
	}

	@Override
	public boolean canCauseSelf() {
		return false;
	}
	
	@Override
	public String getAutomationDisplayName(Context context) {
		// Prefers the player_name display value and falls back to the inherited automation name
		// only when that value is null. A successful lookup runs twice.
		return getDisplayStringValue("player_name") != null ? getDisplayStringValue("player_name") : super.getAutomationDisplayName(context);
	}

	@Override
	public boolean canBeShared(Context context) {
		return false;
	}
	@Override
	protected final String getDeprecatedType() {
		return "speaker";
	}

	@Override
	protected final String getDeprecatedId() {
		return speaker_id;
	}

	@Override
	public boolean isNameable() {
		return false;
	}

	@Override
	public List<String> automatedDesiredStateFields(Context context) {
		// Returns null rather than an empty list, so no desired-state fields are offered for
		// speakers.
		return null;
	}

}
