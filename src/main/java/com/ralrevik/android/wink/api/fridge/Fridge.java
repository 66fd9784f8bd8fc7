/*
 * Describes a refrigerator that can trigger automations, be their target and trigger itself. Its
 * own id is served as the deprecated id, and two set points are its automatable fields.
 */
package com.ralrevik.android.wink.api.fridge;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.Arrays;
import java.util.List;

public class Fridge extends WinkDevice {

    public String refrigerator_id;

    @Override
    protected final String getDeprecatedId() {
        return refrigerator_id;
    }

    @Override
    public boolean isCause() {
        return true;
    }

    @Override
    public boolean isEffect() {
        return true;
    }

    @Override
    public boolean canCauseSelf() {
        return true;
    }

    @Override
    protected final String getDeprecatedType() {
        return "refrigerator";
    }

    @Override
    public String getDisplayType() {
        return "Refrigerator";
    }

    @Override
    public String getPluralType() {
        return "refrigerators";
    }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        // Fixed-size list from Arrays.asList; callers cannot add to it.
        return Arrays.asList(
                "refrigerator_set_point",
                "freezer_set_point"
        );
    }
}
