/*
 * Stand-in for Monterey's network API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.network.api;

import java.io.Serializable;

/**
 * What the network offers a segment's service.
 */
public interface SegmentServiceContext {
    String getSegment();

    MetricSupport getMetricSupport();

    /** Sends a private message to the user who sent a request. */
    void send(SenderReference sender, Serializable data);

    /** Sends a public message to every gateway. */
    void broadcast(Serializable data);
}
