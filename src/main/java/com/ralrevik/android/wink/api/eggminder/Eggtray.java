/*
 * Describes an egg tray device that can trigger automations but never be their target, carries its
 * own id, an egg array and a freshness period, and offers no automatable state fields.
 */
package com.ralrevik.android.wink.api.eggminder;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.List;

public class Eggtray extends WinkDevice {

    /**
     * Returned as-is by getDeprecatedId; nothing here checks it for null.
     */
    public String eggtray_id;

    public long[] eggs;

    public long freshness_period;

    @Override
    protected final String getDeprecatedId() {
        return eggtray_id;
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
    protected final String getDeprecatedType() {
        return "eggtray";
    }

    @Override
    public String getPluralType() {
        return "eggtrays";
    }

    @Override
    public String getDisplayType() {
        return "Eggminder";
    }

    /**
     * Null, not an empty list, so callers must null-check the result.
     */
    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        // there are no valid desired state fields for this type, so don't report any
        return null;
    }
}
