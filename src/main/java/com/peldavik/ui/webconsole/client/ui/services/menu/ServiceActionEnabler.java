/*
 * Computes which service menu actions are enabled from a selection. Both getEnabler overloads
 * build a snapshot of three flags, exposed only through getters. The single-id overload wraps its
 * arguments into a one-entry set and map and delegates to the set-based overload, which counts
 * only ids found in the service map.
 */
package com.peldavik.ui.webconsole.client.ui.services.menu;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.util.Map;
import java.util.Set;

public class ServiceActionEnabler {
    private boolean hasDeletableSelection;
    private boolean hasSelection;
    private boolean hasSingleSelection;

    public ServiceActionEnabler(boolean hasDeletableSelection, boolean hasSelection,
            boolean hasSingleSelection) {
        this.hasDeletableSelection = hasDeletableSelection;
        this.hasSelection = hasSelection;
        this.hasSingleSelection = hasSingleSelection;
    }

    public boolean hasDeletableSelection() {
        return hasDeletableSelection;
    }

    public boolean hasSelection() {
        return hasSelection;
    }

    public boolean hasSingleSelection() {
        return hasSingleSelection;
    }

    public final static ServiceActionEnabler getEnabler(String selectedId,
            final ServiceDescriptor selectedServiceDescriptor) {
        Set<String> idSet = Sets.newHashSet();
        Map<String, ServiceDescriptor> serviceMap = Maps.newHashMap();

        // A null or empty id yields an empty set, so all three flags come out false.
        if (!Strings.isNullOrEmpty(selectedId)) {
            idSet.add(selectedId);
            serviceMap.put(selectedId, selectedServiceDescriptor);
        }
        return getEnabler(idSet, serviceMap);
    }

    public static ServiceActionEnabler getEnabler(Set<String> selection, Map<String,
            ServiceDescriptor> serviceMap) {
        boolean hasSelection = false;
        boolean hasDeletableSelection = false;
        boolean hasSingleSelection = false;

        if (selection != null && !selection.isEmpty()) {
            for (String selectedId : selection) {
                ServiceDescriptor selectedService = serviceMap.get(selectedId);
                // Ids without a descriptor are skipped and do not count toward any flag.
                if (selectedService == null) {
                    continue;
                }

                // True only after the first known id. With ids a and b both in the map, a sets it
                // true and b sets it back to false.
                hasSingleSelection = !hasSelection;
                hasSelection = true;
                // One deletable service among several is enough to set this flag.
                if (selectedService.canBeDeleted()) {
                    hasDeletableSelection = true;
                }
            }
        }
        return new ServiceActionEnabler(hasDeletableSelection, hasSelection, hasSingleSelection);
    }
}
