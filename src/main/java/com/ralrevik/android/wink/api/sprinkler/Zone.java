/*
 * Describes a sprinkler zone, which is neither a cause nor an effect and offers no desired-state
 * fields for automation. It carries both its own id and a sprinkler id.
 */
package com.ralrevik.android.wink.api.sprinkler;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.List;

public class Zone extends WinkDevice {

    public String sprinkler_id;
    public String zone_id;

    @Override
    public String getDisplayType() {
        return "zones";
    }

    @Override
    protected final String getDeprecatedId() {
        // The legacy id comes from zone_id, not sprinkler_id; this class keeps sprinkler_id only
        // as data.
        return zone_id;
    }

    @Override
    public boolean isCause() {
        return false;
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
    protected final String getDeprecatedType() {
        return "zone";
    }

    @Override
    public String getPluralType() {
        return "zones";
    }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        // Returns null rather than an empty list, so no desired-state fields are offered for
        // zones.
        return null;
    }

}
