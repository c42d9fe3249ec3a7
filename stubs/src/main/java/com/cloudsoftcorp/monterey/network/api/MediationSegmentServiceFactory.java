/*
 * Stand-in for Monterey's network API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.network.api;

public interface MediationSegmentServiceFactory {
    MediationSegmentService newSegmentService(String segment);

    SegmentStateBackup newSegmentBackup(String segment);
}
