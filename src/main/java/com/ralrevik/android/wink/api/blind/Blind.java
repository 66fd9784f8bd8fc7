/*
 * Describes a blind as a Wink device that can both start and receive automations, though never on
 * itself, and robots drive it only through its position field. It keeps the older shade naming,
 * using shade_id and the type shade, and it reports no state when isSomfy() is true.
 */
package com.ralrevik.android.wink.api.blind;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.Arrays;
import java.util.List;

/**
 * Blind API Element
 */
public class Blind extends WinkDevice {
    public String shade_id;

    @Override
    public String getHubId() {
        return hub_id;
    }

    @Override
    public String getDisplayType() {
        return "Blind";
    }

    @Override
    protected final String getDeprecatedId() {
        return shade_id;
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
    protected final String getDeprecatedType() {
        return "shade";
    }

    @Override
    public String getPluralType() {
        return "shades";
    }

    @Override
    public boolean canCauseSelf() {
        return false;
    }

    @Override
    public List<String> automatedDesiredStateFields(Context paramContext) {
        return Arrays.asList("position");
    }

    /**
     * Somfy devices report no state whatever the base class says; for every other blind the
     * inherited answer stands.
     */
    @Override
    public boolean reportsState(Context context) {
        return !isSomfy() && super.reportsState(context);
    }
}
