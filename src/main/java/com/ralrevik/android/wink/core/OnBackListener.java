package com.ralrevik.android.wink.core;

/**
 * Receives back taps. The action string is passed through exactly as the caller supplies it.
 */
public interface OnBackListener {
    /**
     * Callback to implement when the back button is tapped.
     */
    public void onBack(String action);
}
