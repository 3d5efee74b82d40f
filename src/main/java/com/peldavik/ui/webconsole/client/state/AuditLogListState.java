/*
 * Holds the audit log list's view state, which covers the filter, sort and paging navigation, and
 * maps it to and from a history token through the nested Tokenizer. Only the "NONE" grouping
 * exists here. differsOnStateParameters compares the filter after stripping its prefixes, along
 * with the navigation and sort values. Viewing needs the AUDIT_LOG feature with full or read-only
 * access.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.auditlog.AuditLogFilter;
import com.peldavik.ui.webconsole.client.utils.Navigator;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;

public class AuditLogListState extends ListState {
    private static final String MEMORY_KEY = "auditLogList-state";

    public static class Tokenizer implements PlaceTokenizer<AuditLogListState> {
        @Override
        public AuditLogListState getPlace(String token) {
            AuditLogListState place = new AuditLogListState();
            place.parse(token);
            return place;
        }

        @Override
        public String getToken(AuditLogListState place) {
            return place.toString();
        }
    }


    public static final SortingCriteria SORTBY_TIME = new SortingCriteria("time", false);
    
    public static final SortingCriteria DEFAULT_SORT = SORTBY_TIME;
    public static final String DEFAULT_GROUP = "NONE";

    /**
     * Page size used to build the default navigation when none is stored.
     */
    public static final int NUMBER_OF_ENTRIES_PRO_PAGE = 30;
    
    public AuditLogListState() {}

    public AuditLogListState(AuditLogListState auditLogListState) {
        super(auditLogListState);
    }

    /**
     * @return the paging options for fetching the data from the server
     */
    public String getNavigation() {
    	// With no stored value, this falls back to a first-page navigation of 30 entries with an
    	// empty third argument, serialized by Navigator.parseToURL.
    	return get(StateKey.NAVIGATION.getValue(), Navigator.parseToURL(new Navigator(Navigator.Direction.FIRST, NUMBER_OF_ENTRIES_PRO_PAGE, "")));	
    }
    
    public void setNavigation(String value) {
    	setState(StateKey.NAVIGATION.getValue(), value);
    }
    
    /**
     * The grouping is not compared, since "NONE" is the only valid value for this list.
     */
    public boolean differsOnStateParameters(AuditLogListState other) {
    	return differsOnFilter(other) || differsOnKey(StateKey.NAVIGATION.getValue(), other) || differsOnKey(StateKey.SORT.getValue(), other);
	}
    
    /**
     * Compare filter. First removes the prefixes from the filter.
     * @return true if the audit log filter differ
     */
    public boolean differsOnFilter(AuditLogListState other) {
    	// Both filters are normalized the same way before the comparison, and a missing filter
    	// becomes "" rather than null.
    	String filter = removeFilterPrefixes(get(StateKey.FILTER.getValue()));
    	String otherFilter = removeFilterPrefixes(other.get(StateKey.FILTER.getValue()));
    	return (filter != otherFilter) || (filter != null && otherFilter != null && !filter.equals(otherFilter));
    }
    
    /**
     * Remove all audit log prefixes
     * @return filter for audit log without the prefixes
     */
    private static String removeFilterPrefixes(String filter) {
    	// A null filter is treated as the empty string, so callers never get null back.
    	if(filter == null) {
    		return "";
    	}
    	// The "$" is escaped because replaceAll takes a regex, where a bare "$" would only match
    	// the end of input. Every occurrence of each prefix followed by ":" is removed, not just a
    	// leading one, and the surrounding whitespace is trimmed last.
    	return filter.replaceAll("\\$", "")
    			 .replaceAll(AuditLogFilter.Prefix.TYPE + ":", "")
    			 .replaceAll(AuditLogFilter.Prefix.ID + ":", "")
    			 .replaceAll(AuditLogFilter.Prefix.SINCE + ":", "")
    			 .trim();
    }
   
    @Override
    public boolean isAccessGranted(UserPrivileges privileges) {
        return privileges.hasAccessToFeature(UserPrivileges.UiFeature.AUDIT_LOG, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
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
    	// Only the literal "NONE" counts as valid, which matches DEFAULT_GROUP.
    	return "NONE".equals(oldGroupingValue);
    }

}
