package com.ralrevik.android.wink.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the last reported reading. Every getter except mergeReading first creates an empty
 * ObjectState, so a lookup never meets a null reading.
 */
public abstract class ObjectWithReading extends CacheableApiElement {
    @GsonIgnore
    protected ObjectState last_reading;

    public ObjectState getLastReading() {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading;
    }

    public void setLastReading(ObjectState objectState) {
        this.last_reading = objectState;
    }

    public Object getDisplayValue(String str) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getValue(str);
    }

    /**
     * Unlike the getters, this does not create last_reading, so it must already be set. The
     * argument's reading is created empty if it is missing.
     */
    public void mergeReading(ObjectWithReading objectWithReading) {
        this.last_reading.copyFrom(objectWithReading.getLastReading());
    }

    public void mergeReading(ObjectState objectState) {
        this.last_reading.copyFrom(objectState);
    }

    public boolean getDisplayBooleanValue(String str) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        // A missing value reads as false.
        return this.last_reading.getBooleanOrDefault(str, false);
    }

    public Boolean getDisplayBooleanValueAllowNull(String str) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getBooleanObject(str);
    }

    public boolean getDisplayBooleanValue(String str, boolean defaultValue) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getBooleanOrDefault(str, defaultValue);
    }

    public double getDisplayDoubleValue(String str) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getDouble(str);
    }

    public Double getDisplayDoubleValueAllowNull(String str) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getDoubleObject(str);
    }

    public long getDisplayLongValue(String str) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getLong(str);
    }

    public Long getDisplayLongValueAllowNull(String str) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getLongObject(str);
    }

    public int getDisplayIntegerValue(String str) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getInt(str);
    }

    public Integer getDisplayIntegerValueAllowNull(String str) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getIntegerObject(str);
    }

    public String getDisplayStringValue(String str) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getString(str);
    }

    /**
     * Reads the paired timestamp key, e.g. "powered" becomes "powered_changed_at".
     */
    public Long getChangedAt(String str) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getLongObject(str + "_changed_at");
    }

    /**
     * str2 is returned only when the stored string is null.
     */
    public String getDisplayStringValue(String str, String str2) {
        String displayStringValue = getDisplayStringValue(str);
        return displayStringValue != null ? displayStringValue : str2;
    }

    /**
     * Never returns null. A missing list becomes a new empty list.
     */
    public List<String> getDisplayStringArrayValue(String str) {
        List<String> displayStringArrayValueAllowNull = getDisplayStringArrayValueAllowNull(str);
        return displayStringArrayValueAllowNull == null ? new ArrayList<>() : displayStringArrayValueAllowNull;
    }

    public List<String> getDisplayStringArrayValueAllowNull(String str) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getList(str) != null ? this.last_reading.getList(str) : null;
    }

    public Double getDisplayTemperatureValue(String str) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.getDoubleOrNull(str);
    }

    public boolean hasLastReadingField(String str) {
        if (this.last_reading == null) {
            this.last_reading = new ObjectState();
        }
        return this.last_reading.hasValue(str);
    }
}
