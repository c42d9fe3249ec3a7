/*
 * Stand-in for Monterey's workrate API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.control.workrate.api;

import java.io.Serializable;

/**
 * One named measure of a node's work.
 */
public interface WorkrateItem extends Serializable {
    String getName();

    interface WorkrateItemToRollable {
        WorkrateItemRollable createRollableCopy();
    }

    /** An item that can be combined over time. */
    interface WorkrateItemRollable {
        void merge(WorkrateItem target, double targetWeight);

        void scale(double durationExtensionFactor);
    }
}
