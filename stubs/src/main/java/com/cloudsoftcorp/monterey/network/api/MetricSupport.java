/*
 * Stand-in for Monterey's network API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.network.api;

import com.cloudsoftcorp.monterey.control.workrate.api.WorkrateContributor;
import com.cloudsoftcorp.monterey.control.workrate.api.WorkrateItem;
import com.cloudsoftcorp.monterey.control.workrate.api.WorkrateReport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What a node publishes about itself: named properties, and the workrate items of its contributors.
 */
public class MetricSupport {
    private final Map<String, String> properties = new ConcurrentHashMap<String, String>();
    private final List<WorkrateContributor> contributors = new CopyOnWriteArrayList<WorkrateContributor>();

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public void clearProperty(String name) {
        properties.remove(name);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void registerWorkrateContributor(WorkrateContributor contributor) {
        contributors.add(contributor);
    }

    public List<WorkrateItem> getWorkrateItems() {
        WorkrateReport report = new WorkrateReport();
        for (WorkrateContributor contributor : contributors) {
            contributor.contributeWorkrateItems(report);
        }
        return report.getItems();
    }
}
