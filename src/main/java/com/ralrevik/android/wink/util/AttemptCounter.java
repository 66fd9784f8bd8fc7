package com.ralrevik.android.wink.util;

import android.os.SystemClock;

/**
 * Counts attempts in fixed windows: at most MAX_ATTEMPTS are let through per WINDOW_MS, the rest
 * are refused until the next window starts.
 */
public final class AttemptCounter {

    private static final int MAX_ATTEMPTS = 3;
    private static final long WINDOW_MS = 2000;

    private long windowStart;
    private int attempts;

    public synchronized boolean tryAcquire() {
        long now = SystemClock.elapsedRealtime();
        if (now - windowStart >= WINDOW_MS) {
            windowStart = now;
            attempts = 0;
        }
        if (attempts < MAX_ATTEMPTS) {
            attempts++;
            return true;
        }
        return false;
    }
}
