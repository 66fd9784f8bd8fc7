/*
 * Models a bridge as a hub that automations may act on but that never starts one, with sleep_mode
 * as the only field a robot may set. It is shown only while getHiddenAt() returns null, so once a
 * hidden time is set it drops from display.
 */
package com.ralrevik.android.wink.api.bridge;

import android.content.Context;

import com.ralrevik.android.wink.api.Hub;

import java.util.Arrays;
import java.util.List;

public class Bridge extends Hub {
    @Override
    public List<String> automatedDesiredStateFields(Context paramContext) {
        return Arrays.asList(new String[]{"sleep_mode"});
    }

    @Override
    public String getDisplayType() {
        return "Bridge";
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
    public String getPluralType() {
        return "bridges";
    }

    @Override
    protected final String getDeprecatedType() {
        return "bridge";
    }

    @Override
    public boolean shouldDisplay() {
        return getHiddenAt() == null;
    }
}
