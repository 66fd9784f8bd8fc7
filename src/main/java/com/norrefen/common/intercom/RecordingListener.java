/*
 * Callback pair for being told when a recording begins and when it ends.
 */
package com.norrefen.common.intercom;

public interface RecordingListener {
    void recordingStarted();

    void recordingStopped();
}
