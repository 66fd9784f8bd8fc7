package com.ralrevik.android.wink.util.weather;

/**
 * Told the new state each time a toggle row is switched.
 */
public interface ToggleListener {
    void onToggleChanged(boolean on);
}
