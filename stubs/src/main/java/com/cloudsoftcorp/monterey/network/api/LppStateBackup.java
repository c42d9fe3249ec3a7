/*
 * Stand-in for Monterey's network API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.network.api;

/**
 * A client gateway's backup; none of TeldeFen's gateways has one.
 */
public interface LppStateBackup {
}
