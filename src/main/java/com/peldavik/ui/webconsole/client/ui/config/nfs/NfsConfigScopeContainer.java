package com.peldavik.ui.webconsole.client.ui.config.nfs;

import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extends a {@link ScopesContainer} to allow simple access to
 * the widgets entries. This is ONLY safe iff ALL entries are a {@link NfsConfigEntry}. 
 */
public class NfsConfigScopeContainer extends ScopesContainer<ScopeKey, NfsConfigEntry> {

  /**
   * False is passed to the base constructor, as for the containers in ExportGroupWidget.
   */
  public NfsConfigScopeContainer() {
    super(false);
  }

  @Nonnull
  public List<NfsConfigEntry> getCellEntriesAsWidgets(final ScopeKey key) {
    List<RemovableScopeWidget> orig = getCellEntries(key);
    List<NfsConfigEntry> copy = new ArrayList<>();
    for (RemovableScopeWidget widget : orig) {
      copy.add((NfsConfigEntry) widget);
    }
    return copy;
  }

  @Nullable
  public NfsConfigEntry getCellEntriyAsWidgets(final ScopeKey key, final int index) {
    List<RemovableScopeWidget> widgets = this.getCellEntries(key);
    try {
      return (NfsConfigEntry) widgets.get(index);
    } catch (IndexOutOfBoundsException ex) {
      // CELL had nothing to return
      return null;
    }
  }
}
