/*
 * A scopes container for tag rows keyed by EntryType, with a typed accessor that returns a cell's
 * entries as TagEntryWidget instances.
 */
package com.peldavik.ui.webconsole.client.ui.fileplacement.tag;

import com.google.common.collect.Lists;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;

import java.util.List;

public class TagScopesContainer extends ScopesContainer<EntryType, TagEntryWidget> {
  public TagScopesContainer() {
    super(false);
  }

  /**
   * Copies the entries into a new list, casting each one; any entry that is not a TagEntryWidget
   * throws ClassCastException.
   */
  public List<TagEntryWidget> getCellEntriesAsWidgets(EntryType entryType) {
    List<RemovableScopeWidget> widgets = getCellEntries(entryType);
    List<TagEntryWidget> resultWidgets = Lists.newArrayList();
    for (RemovableScopeWidget widget : widgets) {
      resultWidgets.add((TagEntryWidget) widget);
    }
    return resultWidgets;
  }

}
