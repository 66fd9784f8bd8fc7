/*
 * Represents a keypad user code as a device record keyed by key_id. It is neither a cause nor an
 * effect in automation, and it has no automated state fields.
 */
package com.ralrevik.android.wink.api.lock;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.List;

public class UserCode extends WinkDevice {
    public String key_id;

    @Override
    protected final String getDeprecatedId() {
        return key_id;
    }

    @Override
    protected final String getDeprecatedType() {
        return "key";
    }

    @Override
    public String getPluralType() {
        return "keys";
    }

    @Override
    public boolean canCauseSelf() {
        return false;
    }

    @Override
    public boolean isCause() {
        return false;
    }

    @Override
    public String getDisplayType() {
        return "Key";
    }

    @Override
    public boolean isEffect() {
        return false;
    }

    /**
     * Returns null, not an empty list, so callers must check for null before iterating.
     */
    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        return null;
    }

    /**
     * Holds the code value plus the type and id of the parent object it belongs to.
     */
    public String code;
    public String parent_object_type;
    public String parent_object_id;
}
