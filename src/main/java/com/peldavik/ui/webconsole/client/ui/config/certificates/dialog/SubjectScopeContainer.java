/*
 * Scope container keyed by SubjectKey whose getCellEntriesAsWidgets hands a cell's entries back
 * typed as SubjectScopeWidget.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.dialog;

import com.google.common.collect.Lists;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;

import java.util.List;

public class SubjectScopeContainer extends ScopesContainer<SubjectKey, SubjectScopeWidget> {

    public SubjectScopeContainer() {
        super(false);
    }

    /**
     * Casts each entry, so an entry that is not a SubjectScopeWidget throws ClassCastException;
     * the returned list is new, and changing it does not change the cell.
     */
    public List<SubjectScopeWidget> getCellEntriesAsWidgets(SubjectKey key) {
        List<RemovableScopeWidget> cellEntries = getCellEntries(key);
        List<SubjectScopeWidget> castedEntries = Lists.newArrayList();
        for(RemovableScopeWidget widget : cellEntries) {
            castedEntries.add((SubjectScopeWidget) widget);
        }
        return castedEntries;
    }
}
