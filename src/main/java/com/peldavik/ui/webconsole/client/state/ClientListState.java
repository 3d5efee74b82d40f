/*
 * Defines the navigable place for the client list, built on ListState with client-specific
 * defaults: sort by hostname and group by client type. The nested Tokenizer turns a URL token into
 * a place by parsing it into a fresh instance, and turns a place back into a token with toString.
 * Access is limited to users who hold the CLIENTS feature, and a stored grouping is accepted only
 * if it names a Client.ClientGroupType constant.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.clients.Client;

/**
 * Place for the client list. It defaults to sorting by hostname and grouping by client type.
 */
public class ClientListState extends ListState {
    /**
     * Returned by getMemoryKey and kept apart from the keys of other list places.
     */
    private static final String MEMORY_KEY = "clientList-state";

    public static class Tokenizer implements PlaceTokenizer<ClientListState> {
        @Override
        public ClientListState getPlace(String token) {
            // The place starts out empty and is then filled by parse, so any part the token lacks
            // keeps the state that the constructor set.
            ClientListState place = new ClientListState();
            place.parse(token);
            return place;
        }

        @Override
        public String getToken(ClientListState place) {
            return place.toString();
        }
    }

    /**
     * The short codes tell these criteria apart, and every one of them is created with the same
     * true flag.
     */
    public static final SortingCriteria SORTBY_HOSTNAME = new SortingCriteria("host", true);
    public static final SortingCriteria SORTBY_MOUNT_POINT = new SortingCriteria("mp", true);
    public static final SortingCriteria SORTBY_USER = new SortingCriteria("user", true);
    public static final SortingCriteria SORTBY_THROUGHPUT = new SortingCriteria("tp", true);
    public static final SortingCriteria SORTBY_TRANSFER = new SortingCriteria("tf", true);
    public static final SortingCriteria SORTBY_IOPS = new SortingCriteria("iops", true);
    public static final SortingCriteria SORTBY_VOLUME = new SortingCriteria("v", true);
    public static final SortingCriteria SORTBY_CLIENT_TYPE = new SortingCriteria("ct", true);
    
    public static final SortingCriteria DEFAULT_SORT = SORTBY_HOSTNAME;
    
    /**
     * Grouping values are ClientGroupType constant names.
     */
    public static final String GROUPBY_NONE         = Client.ClientGroupType.NONE.name();
    /**
     * This value is also DEFAULT_GROUP, so the default grouping stays a valid ClientGroupType
     * name.
     */
    public static final String GROUPBY_SERVICE_TYPE = Client.ClientGroupType.CLIENT_TYPE.name();
    
    private static final String DEFAULT_GROUP = GROUPBY_SERVICE_TYPE;

    

    public ClientListState() {}

    public ClientListState(ClientListState listState) {
        super(listState);
    }

    /**
     * @return true if the filter, grouping or sort changed, false otherwise
     */
	public boolean differsOnFilterOrSort(ClientListState other) {
		// This check stops at the first key that differs, so it returns true if the filter,
		// grouping or sort is different.
		return differsOnKey(StateKey.FILTER.getValue(), other) || differsOnKey(StateKey.GROUP.getValue(), other) || differsOnKey(StateKey.SORT.getValue(), other);
	}
    
    @Override
    public boolean isAccessGranted(UserPrivileges privileges) {
        // Both FULL and READONLY are passed, so a read-only user can still open the list.
        return privileges.hasAccessToFeature(UserPrivileges.UiFeature.CLIENTS, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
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
            // valueOf is case-sensitive: "CLIENT_TYPE" passes, but "client_type" throws. A null
            // value also throws, and the catch turns both cases into false.
            Client.ClientGroupType.valueOf(oldGroupingValue);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
}
