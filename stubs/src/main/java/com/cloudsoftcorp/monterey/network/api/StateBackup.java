/*
 * Stand-in for Monterey's network API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.network.api;

import java.io.Serializable;

public interface StateBackup {
    /** A change to a backed-up state. */
    interface StateDelta extends Serializable {
    }
}
