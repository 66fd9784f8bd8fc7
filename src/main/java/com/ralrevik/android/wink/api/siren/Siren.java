/*
 * Describes a siren to the shared device base class. It acts only as an effect and never as a
 * cause, takes its legacy identifier from siren_id, and offers power and mode for automation.
 */
package com.ralrevik.android.wink.api.siren;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.Arrays;
import java.util.List;

public class Siren extends WinkDevice {

    /**
     * getDeprecatedId returns this field, so the legacy identifier stays null until the field is
     * populated.
     */
    public String siren_id;


    @Override
    public String getDisplayType() {
        return "Siren";
    }

    @Override
    protected final String getDeprecatedId() {
        return siren_id;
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
    protected final String getDeprecatedType() {
        return "siren";
    }

    @Override
    public String getPluralType() {
        return "sirens";
    }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        return Arrays.asList("powered", "mode");
    }

    @Override
    public List<String> automatedPoweredOnlyFields(Context context) {
        // Lists mode alone, a subset of the two desired-state fields offered above, as the field
        // kept when only powered automation applies.
        return Arrays.asList("mode");
    }

}
