/*
 * Stand-in for Monterey's bot API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.network.bot;

/**
 * The behaviour that stops a bot: a rate of zero.
 */
public class BotBehaviourForStopping<G, S> extends BotBehaviour<G, S> {
    private static final long serialVersionUID = 1L;

    public BotBehaviourForStopping() {
        super(0, new BotVariance());
    }
}
