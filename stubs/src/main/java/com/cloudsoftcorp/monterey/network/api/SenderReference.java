/*
 * Stand-in for Monterey's network API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.network.api;

import monterey.actor.ActorRef;

/**
 * The user who sent a request to a segment; replies to it go back through that user's gateway.
 */
public class SenderReference extends ActorRef {
    private static final long serialVersionUID = 1L;

    public SenderReference(String user) {
        super(user);
    }
}
