/*
 * Stand-in for Monterey's control API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.control.api;

import java.io.Serializable;

/**
 * A demonstration's clock, sent to bots as a management message; the stand-in's bots run on the
 * system clock.
 */
public class DemoClock implements Serializable {
    private static final long serialVersionUID = 1L;
}
