/*
 * Describes a lock as a WinkDevice by supplying the type strings, the id field and the automation
 * flags that the base class asks for. It can both cause and take effects but cannot cause itself.
 */
package com.ralrevik.android.wink.api.lock;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.Arrays;
import java.util.List;

public class Lock extends WinkDevice {
    public String lock_id;

    @Override
    public String getHubId() {
        return hub_id;
    }

    @Override
    public String getDisplayType() {
        return "Lock";
    }

    @Override
    protected final String getDeprecatedId() {
        return lock_id;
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
        return false;
    }

    @Override
    protected final String getDeprecatedType() {
        return "lock";
    }

    @Override
    public String getPluralType() { return "locks"; }

    /**
     * Returns zero rather than the inherited interval.
     */
    @Override
    public long getDebounceInterval() { return 0L; }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        return Arrays.asList("locked");
    }
}
