/*
 * Stand-in for Monterey's workrate API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.control.workrate.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The items that contributors add when a node reports its work.
 */
public class WorkrateReport {
    private final List<WorkrateItem> items = new ArrayList<WorkrateItem>();

    public void addItem(WorkrateItem item) {
        items.add(item);
    }

    public List<WorkrateItem> getItems() {
        return items;
    }
}
