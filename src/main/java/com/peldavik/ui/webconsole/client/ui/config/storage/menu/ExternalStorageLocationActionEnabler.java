/*
 * Works out which menu actions can be enabled for the external storage locations selected in the
 * console. Both factory methods reduce the selection to three flags: whether anything known is
 * selected, whether exactly one known location is selected, and whether any selected location has
 * no files accounted to it. The single-item overload wraps its arguments into a set and two maps,
 * then hands off to the set-based overload. Callers read the result through the three getters.
 */
package com.peldavik.ui.webconsole.client.ui.config.storage.menu;

import com.google.common.base.Strings;
import com.peldavik.ui.webconsole.shared.accounting.AccountingResource;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Enabler for actions on external storage locations such as push / pull tasks
 */
public class ExternalStorageLocationActionEnabler {

  private boolean hasSelection;

  private boolean hasSingleSelection;

  /**
   * True when at least one selected location has no usage entry or a file count of zero. It is not
   * required that all selected locations meet this.
   */
  private boolean hasNoreferencesSelection;

  public ExternalStorageLocationActionEnabler(boolean hasSelection, boolean hasSingleSelection,
      boolean hasNoreferencesSelection) {
    this.hasSelection = hasSelection;
    this.hasSingleSelection = hasSingleSelection;
    this.hasNoreferencesSelection = hasNoreferencesSelection;
  }

  public boolean hasSelection() {
    return hasSelection;
  }

  public boolean hasSingleSelection() {
    return hasSingleSelection;
  }

  public boolean hasNoreferencesSelection() {
    return hasNoreferencesSelection;
  }

  /**
   * The selection set always contains selectedLocation, even when it is null or empty. The maps
   * are filled only for a non-empty id, though, so such an id finds no location in the other
   * overload and yields an enabler with all flags false.
   */
  public static ExternalStorageLocationActionEnabler getEnabler(String selectedLocation,
                              ExternalStorageLocation location,
                              EntityUsage usage) {
    Set<String> selection = new HashSet<>();
    selection.add(selectedLocation);
    Map<String, ExternalStorageLocation> requestMap =
        new HashMap<>();
    Map<String, EntityUsage> usageMap = new HashMap<>();
    if (!Strings.isNullOrEmpty(selectedLocation)) {
      selection.add(selectedLocation);
      requestMap.put(selectedLocation, location);
      usageMap.put(selectedLocation, usage);
    }
    return getEnabler(selection, requestMap, usageMap);
  }

  /**
   * Ids without an entry in requestMap are ignored. When the selection is non-empty, requestMap
   * and usageMap must be non-null, because both are read without checks.
   */
  public  static ExternalStorageLocationActionEnabler getEnabler(Set<String> selection,
                              Map<String, ExternalStorageLocation> requestMap,
                              Map<String, EntityUsage> usageMap) {
    boolean hasSelection = false;
    boolean hasSingleSelection = false;
    boolean hasNoReferencesSelection = false;
    if (selection != null && !selection.isEmpty()) {
      for (String elementId : selection) {
        final ExternalStorageLocation location = requestMap.get(elementId);
        if (location != null) {
          // This is true only for the first known location found. Example: with two known ids, the
          // first sets single to true and selection to true, and the second sets single back to
          // false.
          hasSingleSelection = !hasSelection;
          hasSelection = true;
          final EntityUsage usage = usageMap.get(elementId);
          // A missing usage entry counts the same as a file count of zero.
          if (usage == null || usage.getUsage(AccountingResource.Type.FILE_COUNT) == 0){
            hasNoReferencesSelection = true;
          }
        }
      }
    }

    return new ExternalStorageLocationActionEnabler(hasSelection, hasSingleSelection, hasNoReferencesSelection);
  }

}
