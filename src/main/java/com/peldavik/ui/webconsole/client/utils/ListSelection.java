package com.peldavik.ui.webconsole.client.utils;

import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The items selected in a list view whose items are shown in groups, with the state of the
 * check boxes of the groups and of the whole list: CHECKED if all of their items are selected,
 * MIXED if some are, UNCHECKED otherwise.
 */
public class ListSelection {

  /** Item ids by group id. */
  private Map<String, Set<String>> groups = new HashMap<>();
  /**
   * selectItem does not check that an id belongs to any group; such ids stay selected until the
   * next setData removes them.
   */
  private final Set<String> selection = new HashSet<>();

  /**
   * Sets the items of the list by group; selected items no longer in the list are unselected.
   */
  public void setData(Map<String, Set<String>> groupItems) {
    // Only the map is copied; the item sets are shared with the caller.
    groups = new HashMap<>(groupItems);
    // Drops selected items that are no longer in any group.
    selection.retainAll(getAllItems());
  }

  public void selectItem(String itemId, boolean selected) {
    if (selected) {
      selection.add(itemId);
    } else {
      selection.remove(itemId);
    }
  }

  public boolean isItemSelected(String itemId) {
    return selection.contains(itemId);
  }

  /**
   * Does nothing for an unknown group. A null Boolean throws when it is unboxed for selectItem.
   */
  public void selectGroup(String groupId, Boolean selected) {
    Set<String> items = groups.get(groupId);
    if (items == null) {
      return;
    }
    for (String item : items) {
      selectItem(item, selected);
    }
  }

  public void selectAll(boolean selected) {
    if (selected) {
      selection.addAll(getAllItems());
    } else {
      selection.clear();
    }
  }

  public CheckboxState getGroupState(String groupId) {
    Set<String> items = groups.get(groupId);
    // An unknown group counts as empty, so it is UNCHECKED.
    return getState(items == null ? Collections.<String>emptySet() : items);
  }

  public CheckboxState getAllState() {
    return getState(getAllItems());
  }

  public boolean isAllSelected() {
    return getAllState() == CheckboxState.CHECKED;
  }

  /**
   * The ids of the selected items.
   */
  public Set<String> getSelection() {
    // Returns a copy, so callers cannot change the selection through it.
    return new HashSet<>(selection);
  }

  /**
   * The ids of the groups whose items are all selected.
   */
  public Set<String> getSelectedGroups() {
    Set<String> selectedGroups = new HashSet<>();
    for (String groupId : groups.keySet()) {
      // An empty group is UNCHECKED, so it is never listed here.
      if (getGroupState(groupId) == CheckboxState.CHECKED) {
        selectedGroups.add(groupId);
      }
    }
    return selectedGroups;
  }

  private CheckboxState getState(Set<String> items) {
    int selectedCount = 0;
    for (String item : items) {
      if (selection.contains(item)) {
        selectedCount++;
      }
    }
    // An empty set is UNCHECKED rather than CHECKED, so an empty list is never all selected. E.g.
    // 2 of 3 selected gives MIXED.
    if (selectedCount == 0) {
      return CheckboxState.UNCHECKED;
    }
    return selectedCount == items.size() ? CheckboxState.CHECKED : CheckboxState.MIXED;
  }

  private Set<String> getAllItems() {
    // An item that appears in several groups is counted once.
    Set<String> items = new HashSet<>();
    for (Set<String> groupItems : groups.values()) {
      items.addAll(groupItems);
    }
    return items;
  }
}
