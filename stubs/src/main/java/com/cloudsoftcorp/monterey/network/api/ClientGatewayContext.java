/*
 * Stand-in for Monterey's network API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.network.api;

import monterey.actor.ActorRef;

/**
 * What the network offers a client gateway.
 */
public interface ClientGatewayContext {
    /** Sends a user's request to the segment named by the stock's id. */
    void sendMediationRequest(String user, ActorRef stock, Object data);

    MetricSupport getMetricSupport();

    void error(String message, Throwable e);
}
