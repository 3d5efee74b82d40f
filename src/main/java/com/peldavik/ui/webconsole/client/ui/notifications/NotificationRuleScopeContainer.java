/*
 * Scope container for notification rule entries; getCellEntriesAsWidgets copies a cell's entries
 * into a new list cast to NotificationConfigWidget, so every entry added under a key read this way
 * must be that type or the cast throws ClassCastException.
 */
package com.peldavik.ui.webconsole.client.ui.notifications;

import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;

import java.util.ArrayList;
import java.util.List;

public class NotificationRuleScopeContainer extends ScopesContainer<ScopeKey, RemovableScopeWidget> {

    public NotificationRuleScopeContainer() {
        super(false);
    }

    @SuppressWarnings("unchecked")
    public List<NotificationConfigWidget> getCellEntriesAsWidgets(ScopeKey key) {
        List<RemovableScopeWidget> widgets = getCellEntries(key);

        List<NotificationConfigWidget> widgets_ = new ArrayList<>();
        for (RemovableScopeWidget widget : widgets) {
            widgets_.add((NotificationConfigWidget) widget);
        }

        return widgets_;
    }

}
