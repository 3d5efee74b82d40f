/*
 * Keeps restriction entry widgets in cells keyed by ScopeKey and returns a cell's entries typed as
 * CertificateRestrictionScopeWidget for the edit dialog.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.dialog;

import com.google.common.collect.Lists;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;

import java.util.List;

public class CertificateRestrictionScopeContainer
        extends ScopesContainer<ScopeKey, CertificateRestrictionScopeWidget> {

    public CertificateRestrictionScopeContainer() {
        super(false);
    }

    /**
     * Builds a fresh list in the cell's order; every entry must be a
     * CertificateRestrictionScopeWidget or the cast throws ClassCastException.
     */
    public List<CertificateRestrictionScopeWidget> getCellEntriesAsWidgets(ScopeKey key) {
        List<RemovableScopeWidget> entries = getCellEntries(key);
        List<CertificateRestrictionScopeWidget> subjects = Lists.newArrayList();
        for (RemovableScopeWidget e : entries) {
            subjects.add((CertificateRestrictionScopeWidget) e);
        }
        return subjects;
    }

}
