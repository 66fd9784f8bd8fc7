/*
 * Gives API elements a last_reading ObjectState and typed read helpers over it. Each getter
 * creates an empty ObjectState if none is set, then delegates to the matching ObjectState
 * accessor, so reads on a fresh object see empty state instead of failing on null. ObjectWithState
 * overrides these getters to put its desired state in front of the reading.
 */
package com.ralrevik.android.wink.api;

import java.util.ArrayList;
import java.util.List;

public abstract class ObjectWithReading extends CacheableApiElement {
    @GsonIgnore
    protected ObjectState last_reading;

    /**
     * Never returns null: an empty state is created and kept on first access.
     */
    public ObjectState getLastReading() {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading;
    }

    /**
     * Accepts null; the next getter call then installs a fresh empty state.
     */
    public void setLastReading(ObjectState objectState) {
        this.last_reading = objectState;
    }

    public Object getDisplayValue(String field) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getValue(field);
    }

    /**
     * Copies the other object's reading into this one. Unlike the getters it does not create
     * last_reading first, so that field must already be set; the overload below has the same
     * requirement.
     */
    public void mergeReading(ObjectWithReading objectWithReading) {
        this.last_reading.copyFrom(objectWithReading.getLastReading());
    }

    public void mergeReading(ObjectState objectState) {
        this.last_reading.copyFrom(objectState);
    }

    /**
     * A field with no stored value reads as false.
     */
    public boolean getDisplayBooleanValue(String field) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getBooleanOrDefault(field, false);
    }

    /**
     * Returns the boxed result of getBooleanObject, which can be null, unlike the primitive
     * variants.
     */
    public Boolean getDisplayBooleanValueAllowNull(String field) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getBooleanObject(field);
    }

    public boolean getDisplayBooleanValue(String field, boolean defaultValue) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getBooleanOrDefault(field, defaultValue);
    }

    public double getDisplayDoubleValue(String field) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getDouble(field);
    }

    public Double getDisplayDoubleValueAllowNull(String field) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getDoubleObject(field);
    }

    public long getDisplayLongValue(String field) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getLong(field);
    }

    public Long getDisplayLongValueAllowNull(String field) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getLongObject(field);
    }

    public int getDisplayIntegerValue(String field) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getInt(field);
    }

    public Integer getDisplayIntegerValueAllowNull(String field) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getIntegerObject(field);
    }

    public String getDisplayStringValue(String field) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getString(field);
    }

    /**
     * Reads the companion timestamp stored under field + "_changed_at"; for "powered" that is
     * "powered_changed_at", a key the serializer always parses as a Long.
     */
    public Long getChangedAt(String field) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getLongObject(field + "_changed_at");
    }

    /**
     * defaultValue is returned only when the stored string is null.
     */
    public String getDisplayStringValue(String field, String defaultValue) {
        String displayStringValue = getDisplayStringValue(field);
        return displayStringValue != null ? displayStringValue : defaultValue;
    }

    /**
     * Substitutes a new empty ArrayList for null so callers can iterate without a check.
     */
    public List<String> getDisplayStringArrayValue(String field) {
        List<String> displayStringArrayValueAllowNull = getDisplayStringArrayValueAllowNull(field);
        return displayStringArrayValueAllowNull == null ? new ArrayList<>() : displayStringArrayValueAllowNull;
    }

    /**
     * Returns the stored list for the field, or null when getList has none.
     */
    public List<String> getDisplayStringArrayValueAllowNull(String field) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getList(field) != null ? this.last_reading.getList(field) : null;
    }

    /**
     * Uses getDoubleOrNull, so the result can be null rather than a primitive value.
     */
    public Double getDisplayTemperatureValue(String field) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getDoubleOrNull(field);
    }

    /**
     * Reports presence through ObjectState.hasValue, which ObjectWithState also uses to decide
     * whether a desired value wins.
     */
    public boolean hasLastReadingField(String field) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.hasValue(field);
    }
}
