/*
 * Stand-in for Monterey's network API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.network.api;

import java.io.Serializable;

/**
 * A segment's backup: it is fed every request its primary is, and its state starts a new primary
 * when the old one fails.
 */
public interface SegmentStateBackup extends StateBackup {
    void initialize(String segment, Serializable stateToResume);

    void onMediation(SenderReference sender, Object data);

    Serializable getState();

    void shutdown();
}
