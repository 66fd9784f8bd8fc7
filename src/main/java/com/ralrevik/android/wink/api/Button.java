/*
 * Button is a WinkDevice that is never an effect and is a cause unless its radio_type is
 * "project_one". Its id and type fall back to button_id and "button", and cached buttons are read
 * through retrieveList with the "button" type.
 */
package com.ralrevik.android.wink.api;

import android.content.Context;

import com.ralrevik.android.wink.api.robot.Condition;

import java.util.Collections;
import java.util.List;

public class Button extends WinkDevice {

    private String button_id;

    @Override public boolean isCause() { return !"project_one".equals(radio_type); }
    @Override public boolean isEffect() { return false; }
    @Override public boolean canCauseSelf() { return false; }

    @Override public final String getDeprecatedId() {
        return button_id;
    }

    @Override public final String getDeprecatedType() {
        return "button";
    }

    @Override public String getPluralType() { return "buttons"; }

    public static List<Button> retrieveButtons() {
        return (List<Button>) CacheableApiElement.retrieveList(Collections.singletonList("button"));
    }

    @Override public String getDisplayType() {
        return "Button";
    }

    /**
     * True only when the local id parses as a double with no fractional part: "12" and "12.0" give
     * true, while "12.5", "abc" and a null id give false.
     */
    public final boolean isNumericId() {
        boolean ret = false;

        if (getLocalId()!=null){
            try {
                double d = Double.parseDouble(getLocalId());
                if(d - (long) d == 0.0){
                    ret=true;
                }
            } catch (NumberFormatException e) {
                ret=false;
            }
        }
        return ret;
    }

    @Override
    public boolean hasDelay(Condition condition) {
        return false;
    }

    @Override
    public List<String> automatedDesiredStateFields(Context ctx) {
        return null;
    }
}
