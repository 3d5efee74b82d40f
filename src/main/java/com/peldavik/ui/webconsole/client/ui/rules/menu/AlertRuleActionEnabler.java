/*
 * Computes whether a rule selection includes a disabled rule. The public factory wraps one uuid
 * and its descriptor into a set and a map, then delegates to the private set-based factory, which
 * scans them and stores the result in a new instance read through hasDisabledSelection.
 */
package com.peldavik.ui.webconsole.client.ui.rules.menu;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RuleDescriptor;

import java.util.Map;
import java.util.Set;

public class AlertRuleActionEnabler {

  private boolean hasDisabledSelection;

  public AlertRuleActionEnabler(boolean hasDisabledSelection) {
    super();
    this.hasDisabledSelection = hasDisabledSelection;
  }

  /**
   * A null or empty uuid leaves both collections empty, so the result reports no disabled
   * selection and desc is ignored.
   */
  public static final AlertRuleActionEnabler getEnabler(String uuid, RuleDescriptor desc) {
    final Set<String> selectedRuleUuids = Sets.newHashSet();
    final Map<String, RuleDescriptor> map = Maps.newHashMap();
    if (!Strings.isNullOrEmpty(uuid)) {
      selectedRuleUuids.add(uuid);
      map.put(uuid, desc);
    }
    return getEnabler(selectedRuleUuids, map);
  }

  public boolean hasDisabledSelection() {
    return hasDisabledSelection;
  }

  /**
   * Sets the flag when any selected uuid maps to a descriptor whose isEnabled is false. Uuids
   * missing from the map are skipped, and a null or empty set gives false. Example: {a, b} with a
   * enabled and b disabled gives true; {a} alone gives false.
   */
  private static AlertRuleActionEnabler getEnabler(
      Set<String> selectedRuleUuids, Map<String, RuleDescriptor> map) {
    boolean hasDisabledSelection = false;
    if (selectedRuleUuids != null && !selectedRuleUuids.isEmpty()) {
      for (String selectedRuleUuid : selectedRuleUuids) {
        final RuleDescriptor selectedRuleDesc = map.get(selectedRuleUuid);
        if (selectedRuleDesc != null && !selectedRuleDesc.isEnabled()) {
          hasDisabledSelection = true;
        }
      }
    }
    return new AlertRuleActionEnabler(hasDisabledSelection);
  }
}
