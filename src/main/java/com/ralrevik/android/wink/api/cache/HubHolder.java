package com.ralrevik.android.wink.api.cache;

import com.ralrevik.android.wink.api.Hub;

/**
 * Holds a hub.
 */
public final class HubHolder {

    /**
     * Public and mutable; the constructor stores whatever hub it gets, including null.
     */
    public Hub hub;

    /**
     * Constructs a HubHolder.
     *
     * @param hub hub
     */
    public HubHolder(final Hub hub) {
        this.hub = hub;
    }

}
