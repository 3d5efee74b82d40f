/*
 * Sorts failure-domain name strings by delegating to RelocationPlanner.compareDomains with a fixed
 * placement context and direction, so domain lists follow the same high-load, primary-count and
 * name ordering that the device comparator applies.
 */
package com.peldavik.registry.placement;

import java.util.Comparator;

class DomainNameComparator implements Comparator {
    final PlacementContext context;
    final boolean ascending;

    DomainNameComparator(PlacementContext context, boolean ascending) {
        this.context = context;
        this.ascending = ascending;
    }


    public int compareDomainNames(String domain1, String domain2) {
        return RelocationPlanner.compareDomains(domain1, domain2, this.context,
                this.ascending);
    }

    @Override
    public int compare(Object o, Object o2) {
        // Elements are cast to String, so sorting a list with any other element type throws
        // ClassCastException.
        return compareDomainNames((String) o, (String) o2);
    }
}
