/*
 * Place state for the unprivileged user's own page, which holds two independent sort settings, one
 * for accounting and one for quota, each under its own state key. Reads and writes check that the
 * key is one of those two and throw IllegalArgumentException otherwise. Reads fall back to the
 * logical sort when the value is missing or cannot be parsed. The tokenizer does not read the
 * token, and access is checked against the unprivileged user feature with no access types passed.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.common.base.Preconditions;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.ParseException;

public class MyPeldavikPageState extends XssuiPlace {

    public static final SortingCriteria SORTBY_VOLUME = new SortingCriteria("volume", true);

    public static final SortingCriteria SORTBY_LOGICAL = new SortingCriteria("logic", false);

    public static final SortingCriteria SORTBY_LOGICAL_SSD = new SortingCriteria("logic_ssd", false);

    public static final SortingCriteria SORTBY_LOGICAL_HDD = new SortingCriteria("logic_hdd", false);

    public static final SortingCriteria SORTBY_PHYSICAL = new SortingCriteria("phys", false);

    public static final SortingCriteria SORTBY_PHYSICAL_SSD = new SortingCriteria("phys_SSD", false);

    public static final SortingCriteria SORTBY_PHYSICAL_HDD = new SortingCriteria("phys_HDD", false);

    public static final SortingCriteria SORTBY_FILECOUNT = new SortingCriteria("filecount", false);

    public static final SortingCriteria SORTBY_TENANT = new SortingCriteria("tenant", true);

    /**
     * Both defaults point at the same SORTBY_LOGICAL object.
     */
    public static final SortingCriteria DEFAULT_SORT_ACCOUNTING = SORTBY_LOGICAL;

    public static final SortingCriteria DEFAULT_SORT_QUOTA = SORTBY_LOGICAL;

    public MyPeldavikPageState() {
    }

    public MyPeldavikPageState(MyPeldavikPageState from) {
        super(from);
    }

    public SortingCriteria getSortCriteria(StateKey stateKey) {
        Preconditions.checkArgument(stateKey == StateKey.SORT_ACCOUNTING
                || stateKey == StateKey.SORT_QUOTA,
                "Unsupported state key: " + stateKey.getValue());
        // The precondition above leaves only the two branches below, so defaultSorting is set
        // before toQueryString is called on it.
        SortingCriteria defaultSorting = null;
        if (stateKey == StateKey.SORT_ACCOUNTING) {
            defaultSorting = DEFAULT_SORT_ACCOUNTING;
            
        } else if (stateKey == StateKey.SORT_QUOTA){
            defaultSorting = DEFAULT_SORT_QUOTA;
        }
        try {
            // Example: for SORT_QUOTA with no stored value, the default's query string is parsed
            // back; an unparseable stored value returns DEFAULT_SORT_QUOTA itself.
            return SortingCriteria.parseQuery(get(stateKey.getValue(),
                    defaultSorting.toQueryString()));
        } catch (ParseException e) {
            return defaultSorting;
        }

    }

    public void setSortCriteria(StateKey key, SortingCriteria sortby) {
        Preconditions.checkArgument(key == StateKey.SORT_ACCOUNTING || key == StateKey.SORT_QUOTA,
                "Unsupported state key: " + key.getValue());
        setState(key.getValue(), sortby.toQueryString());
    }

    public static class Tokenizer implements PlaceTokenizer<MyPeldavikPageState> {
        @Override
        public MyPeldavikPageState getPlace(String token) {
            return new MyPeldavikPageState();
        }

        @Override
        public String getToken(MyPeldavikPageState place) {
            return place.toString();
        }
    }

    
    @Override
    public boolean isAccessGranted(UserPrivileges userPrivileges) {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_MANAGEMENT_UNPRIVILEGED_USER);
    }

}
