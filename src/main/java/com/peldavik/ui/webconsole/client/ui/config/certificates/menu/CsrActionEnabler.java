/*
 * Works out which CSR menu actions can be enabled for a selection by reducing it to four flags:
 * any selected request, exactly one, any pending request, and exactly one pending request. Both
 * factory methods end in the set-and-map overload, which looks up each selected id in the map.
 * Only ids that resolve to a request count toward any flag. An instance only carries the flags it
 * was built with.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.menu;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSigningRequest;

import java.util.Map;
import java.util.Set;

public class CsrActionEnabler {
    private boolean hasSelection;
    private boolean hasSingleSelection;
    private boolean hasDecidableSelection;
    private boolean hasSingleDecidableSelection;

    public CsrActionEnabler(boolean hasSelection, boolean hasSingleSelection, boolean hasDecidableSelection,
                            boolean hasSingleDecidableSelection) {
        this.hasSelection = hasSelection;
        this.hasSingleSelection = hasSingleSelection;
        this.hasDecidableSelection = hasDecidableSelection;
        this.hasSingleDecidableSelection = hasSingleDecidableSelection;
    }

    public boolean hasSelection() {
        return this.hasSelection;
    }

    public boolean hasSingleSelection() {
        return this.hasSingleSelection;
    }

    public boolean hasDecidableSelection() {
        return this.hasDecidableSelection;
    }

    public boolean hasSingleDecidableSelection() {
        return this.hasSingleDecidableSelection;
    }

    /**
     * Wraps a single id into a one-element set and map. A null or empty id gives an empty
     * selection, so every flag comes out false. A null selectedCsr is skipped by the lookup in the
     * other overload, so it also counts as no selection.
     */
    public static final CsrActionEnabler getEnabler(String selectedId, CertificateSigningRequest selectedCsr) {
        Set<String> selectedCsrs = Sets.newHashSet();
        Map<String, CertificateSigningRequest> csrMap = Maps.newHashMap();
        if (Strings.isNullOrEmpty(selectedId) == false) {
            selectedCsrs.add(selectedId);
            csrMap.put(selectedId, selectedCsr);
        }
        return getEnabler(selectedCsrs, csrMap);
    }

    public static CsrActionEnabler getEnabler(Set<String> selectedCsrs,
                                              Map<String, CertificateSigningRequest> csrMap) {
        boolean hasSelection = false;
        boolean hasSingleSelection = false;
        boolean hasDecidableSelection = false;
        boolean hasSingleDecidableSelection = false;

        // A null or empty set skips the loop, and all four flags keep their false defaults. csrMap
        // is read only when the set has entries.
        if (selectedCsrs != null && !selectedCsrs.isEmpty()) {
            for (final String csrId : selectedCsrs) {
                CertificateSigningRequest csr = csrMap.get(csrId);
                if (csr == null) {
                    continue;
                }
                // This is true only at the first resolved request and turns false at the second.
                // For ids a and b that both resolve, the flag is true after a and false after b.
                // An id whose map entry is null is skipped and does not reset it.
                hasSingleSelection = !hasSelection;
                hasSelection = true;

                // Only PENDING requests count as decidable. The single-decidable flag uses the
                // same first-hit trick as the single-selection flag, counting pending requests
                // only.
                if (csr.getState() == CertificateSigningRequest.CsrState.PENDING) {
                    hasSingleDecidableSelection = !hasDecidableSelection;
                    hasDecidableSelection = true;
                }
            }
        }
        return new CsrActionEnabler(hasSelection, hasSingleSelection, hasDecidableSelection,
                hasSingleDecidableSelection);
    }
}
