/*
 * Summarizes a selection of quotas into six flags that decide which quota menu actions apply:
 * whether tenant and non-tenant quotas are selected, whether exactly one of each kind is selected,
 * and whether every selected quota of a kind has an empty id. The public getEnabler overloads turn
 * their input into a set of ids plus one lookup map. They then delegate to the private getEnabler,
 * which scans the ids once and passes the six results to the constructor. The getters expose these
 * flags and nothing changes them after construction.
 */
package com.peldavik.ui.webconsole.client.ui.quotas.menu;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.ui.webconsole.shared.quotas.ConsumingEntity;
import com.peldavik.ui.webconsole.shared.quotas.Quota;

import java.util.Map;
import java.util.Set;

public class QuotaActionEnabler {

    private boolean hasTenantSelection;
    private boolean hasSingleTenantSelection;
    private boolean hasNonTenantSelection;
    private boolean hasSingleNonTenantSelection;
    private boolean hasOnlyDerivedTenantSelection;
    private boolean hasOnlyDerivedNonTenantSelection;

    public boolean hasTenantSelection() {
        return hasTenantSelection;
    }

    public boolean hasSingleTenantSelection() {
        return hasSingleTenantSelection;
    }

    public boolean hasNonTenantSelection() {
        return hasNonTenantSelection;
    }

    public boolean hasSingleNonTenantSelection() {
        return hasSingleNonTenantSelection;
    }

    public boolean hasOnlyDerivedTenantSelection() {
        return hasOnlyDerivedTenantSelection;
    }

    public boolean hasOnlyDerivedNonTenantSelection() {
        return hasOnlyDerivedNonTenantSelection;
    }

    /**
     * Constructs an enabler object for the quota menu from the selection flags.
     */
    public QuotaActionEnabler(boolean hasTenantSelection, boolean hasSingleTenantSelection,
                              boolean hasNonTenantSelection, boolean hasSingleNonTenantSelection,
                              boolean hasOnlyDerivedTenantSelection, boolean hasOnlyDerivedNonTenantSelection) {
        this.hasTenantSelection = hasTenantSelection;
        this.hasSingleTenantSelection = hasSingleTenantSelection;
        this.hasNonTenantSelection = hasNonTenantSelection;
        this.hasSingleNonTenantSelection = hasSingleNonTenantSelection;
        this.hasOnlyDerivedTenantSelection = hasOnlyDerivedTenantSelection;
        this.hasOnlyDerivedNonTenantSelection = hasOnlyDerivedNonTenantSelection;
    }

    /**
     * A null or empty id gives an empty set and map, so all six flags come out false, because the
     * derived flags start false when the map is empty.
     */
    public static QuotaActionEnabler getEnabler(String id, Quota quota) {
        Set<String> ids = Sets.newHashSet();
        Map<String, Quota> quotaMap = Maps.newHashMap();
        if (!Strings.isNullOrEmpty(id)) {
            ids.add(id);
            quotaMap.put(id, quota);
        }
        return getEnabler(ids, quotaMap);
    }

    /**
     * For an id present in both maps, the quota from otherQuotaMap wins because it is put second.
     */
    public static QuotaActionEnabler getEnabler(Set<String> ids,
                                                Map<String, Quota> quotaMap,
                                                Map<String, Quota> otherQuotaMap) {
        Map<String, Quota> quotas = Maps.newHashMap();
        quotas.putAll(quotaMap);
        quotas.putAll(otherQuotaMap);
        return getEnabler(ids, quotas);
    }

    private static QuotaActionEnabler getEnabler(Set<String> ids,
                                                 Map<String, Quota> quotas) {
        boolean hasTenantSelection = false;
        boolean hasSingleTenantSelection = false;
        boolean hasNonTenantSelection = false;
        boolean hasSingleNonTenantSelection = false;
        boolean hasOnlyDerivedTenantSelection = !quotas.isEmpty();//If no quota was selected then all of them are derived ones
        // These two flags start true for any non-empty map and drop only on a quota with a
        // non-empty id, so they stay true when no quota of that kind is selected. For example,
        // selecting one non-tenant quota with id "q1" leaves hasOnlyDerivedTenantSelection true,
        // so read them together with hasTenantSelection and hasNonTenantSelection.
        boolean hasOnlyDerivedNonTenantSelection = !quotas.isEmpty();

        for (String id : ids) {
            Quota quota = quotas.get(id);
            // Ids with no quota in the map are skipped and affect none of the flags.
            if (quota == null) {
                continue;
            }
            if (quota.getEntity().getEntityType() == ConsumingEntity.Type.TENANT) {
                // Becomes true on the first tenant quota, while hasTenantSelection is still false,
                // and false on every later one. Two tenant quotas therefore give single true, then
                // false.
                hasSingleTenantSelection = !hasTenantSelection;
                hasTenantSelection = true;
                if (!Strings.isNullOrEmpty(quota.getId())) {
                    hasOnlyDerivedTenantSelection = false;
                }
            } else {
                // Any entity type other than TENANT counts here, and the single flag follows the
                // same first-true-then-false rule as the tenant branch.
                hasSingleNonTenantSelection = !hasNonTenantSelection;
                hasNonTenantSelection = true;
                if (!Strings.isNullOrEmpty(quota.getId())) {
                    hasOnlyDerivedNonTenantSelection = false;
                }
            }
        }
        return new QuotaActionEnabler(hasTenantSelection, hasSingleTenantSelection, hasNonTenantSelection, hasSingleNonTenantSelection, hasOnlyDerivedTenantSelection, hasOnlyDerivedNonTenantSelection);
    }
}
