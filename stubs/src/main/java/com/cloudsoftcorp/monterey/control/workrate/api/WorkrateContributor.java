/*
 * Stand-in for Monterey's workrate API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.control.workrate.api;

import java.util.Collection;

public interface WorkrateContributor {
    void contributeWorkrateItems(WorkrateReport report);

    Collection<WorkrateItem> peekWorkrateItems();
}
