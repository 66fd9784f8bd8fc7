/*
 * Models a power strip that holds an array of Outlet devices and exposes them as cacheable
 * children. The strip itself is neither a cause nor an effect, while each outlet is both.
 */
package com.ralrevik.android.wink.api.pivotpower;

import android.content.Context;

import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.api.WinkDevice;

import java.util.Arrays;
import java.util.List;

public class PowerStrip extends WinkDevice {
    public String powerstrip_id;

    public Outlet[] outlets;


    @Override
    protected final String getDeprecatedId() {
        return powerstrip_id;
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
        return "powerstrip";
    }

    @Override
    public String getPluralType() {
        return "powerstrips";
    }

    @Override
    public String getDisplayType() {
        return "Pivot Power Genius";
    }

    @Override
    public boolean hasCacheableChildren() {
        return true;
    }

    /**
     * Wraps the outlets array through Arrays.asList without copying, so the list is fixed-size and
     * backed by the array. The outlets field must be non-null here, because Arrays.asList rejects
     * a null array.
     */
    @Override
    public List<CacheableApiElement> getCacheableChildren() {
        return Arrays.asList((CacheableApiElement []) outlets);
    }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        return null;
    }
}
