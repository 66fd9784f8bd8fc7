/*
 * Adds a desired_state ObjectState on top of the last reading, holding values that have been
 * requested but may not yet be reported back. Display getters consult desired_state first and fall
 * back to the reading, so a requested change shows at once. A field stays pending until
 * clearTransitionaryState removes it, or until clearTransitionaryStateIfExpired finds the
 * reading's two change timestamps far enough apart. Subclasses name the fields that feed
 * automations; defaultAutomatedDesiredState snapshots them and strips powered-only fields when
 * powered is false, and updateDesiredState posts a wrapper to the element's desired_state path.
 */
package com.ralrevik.android.wink.api;

import android.content.Context;

import java.util.List;

public abstract class ObjectWithState extends ObjectWithReading {
    /**
     * Filled with plural type and id: "x" and "7" give "/x/7/desired_state". updateDesiredState
     * builds the same path from its own literal format string.
     */
    public static final String UPDATE_STATE_URL = "/%s/%s/desired_state";
    protected ObjectState desired_state;

    public abstract List<String> automatedDesiredStateFields(Context context);

    public abstract boolean canCauseSelf();

    public abstract String getDisplayType();

    public abstract boolean isCause();

    public abstract boolean isEffect();

    /**
     * Never returns null; creates and keeps an empty state on first access.
     */
    public ObjectState getDesiredState() {
        if (this.desired_state == null) {
            this.desired_state = new ObjectState();
        }
        return this.desired_state;
    }

    public void setDesiredState(ObjectState objectState) {
        this.desired_state = objectState;
    }

    /**
     * Writes into the desired state, creating it on first use; the value then masks the reading in
     * the display getters below.
     */
    public void setState(String str, Object obj) {
        if (this.desired_state == null) {
            this.desired_state = new ObjectState();
        }
        this.desired_state.setValue(str, obj);
    }

    /**
     * Empties the existing map in place, so any other holder of the same ObjectState also sees it
     * cleared.
     */
    public void clearState() {
        if (this.desired_state == null) {
            this.desired_state = new ObjectState();
        }
        this.desired_state.mValueHash.clear();
    }

    public void setTemperatureState(String str, Double d) {
        // desired temperatures are stored in Celsius
        if (User.getUnitConfiguration().getTemperature().equals("f")) {
            // Example: 212 F becomes (212 - 32) / 1.8 = 100 C. A null temperature stays null and
            // is still stored, and any unit other than "f" is stored unconverted.
            d = d != null ? Double.valueOf((d.doubleValue() - 32.0d) / 1.8d) : null;
        }
        setState(str, d);
    }

    @Override
    public Object getDisplayValue(String str) {
        if (this.desired_state == null) {
            this.desired_state = new ObjectState();
        }
        // A field present in desired_state wins; otherwise the lookup falls through to
        // last_reading. The typed overrides below follow the same rule.
        return this.desired_state.hasValue(str) ? this.desired_state.getValue(str) : super.getDisplayValue(str);
    }

    @Override
    public boolean getDisplayBooleanValue(String str) {
        if (this.desired_state == null) {
            this.desired_state = new ObjectState();
        }
        return this.desired_state.hasValue(str) ? this.desired_state.getBooleanOrDefault(str, false) : super.getDisplayBooleanValue(str);
    }

    @Override
    public Boolean getDisplayBooleanValueAllowNull(String str) {
        if (this.desired_state == null) {
            this.desired_state = new ObjectState();
        }
        return this.desired_state.hasValue(str) ? this.desired_state.getBooleanObject(str) : super.getDisplayBooleanValueAllowNull(str);
    }

    @Override
    public boolean getDisplayBooleanValue(String str, boolean defaultValue) {
        if (this.desired_state == null) {
            this.desired_state = new ObjectState();
        }
        return this.desired_state.hasValue(str) ? this.desired_state.getBooleanOrDefault(str, defaultValue) : super.getDisplayBooleanValue(str, defaultValue);
    }

    @Override
    public double getDisplayDoubleValue(String str) {
        if (this.desired_state == null) {
            this.desired_state = new ObjectState();
        }
        return this.desired_state.hasValue(str) ? this.desired_state.getDouble(str) : super.getDisplayDoubleValue(str);
    }

    @Override
    public Double getDisplayDoubleValueAllowNull(String str) {
        if (this.desired_state == null) {
            this.desired_state = new ObjectState();
        }
        return this.desired_state.hasValue(str) ? this.desired_state.getDoubleObject(str) : super.getDisplayDoubleValueAllowNull(str);
    }

    @Override
    public long getDisplayLongValue(String str) {
        if (this.desired_state == null) {
            this.desired_state = new ObjectState();
        }
        return this.desired_state.hasValue(str) ? this.desired_state.getLong(str) : super.getDisplayLongValue(str);
    }

    @Override
    public Long getDisplayLongValueAllowNull(String str) {
        if (this.desired_state == null) {
            this.desired_state = new ObjectState();
        }
        // Unlike the neighbouring overrides, the test is on the value itself: a desired entry that
        // reads as null falls back to the reading.
        Long longObject = this.desired_state.getLongObject(str);
        return longObject == null ? super.getDisplayLongValueAllowNull(str) : longObject;
    }

    @Override
    public int getDisplayIntegerValue(String str) {
        if (this.desired_state == null) {
            this.desired_state = new ObjectState();
        }
        return this.desired_state.hasValue(str) ? this.desired_state.getInt(str) : super.getDisplayIntegerValue(str);
    }

    @Override
    public Integer getDisplayIntegerValueAllowNull(String str) {
        if (this.desired_state == null) {
            this.desired_state = new ObjectState();
        }
        return this.desired_state.hasValue(str) ? this.desired_state.getIntegerObject(str) : super.getDisplayIntegerValueAllowNull(str);
    }

    @Override
    public String getDisplayStringValue(String str) {
        if (this.desired_state == null) {
            this.desired_state = new ObjectState();
        }
        return this.desired_state.hasValue(str) ? this.desired_state.getString(str) : super.getDisplayStringValue(str);
    }

    @Override
    public List<String> getDisplayStringArrayValueAllowNull(String str) {
        if (this.desired_state == null) {
            this.desired_state = new ObjectState();
        }
        // Also tests for a null list rather than hasValue before falling back.
        return this.desired_state.getList(str) != null ? this.desired_state.getList(str) : super.getDisplayStringArrayValueAllowNull(str);
    }

    @Override
    public Double getDisplayTemperatureValue(String str) {
        if (this.desired_state == null) {
            this.desired_state = new ObjectState();
        }
        return this.desired_state.hasValue(str) ? this.desired_state.getDoubleOrNull(str) : super.getDisplayTemperatureValue(str);
    }

    /**
     * True while a requested value for the field is still held in desired_state.
     */
    public boolean getIsInTransitionaryState(String str) {
        if (this.desired_state == null) {
            this.desired_state = new ObjectState();
        }
        return this.desired_state.hasValue(str);
    }

    /**
     * Does not create desired_state first, so it must already exist.
     */
    public void clearTransitionaryState(String str) {
        this.desired_state.remove(str);
    }

    public void clearTransitionaryStateIfExpired(String str) {
        if (getIsInTransitionaryState(str)) {
            boolean expired;
            // Both timestamps come from the last reading; the desired one is stored under
            // "desired_" + field + "_changed_at".
            Long l = getLastReading().getLong("desired_" + str + "_changed_at");
            Long l2 = getLastReading().getLong(str + "_changed_at");
            // Expired when the desired timestamp is more than 120 ahead of the field's own change
            // time. Example: 1000 and 850 differ by 150, so the pending value is dropped; 1000 and
            // 900 differ by 100, so it stays.
            if (l.longValue() - l2.longValue() > 120) {
                expired = true;
            } else {
                expired = false;
            }
            if (expired) {
                this.desired_state.remove(str);
            }
        }
    }

    public boolean isRestrictedToShortcuts() {
        return false;
    }

    public List<String> automatedPoweredOnlyFields(Context context) {
        // With the default null, sanitizeAutomationState removes nothing.
        return null;
    }

    /**
     * Mutates and returns the same ObjectState it is given. Fields are removed only when powered
     * is present and false, so a state without a powered entry keeps every field.
     */
    public ObjectState sanitizeAutomationState(Context context, ObjectState objectState) {
        // fields that only apply while powered are dropped when the state powers off
        if (objectState.hasValue("powered") && !objectState.getBooleanOrDefault("powered", false) && automatedPoweredOnlyFields(context) != null) {
            for (String str : automatedPoweredOnlyFields(context)) {
                if (objectState.hasValue(str)) {
                    objectState.remove(str);
                }
            }
        }
        return objectState;
    }

    public ObjectState defaultAutomatedDesiredState(Context context) {
        ObjectState objectState = new ObjectState();
        List<String> automatedDesiredStateFields = automatedDesiredStateFields(context);
        if (automatedDesiredStateFields != null) {
            for (String str : automatedDesiredStateFields) {
                // Each field takes its current display value, so a pending desired value is
                // preferred over the reading.
                objectState.setValue(str, getDisplayValue(str));
            }
        }
        return sanitizeAutomationState(context, objectState);
    }

    public void updateDesiredState(Context context, DesiredStateWrapper desiredStateWrapper, ElementCallback elementCallback) {
        // The callback is handed straight to the request.
        WinkRequests.postElementNewNonce(context, String.format("/%s/%s/desired_state", getPluralType(), getId()), desiredStateWrapper, elementCallback);
    }
}
