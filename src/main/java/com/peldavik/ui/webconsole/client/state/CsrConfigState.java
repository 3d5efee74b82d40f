/*
 * Holds the certificate-request view's state directly on XssuiPlace, so it carries its own
 * accessors for the sort, filter, expanded entries and expanded groups, each under a StateKey. The
 * Tokenizer ignores the token and returns an empty state, so none of this is restored from
 * history. isAccessGranted returns false for every privilege set.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.ParseException;

import java.util.List;

public class CsrConfigState extends XssuiPlace {
    
    public static final SortingCriteria SORTBY_ID = new SortingCriteria("id", true);
    public static final SortingCriteria SORTBY_SUBJECT = new SortingCriteria("sub", true);
    public static final SortingCriteria SORTBY_STATE = new SortingCriteria("state", true);
    public static final SortingCriteria SORTBY_FPRINT = new SortingCriteria("fprint", true);
    
    public static final SortingCriteria DEFAULT_SORT = SORTBY_ID;
    
    public CsrConfigState() {}

    public CsrConfigState(final CsrConfigState place) {
        super(place);
    }

    public Iterable<String> getExpandedCsrs() {
        // Returns the list stored under EXPANDED_ENTRY, the same key that setExpandedCsrs writes.
        return getList(StateKey.EXPANDED_ENTRY.getValue());
    }

    public void setExpandedCsrs(List<String> expandedEntries) {
        super.setState(StateKey.EXPANDED_ENTRY.getValue(), expandedEntries);
    }

    public SortingCriteria  getSortCriteria() {
        try {
            // When nothing is stored, the default's query string is parsed. A malformed stored
            // value throws a ParseException, which falls back to DEFAULT_SORT, so a bad value
            // never reaches the caller.
            return SortingCriteria.parseQuery(super.get(StateKey.SORT.getValue(), DEFAULT_SORT.toQueryString()));
        } catch (ParseException e) {
            return DEFAULT_SORT;
        }
    }

    public void setSortCriteria(SortingCriteria sortCriteria) {
        // The value is stored in query-string form so that getSortCriteria can parse it back.
        super.setState(StateKey.SORT.getValue(), sortCriteria.toQueryString());
    }

    public String getFilter() {
        // Returns "" rather than null when no filter is set.
        return super.get(StateKey.FILTER.getValue(), "");
    }

    public CsrConfigState setFilter(String filter) {
        // Returns this so that calls can be chained after setting the filter.
        super.setState(StateKey.FILTER.getValue(), filter);
        return this;
    }

    public List<String> getExpandedGroup() {
        return getList(StateKey.EXPANDED_GROUP.getValue());
    }

    public void setExpandedGroup(final List<String> expandedGroup) {
        super.setState(StateKey.EXPANDED_GROUP.getValue(), expandedGroup);
    }

    /**
     * Allow other packages to get the class.
     */
    public static class Tokenizer   implements PlaceTokenizer<CsrConfigState>{
        @Override
        public CsrConfigState getPlace(String token) {
            // The token is discarded, so every place built from a URL starts with default sort,
            // filter and expansion.
            return new CsrConfigState();
        }

        @Override
        public String getToken(final CsrConfigState place) {
            return place.toString();
        }
    }

    @Override
    public boolean isAccessGranted(UserPrivileges privileges) {
        // Access is denied whatever privileges are passed.
        return false;
    }
}
