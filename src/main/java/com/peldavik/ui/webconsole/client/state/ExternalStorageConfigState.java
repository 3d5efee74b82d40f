/*
 * Place state for the external storage location list, built on ListState: the tokenizer turns a
 * history token into a state through parse and back into a token through toString. The state fixes
 * the memory key and sorts by name by default. It allows only the single grouping "NONE", so any
 * grouping read from the token or cookie falls back to it. Access needs full or read-only rights
 * to the external storage location feature.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;

public class ExternalStorageConfigState extends ListState {
    /**
     * Key under which expanded rows are kept in the shared list memory; it also prefixes the group
     * cookie, giving "externalStorageList-state-groupBy".
     */
    private static final String MEMORY_KEY = "externalStorageList-state";

    public static class Tokenizer implements PlaceTokenizer<ExternalStorageConfigState> {
        @Override
        public ExternalStorageConfigState getPlace(String token) {
            final ExternalStorageConfigState state = new ExternalStorageConfigState();
            state.parse(token);
            return state;
        }

        @Override
        public String getToken(ExternalStorageConfigState place) {
            return place.toString();
        }
    }

    public static final SortingCriteria SORTBY_NAME = new SortingCriteria("name", true);

    public static final SortingCriteria SORTBY_TYPE = new SortingCriteria("ltype", true);

    public static final SortingCriteria DEFAULT_SORT = SORTBY_NAME;

    private static final String DEFAULT_GROUP = "NONE";

    public ExternalStorageConfigState() {
        super();
    }

    public ExternalStorageConfigState(ExternalStorageConfigState from) {
        super(from);
    }

    public boolean differsOnStateParams(ExternalStorageConfigState other) {
        return differsOnKey(StateKey.FILTER.getValue(), other) || differsOnKey(StateKey.SORT.getValue(), other);
    }

    @Override
    public boolean isAccessGranted(UserPrivileges userPrivileges) {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.EXTERNAL_STORAGE_LOCATION,
                UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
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
    protected boolean isValidGrouping(String grouping) {
        // Only "NONE" passes, so getGroup turns a stored value such as "type" into "NONE".
        return DEFAULT_GROUP.equals(grouping);
    }
}
