/*
 * Sorts DeviceUsage entries by the failure domain each device sits in. The host of each device is
 * turned into a name string and passed, with the stored context and direction, to
 * RelocationPlanner.compareDomains.
 */
package com.peldavik.registry.placement;

import java.util.Comparator;

class DomainOrderComparator implements Comparator {
    final PlacementContext context;
    final boolean ascending;

    DomainOrderComparator(PlacementContext context, boolean ascending) {
        this.context = context;
        this.ascending = ascending;
    }

    public int compareByDomain(DeviceUsage device1, DeviceUsage device2) {
        // Two devices on the same host compare as equal, so their order relative to each other is
        // left to the sort's stability.
        String domain1 = device1.getFailureDomain().toString();
        String domain2 = device2.getFailureDomain().toString();
        return RelocationPlanner.compareDomains(domain1, domain2, this.context,
                this.ascending);
    }

    @Override
    public int compare(Object o, Object o2) {
        return compareByDomain((DeviceUsage) o, (DeviceUsage) o2);
    }
}
