/*
 * Scopes container keyed by target type, whose entries are target rows; getCellEntriesAsWidgets
 * returns a cell's entries as a new list of that row type.
 */
package com.peldavik.ui.webconsole.client.ui.notifications.targetwidgets;

import com.google.common.collect.Lists;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;
import com.peldavik.ui.webconsole.shared.notifications.NotificationTarget;

import java.util.List;

public class NotificationTargetScopesContainer extends ScopesContainer<NotificationTarget.TargetType, NotificationTargetEntryWidget> {

    public NotificationTargetScopesContainer() {
        super(false);
    }

    /**
     * Each entry is cast, so a widget of another type in the cell throws ClassCastException; the
     * returned list is a new one, so changing it leaves the cell's own list alone.
     */
    public List<NotificationTargetEntryWidget> getCellEntriesAsWidgets(NotificationTarget.TargetType key) {
        final List<RemovableScopeWidget> removableScopeWidgetList = getCellEntries(key);

        final List<NotificationTargetEntryWidget> notificationPolicyList = Lists.newArrayList();

        for (RemovableScopeWidget removableScopeWidget: removableScopeWidgetList) {
            notificationPolicyList.add((NotificationTargetEntryWidget) removableScopeWidget);
        }

        return notificationPolicyList;
    }
}
