package com.peldavik.ui.webconsole.client.utils;

import com.peldavik.ui.webconsole.client.state.StateKey;

/**
 * Contains information to sort a client-side table which consists of a key identifying a particular table and the
 * sorting criteria
 */
public class SortingRequest {

    /**
     * Identifies which client-side table the sorting criteria apply to.
     */
    private StateKey stateKey;

    private SortingCriteria sortingCriteria;

    public StateKey getStateKey() {
        return stateKey;
    }

    public SortingCriteria getSortingCriteria() {
        return sortingCriteria;
    }

    public SortingRequest(final StateKey stateKey, final SortingCriteria sortingCriteria) {
        this.stateKey = stateKey;
        this.sortingCriteria = sortingCriteria;
    }

}
