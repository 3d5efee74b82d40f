/*
 * Counts the services in a group and how many of them are unavailable, one updateSummary call per
 * service.
 */
package com.peldavik.ui.webconsole.client.ui.services.group;

import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

/**
 * Summary for service group
 */
public class GroupSummary {
    private int unavailableCount;
    private int totalCount;

    public GroupSummary() { }

    public void updateSummary(ServiceDescriptor service) {
        if (service == null) {
            return;
        }

        // A null service is skipped before this line, so it adds to neither count.
        totalCount++;

        if (!service.isAvailable()) {
            unavailableCount++;
        }
    }

    public int getUnavailableCount() {
        return unavailableCount;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
