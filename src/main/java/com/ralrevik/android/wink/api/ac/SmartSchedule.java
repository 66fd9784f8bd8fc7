/*
 * Carries one smart-schedule enabled flag, set at construction and publicly mutable afterwards.
 */
package com.ralrevik.android.wink.api.ac;

import com.ralrevik.android.wink.api.ApiElement;

/**
 * Smart schedule status.
 */
public class SmartSchedule extends ApiElement {

    public boolean enabled;

    public SmartSchedule(final boolean enabled) {
        this.enabled = enabled;
    }

}
