package com.ralrevik.android.wink.api;

import de.greenrobot.event.EventBus;

/**
 * Tracks API requests that have been issued but are not yet received. This is how many times
 * onStart and onFinish have been called on all classes derived from BaseResponseHandler.
 */

public final class PendingRequestTracker {

    public final static class PendingCountEvent {
        public int count;

        PendingCountEvent(int count) {
            this.count = count;
        }
    }

    private static PendingRequestTracker instance;

    private int pendingCount;

    private PendingRequestTracker() {
        pendingCount = 0;
    }

    public static synchronized PendingRequestTracker getInstance() {
        if (instance == null) {
            instance = new PendingRequestTracker();
        }
        return instance;
    }

    public final synchronized void onRequestStarted() {
        pendingCount++;
        notifyCount();
    }

    public final synchronized void onRequestFinished() {
        pendingCount--;
        if (pendingCount < 0) {
            pendingCount = 0;
        }
        notifyCount();
    }

    private void notifyCount() {
        EventBus.getDefault().post(new PendingCountEvent(pendingCount));
    }

}
