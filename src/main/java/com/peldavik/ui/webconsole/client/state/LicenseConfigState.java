/*
 * Place state for the license page that keeps one sort criterion, by logical or physical usage,
 * under the sort key. Sorting falls back to the logical default when the value is unset or
 * unparseable. The tokenizer does not read the token, so a sort value in a token is not carried
 * into the new place. Access needs full or read-only rights to the license feature.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.ParseException;

public class LicenseConfigState extends XssuiPlace {

    public static final SortingCriteria SORTBY_LOGICAL = new SortingCriteria("logical", false);

    public static final SortingCriteria SORTBY_PHYSICAL = new SortingCriteria("physical", false);

    public static final SortingCriteria DEFAULT_SORT = SORTBY_LOGICAL;

    public LicenseConfigState() {
        super();
    }

    public  LicenseConfigState(LicenseConfigState from) {
        super(from);
    }

    /**
     * Example: with no sort entry, the query string of SORTBY_LOGICAL is parsed back; a malformed
     * stored value raises ParseException and also yields SORTBY_LOGICAL.
     */
    public SortingCriteria getSortCriteria() {
        try {
            return SortingCriteria.parseQuery(get(StateKey.SORT.getValue(), DEFAULT_SORT.toQueryString()));
        } catch (ParseException e) {
            return DEFAULT_SORT;
        }
    }

    public void setSortCriteria(SortingCriteria sortby) {
        setState(StateKey.SORT.getValue(), sortby.toQueryString());
    }


    public static class Tokenizer implements PlaceTokenizer<LicenseConfigState> {
        @Override
        public LicenseConfigState getPlace(String token) {
            return new LicenseConfigState();
        }

        @Override
        public String getToken(LicenseConfigState place) {
            return place.toString();
        }
    }

    @Override
    public boolean isAccessGranted(UserPrivileges userPrivileges) {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.LICENSE,
                UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
    }
}
