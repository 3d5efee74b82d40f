/*
 * Counts down the expected responses while gathering their results; addResults returns true
 * exactly on the call that takes the count from one to zero.
 */
package com.peldavik.maintenance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class ListingBatch {
    final List results;
    int remaining;

    ListingBatch(int responses) {
        this.remaining = responses;
        this.results = new ArrayList<>();
    }

    boolean addResults(Collection placementEntriesMap) {
        results.addAll(placementEntriesMap);
        return --remaining == 0;
    }
}
