/*
 * Describes a sprinkler routine, a device type that is neither a cause nor an effect and offers no
 * desired-state fields for automation.
 */
package com.ralrevik.android.wink.api.sprinkler;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.List;

public class Routine extends WinkDevice {

    /**
     * Held as data only; this class has no getDeprecatedId override that returns it.
     */
    public String sprinkler_id;

    @Override
    public String getDisplayType() {
        return "routines";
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
        return "routine";
    }

    @Override
    public String getPluralType() {
        return "routines";
    }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        // Returns null rather than an empty list, so no desired-state fields are offered.
        return null;
    }

}
