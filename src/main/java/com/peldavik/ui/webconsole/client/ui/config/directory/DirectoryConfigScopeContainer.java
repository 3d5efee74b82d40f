/*
 * Specializes the generic scope container to directory entries keyed by UserDirectory. Its
 * accessors cast the stored removable widgets back to DirectoryConfigEntry.
 */
package com.peldavik.ui.webconsole.client.ui.config.directory;

import com.google.common.collect.Lists;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DirectoryConfigScopeContainer extends ScopesContainer<UserDirectory, DirectoryConfigEntry> {


    public DirectoryConfigScopeContainer() {
        super(false);
    }

    /**
     * Builds a new list, so changing it does not change the container. Each stored widget must be
     * a DirectoryConfigEntry, or the cast throws ClassCastException.
     */
    @Nonnull
    public List<DirectoryConfigEntry> getCellEntriesAsWidgets(UserDirectory userDirectory) {
        final List<RemovableScopeWidget> cellEntries = getCellEntries(userDirectory);
        final List<DirectoryConfigEntry> result = Lists.newArrayList();
        for (RemovableScopeWidget widget : cellEntries){
            result.add((DirectoryConfigEntry)widget);
        }
        return result;
    }

    /**
     * Returns null instead of throwing when the index is negative or past the end. With two
     * entries, for example, index 2 gives null.
     */
    @Nullable
    public DirectoryConfigEntry getCellEntriyAsWidgets(UserDirectory userDirectory, int index) {
        final List<RemovableScopeWidget> cellEntries = getCellEntries(userDirectory);
        try {
            return (DirectoryConfigEntry)cellEntries.get(index);
        } catch (IndexOutOfBoundsException e){
            return null;
        }
    }

}
