/*
 * Works out, from a selection of tenant ids, the three flags that enable tenant menu items: any
 * selection, a single selection and a selection containing an empty tenant. Ids that the
 * TenantResolver cannot name are skipped entirely. A tenant counts as empty when the
 * VolumeResolver returns a null or empty volume list for it.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.menu;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TenantActionEnabler {
    private boolean hasSelection;
    private boolean hasSingleSelection;
    private boolean hasEmptyTenantSelection;

    private TenantActionEnabler(boolean hasSelection, boolean hasSingleSelection,
            boolean hasEmptyTenantSelection) {
        this.hasSelection = hasSelection;
        this.hasSingleSelection = hasSingleSelection;
        this.hasEmptyTenantSelection = hasEmptyTenantSelection;
    }

    public boolean hasSelection() {
        return hasSelection;
    }

    public boolean hasSingleSelection() {
        return hasSingleSelection;
    }

    public boolean hasEmptyTenantSelection() {
        return hasEmptyTenantSelection;
    }

    /**
     * A null or empty id becomes an empty set, so all three flags come back false.
     */
    public static final TenantActionEnabler getEnabler(String selectedTenantId,
            VolumeResolver volumeResolver, TenantResolver tenantResolver) {
        Set<String> selectedTenantIds = Sets.newHashSet();
        if (!Strings.isNullOrEmpty(selectedTenantId)) {
            selectedTenantIds.add(selectedTenantId);
        }
        return getEnabler(selectedTenantIds, volumeResolver, tenantResolver);
    }

    public static final TenantActionEnabler getEnabler(Set<String> selectedTenantIds,
            VolumeResolver volumeResolver, TenantResolver tenantResolver) {
        boolean hasSelection = false;
        boolean hasSingleSelection = false;
        boolean hasEmptyTenantSelection = false;
        // A null or empty set skips the loop and leaves all flags false.
        if (selectedTenantIds != null && !selectedTenantIds.isEmpty()) {
            Iterator<String> iterator = selectedTenantIds.iterator();
            while (iterator.hasNext()) {
                String tenantId = iterator.next();
                // Unknown ids do not count toward the selection flags and are not checked for
                // volumes.
                if (tenantResolver.getTenantName(tenantId) == null) {
                    continue;
                }
                // True only while exactly one known tenant has been seen
                hasSingleSelection = (!hasSelection);
                hasSelection = true;
                List<String> volumeUuids = volumeResolver.getVolumeUuidsForTenantId(tenantId);
                // One empty tenant among several is enough to set the flag.
                if (volumeUuids == null || volumeUuids.isEmpty()) {
                    hasEmptyTenantSelection = true;
                }
            }
        }
        return new TenantActionEnabler(hasSelection, hasSingleSelection, hasEmptyTenantSelection);
    }
}
