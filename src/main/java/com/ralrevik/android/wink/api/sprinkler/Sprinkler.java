/*
 * Describes a sprinkler controller, a device that is neither a cause nor an effect. It is
 * identified by sprinkler_id and offers no desired-state fields for automation.
 */
package com.ralrevik.android.wink.api.sprinkler;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.List;

public class Sprinkler extends WinkDevice {

    public String sprinkler_id;

    @Override
    public String getDisplayType() {
        return "sprinklers";
    }

    @Override
    protected final String getDeprecatedId() {
        // The legacy id is taken from sprinkler_id, so it stays null until that field is set.
        return sprinkler_id;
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
        return "sprinkler";
    }

    @Override
    public String getPluralType() {
        return "sprinklers";
    }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        // Returns null rather than an empty list, so no desired-state fields are offered for
        // sprinklers.
        return null;
    }
}
