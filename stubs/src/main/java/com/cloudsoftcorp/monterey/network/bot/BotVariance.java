/*
 * Stand-in for Monterey's bot API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.network.bot;

import java.io.Serializable;

/**
 * How a bot's peak rate varies over time; the stand-in's bots keep the rate constant.
 */
public class BotVariance implements Serializable {
    private static final long serialVersionUID = 1L;
}
