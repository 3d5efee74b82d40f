/*
 * Describes the user-configuration list view as a navigable place. The nested Tokenizer turns a
 * URL token into a fresh state through parse and turns it back through toString, both inherited
 * from XssuiPlace. The constants name the sort keys and groupings for this list. The protected
 * overrides give the base class its storage key, a default sort by name, a default grouping by
 * user type, and the rule for accepting a grouping.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;

public class UserConfigState extends ListState {
    public static class Tokenizer implements PlaceTokenizer<UserConfigState> {
        @Override
        public UserConfigState getPlace(String textState) {
            final UserConfigState state = new UserConfigState();
            // parse clears and refills the new state, so an empty or malformed token leaves it
            // with no keys.
            state.parse(textState);
            return state;
        }

        @Override
        public String getToken(UserConfigState state) {
            return state.toString();
        }
    }

    private static final String MEMORY_KEY = "userList-state";
    public static final SortingCriteria SORTBY_NAME = new SortingCriteria("name", true);
    public static final SortingCriteria SORTBY_MAIL = new SortingCriteria("email", true);
    public static final SortingCriteria SORTBY_TENANT = new SortingCriteria("ten", true);
    public static final SortingCriteria SORTBY_FIRST_ROLE = new SortingCriteria("frole", true);

    public static final SortingCriteria SORTBY_USER_TYPE = new SortingCriteria("utype", true);

    public static final String GROUPBY_DIRECTORY = UserConfiguration.UserGroupType.DIRECTORY.name();
    public static final String GROUPBY_USER_TYPE = UserConfiguration.UserGroupType.USER_TYPE.name();

    public static final SortingCriteria DEFAULT_SORT = SORTBY_NAME;
    public static final String DEFAULT_GROUP = GROUPBY_USER_TYPE;

    public UserConfigState() {
    }

    public UserConfigState(final UserConfigState state) {
        super(state);
    }

    @Override
    public boolean isAccessGranted(UserPrivileges priv) {
        // Access is granted with either full or read-only rights on the user-configuration
        // feature.
        return priv.hasAccessToFeature(UserPrivileges.UiFeature.USER_CONFIG, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY);
    }

    /**
     * Compares the stored, still-encoded token values, so a key that is set on one side and absent
     * on the other also counts as a difference.
     */
    public boolean differsOnFilterOrSort(final UserConfigState place) {
        return differsOnKey(StateKey.FILTER.getValue(), place) || differsOnKey(StateKey.GROUP.getValue(), place) ||
                differsOnKey(StateKey.SORT.getValue(), place) ;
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
        // valueOf throws for any name that is not a UserGroupType constant, and also for null, and
        // both cases return false; the match is case-sensitive, so "DIRECTORY" passes but
        // "directory" does not.
        try {
            UserConfiguration.UserGroupType.valueOf(grouping);
            return true;
        } catch(Exception e) {
            return false;
        }
    }
}
