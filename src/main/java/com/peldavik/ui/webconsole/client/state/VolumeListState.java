/*
 * Holds the volume list view's URL state, which the nested Tokenizer parses from a token and
 * writes back to one through the XssuiPlace methods. The sort keys cover volume and tenant
 * columns, the default sort is usage, and "NONE" is the only accepted grouping. The tenant
 * accessors translate between an empty name for the default tenant and the localized
 * default-tenant name kept among the groups with open details. Callers that read or write open
 * tenants through them therefore deal only in the empty name.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;

import java.util.List;

public class VolumeListState extends ListState {
    public static class Tokenizer implements PlaceTokenizer<VolumeListState> {
        @Override
        public VolumeListState getPlace(String textState) {
            final VolumeListState state = new VolumeListState();
            state.parse(textState);
            return state;
        }

        @Override
        public String getToken(VolumeListState state) {
            return state.toString();
        }
    }

    private static final String MEMORY_KEY = "volumeList-state";
    public static final SortingCriteria SORTBY_USAGE = new SortingCriteria("usage", false);
    public static final SortingCriteria SORTBY_USED = new SortingCriteria("used", false);
    public static final SortingCriteria SORTBY_NAME = new SortingCriteria("name", true);
    public static final SortingCriteria SORTBY_UID = new SortingCriteria("uid", true);
    public static final SortingCriteria SORTBY_GID = new SortingCriteria("gid", true);
    public static final SortingCriteria SORTBY_UUID= new SortingCriteria("uuid", true);
    public static final SortingCriteria SORTBY_MDOPS= new SortingCriteria("mdops", true);
    public static final SortingCriteria SORTBY_TENANT_USAGE = new SortingCriteria("tusage", false);
    public static final SortingCriteria SORTBY_TENANT_USED = new SortingCriteria("tused", false);
    public static final SortingCriteria SORTBY_TENANT_NAME = new SortingCriteria("tname", true);
    public static final SortingCriteria DEFAULT_SORT = SORTBY_USAGE;
    private static final String DEFAULT_GROUP = "NONE";
    public static final String TENANT_FILTER_PREFIX = "TENANT:";

    public VolumeListState() {
    }

    public VolumeListState(final VolumeListState state) {
        super(state);
    }

    public List<String> getTenantsWithOpenDetails() {
        final List<String> detailGroups = super.getGroupsWithOpenDetails();
        // Only the first occurrence is replaced, because indexOf finds a single position; with D
        // as the localized name, [D, "t1"] comes back as ["", "t1"].
        if (detailGroups.contains(SharedMessages.MESSAGES.defaultTenantDomain())) {
            // translate the localized default tenant name to an empty name
            detailGroups.set(detailGroups.indexOf(SharedMessages.MESSAGES.defaultTenantDomain()), "");
        }
        return detailGroups;
    }

    public void setTenantsWithOpenDetails(final List<String> tenantNames) {
        // The caller's list is changed in place before it is stored: ["", "t1"] is passed on as
        // [D, "t1"], where D is the localized default name. Only the first empty entry is
        // translated.
        if (tenantNames.contains("")) {
            tenantNames.set(tenantNames.indexOf(""), SharedMessages.MESSAGES.defaultTenantDomain());
        }
        super.setGroupsWithOpenDetails(tenantNames);
    }

    public boolean differsOnFilterOrSort(final VolumeListState place) {
        // Only filter and sort are compared here; grouping is not.
        return differsOnKey(StateKey.FILTER.getValue(), place) || differsOnKey(StateKey.SORT.getValue(), place);
    }

    @Override
    public boolean isAccessGranted(UserPrivileges priv) {
        return priv.hasAccessToFeature(UserPrivileges.UiFeature.VOLUMES, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY);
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
        // The match is exact and case-sensitive, so null or "none" is rejected.
        return DEFAULT_GROUP.equals(grouping);
    }
}
