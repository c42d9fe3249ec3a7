/*
 * Stand-in for Monterey's network API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.network.api;

import java.io.Serializable;

/**
 * The primary service of one segment: it handles the requests sent to that segment.
 */
public interface MediationSegmentService {
    void initialize(SegmentServiceContext context, Object state);

    /** Stops the service and returns its state. */
    Serializable shutdown();

    void doMediation(SenderReference sender, Object data);
}
