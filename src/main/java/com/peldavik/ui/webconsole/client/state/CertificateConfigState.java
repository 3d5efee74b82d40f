/*
 * Holds the certificate list's view state and maps it to and from a history token through the
 * nested Tokenizer. Its four sort options default to the fingerprint. The only grouping is "NONE",
 * which is kept private and is the only value accepted as valid. Viewing needs the
 * FEATURE_SERVICE_CERTIFICATES feature with full or read-only access.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;

public class CertificateConfigState extends ListState {
    private static final String MEMORY_KEY = "certificateList-state";

    /**
     * Allow other packages to get the class.
     */
    public static class Tokenizer   implements PlaceTokenizer<CertificateConfigState>{
        /**
         * A new state is filled from the token by parse, so sorting and filtering survive
         * navigation.
         */
        @Override
        public CertificateConfigState getPlace(String token) {
            CertificateConfigState place = new CertificateConfigState();
            place.parse(token);
            return place;        
        }

        @Override
        public String getToken(final CertificateConfigState place) {
            return place.toString();
        }
    }

    public static final SortingCriteria SORTBY_FINGERPRINT  = new SortingCriteria("fprint", true);
    public static final SortingCriteria SORTBY_LASTSEEN_HOST  = new SortingCriteria("lshost", true);
    public static final SortingCriteria SORTBY_LASTSEEN_TIME = new SortingCriteria("lstime", true);
    public static final SortingCriteria SORTBY_SUBJECT = new SortingCriteria("subject", true);

    public static final SortingCriteria DEFAULT_SORT = SORTBY_FINGERPRINT;
    /**
     * This is private, unlike the other list states' defaults, so it is reachable only through
     * getDefaultGrouping.
     */
    private static final String DEFAULT_GROUP = "NONE";

    public CertificateConfigState() {}

    public CertificateConfigState(final CertificateConfigState place) {
        super(place);
    }
    
    @Override
    public boolean isAccessGranted(UserPrivileges privileges) {
        return privileges.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_SERVICE_CERTIFICATES, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
    }

    
    /**
     * @return true if the filter, groupBy or sortCriteria changed, false otherwise
     */
    public boolean differsOnStateParameters(CertificateConfigState other) {
		// Paging and any other stored keys are not part of this comparison.
		return differsOnKey(StateKey.FILTER.getValue(), other) || differsOnKey(StateKey.GROUP.getValue(), other) || differsOnKey(StateKey.SORT.getValue(), other);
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
        // Any value other than "NONE", including null, is rejected as a grouping.
        return "NONE".equals(oldGroupingValue);
    }
}
