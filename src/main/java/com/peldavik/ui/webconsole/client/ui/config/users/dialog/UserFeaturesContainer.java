/*
 * A scopes container keyed by user feature whose rows are user feature entry widgets.
 * getCellEntriesAsWidgets copies one feature's entries into a new list and casts each to the entry
 * widget type, so an entry of any other type would throw ClassCastException.
 */
package com.peldavik.ui.webconsole.client.ui.config.users.dialog;

import com.google.common.collect.Lists;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;

import java.util.List;

public class UserFeaturesContainer extends ScopesContainer<UserFeature, UserFeatureEntryWidget> {

    public UserFeaturesContainer() {
        super(false);
    }

    public List<UserFeatureEntryWidget> getCellEntriesAsWidgets(UserFeature userFeature) {
        List<RemovableScopeWidget> entries = getCellEntries(userFeature);
        List<UserFeatureEntryWidget> result = Lists.newArrayList();

        for (RemovableScopeWidget removableScopeWidget : entries) {
            result.add((UserFeatureEntryWidget) removableScopeWidget);
        }

        return result;
    }
}
