/*
 * Holds the alert list page's view state and maps it to and from a history token. The nested
 * Tokenizer builds a new state, parses the token into it, and writes it back out with toString.
 * The overrides supply the list base class with a storage key, a default sort by time, a default
 * grouping, and a check for whether a grouping value is valid. Grouping values are the names of
 * the FiringRule.AlertGroupType constants. Viewing needs the ALERTS feature with full or read-only
 * access.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;

public class AlertListState extends ListState {
    private static final String MEMORY_KEY = "alertList-state";

    /**
     * A token round-trips only as far as parse and toString agree, because getToken emits exactly
     * what getPlace reads back.
     */
    public static class Tokenizer implements PlaceTokenizer<AlertListState> {
        @Override
        public AlertListState getPlace(String token) {
            AlertListState place = new AlertListState();
            place.parse(token);
            return place;
        }

        @Override
        public String getToken(AlertListState place) {
            return place.toString();
        }
    }


    public static final SortingCriteria SORTBY_TIME = new SortingCriteria("t", false);
    public static final SortingCriteria SORTBY_SEVERITY = new SortingCriteria("sev", false);

    /**
     * The severity grouping is stored as the STATUS constant's name, so the persisted value is
     * "STATUS".
     */
    public static final String GROUPBY_SEVERITY = FiringRule.AlertGroupType.STATUS.name();
    public static final String GROUPBY_SUBJECT = FiringRule.AlertGroupType.SUBJECT.name();
    public static final String GROUPBY_NONE = FiringRule.AlertGroupType.NONE.name();

    public static final SortingCriteria DEFAULT_SORT = SORTBY_TIME;
    public static final String DEFAULT_GROUP = GROUPBY_SEVERITY;


    public AlertListState() {}

    public AlertListState(AlertListState alertListState) {
        super(alertListState);
    }

	/**
	 * Returns true when the filter, grouping or sort value differs from the other state; no other
	 * stored keys are compared.
	 */
	public boolean differsOnStateParameters(AlertListState other) {
		return differsOnKey(StateKey.FILTER.getValue(), other) || differsOnKey(StateKey.GROUP.getValue(), other) || differsOnKey(StateKey.SORT.getValue(), other);
	}
		
    @Override
    public boolean isAccessGranted(UserPrivileges privileges) {
        return privileges.hasAccessToFeature(UserPrivileges.UiFeature.ALERTS, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
    }

    @Override
    protected String getMemoryKey() {
        return MEMORY_KEY;
    }

    @Override
    protected SortingCriteria getDefaultSortingCriteria() {
        return DEFAULT_SORT;
    }

    @Override
    protected String getDefaultGrouping() {
        return DEFAULT_GROUP;
    }

    @Override
    protected boolean isValidGrouping(String oldGroupingValue) {
        try {
            // valueOf needs the exact, case-sensitive constant name. "SUBJECT" passes, but
            // "subject", null or an unknown value throws, and the catch turns that into false.
            FiringRule.AlertGroupType.valueOf(oldGroupingValue);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
}
