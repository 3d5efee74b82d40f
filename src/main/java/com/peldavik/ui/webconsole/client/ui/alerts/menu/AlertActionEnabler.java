/*
 * Works out, from a set of selected firing alerts, which alert menu actions can be enabled:
 * whether anything is selected at all, and whether one or several alerts qualify for acknowledging
 * or for silencing. Both getEnabler overloads end in the set-based one. It walks the identifiers,
 * skips those with no alert in the map, and builds an instance whose six flags are exposed only
 * through getters. The per-alert tests read only the alert's silenced-until timestamp.
 */
package com.peldavik.ui.webconsole.client.ui.alerts.menu;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;

import java.util.Map;
import java.util.Set;

public class AlertActionEnabler {

  private boolean hasSelection;
  private boolean hasSingleSelection;
  private boolean hasSilencedSelection;
  private boolean hasSingleSilencedSelection;
  private boolean hasAcknowledgedSelection;
  private boolean hasSingleAcknowledgedSelection;

  /**
   * @param hasSelection true if at least one element is selected
   * @param hasSingleSelection true if a single element is selected
   * @param hasSilencedSelection true if at least one element is silenced
   * @param hasSingleSilencedSelection true if a single element is silenced
   */
  public AlertActionEnabler(boolean hasSelection, boolean hasSingleSelection,
      boolean hasSilencedSelection, boolean hasSingleSilencedSelection, boolean hasAcknowledgedSelection,
      boolean hasSingleAcknowledgedSelection) {
    this.hasSelection = hasSelection;
    this.hasSingleSelection = hasSingleSelection;
    this.hasSilencedSelection = hasSilencedSelection;
    this.hasSingleSilencedSelection = hasSingleSilencedSelection;
    this.hasAcknowledgedSelection = hasAcknowledgedSelection;
    this.hasSingleAcknowledgedSelection = hasSingleAcknowledgedSelection;
  }

  public boolean hasSelection() {
    return hasSelection;
  }

  public boolean hasSingleSelection() {
    return hasSingleSelection;
  }

  public boolean hasSilencedSelection() {
    return hasSilencedSelection;
  }

  public boolean hasSingleSilencedSelection() {
    return hasSingleSilencedSelection;
  }

  public boolean hasAcknowledgedSelection() {
    return hasAcknowledgedSelection;
  }

  public boolean hasSingleAcknowledgedSelection() {
    return hasSingleAcknowledgedSelection;
  }

  /**
   * Wraps one identifier into a one-element set and map. A null or empty identifier leaves both
   * collections empty, so every flag of the result is false.
   */
  public final static AlertActionEnabler getEnabler(
      String alertIdentifier, FiringRule alert) {
    Set<String> alertIdentifiers = Sets.newHashSet();
    Map<String, FiringRule> alertMap = Maps.newHashMap();
    if (!Strings.isNullOrEmpty(alertIdentifier)) {
      alertIdentifiers.add(alertIdentifier);
      alertMap.put(alertIdentifier, alert);
    }
    return getEnabler(alertIdentifiers, alertMap);
  }

  public static AlertActionEnabler getEnabler(
      Set<String> alertIdentifiers, Map<String, FiringRule> alertMap) {
    boolean hasSelection = false;
    boolean hasSingleSelection = false;
    boolean hasSilencedSelection = false;
    boolean hasSingleSilencedSelection = false;
    boolean hasAcknowledgedSelection = false;
    boolean hasSingleAcknowledgedSelection = false;

    // A null or empty identifier set skips the loop and leaves all six flags false.
    if (alertIdentifiers != null && !alertIdentifiers.isEmpty()) {
      // Each "single" flag is set to the negation of its "at least one" flag just before that flag
      // turns true. The first match therefore sets it true, and a second match flips it to false
      // for good, because the "at least one" flag is then already true. It ends true only when
      // exactly one alert matched.
      for (String alertIdentifier : alertIdentifiers) {
        FiringRule alert = alertMap.get(alertIdentifier);
        // Identifiers whose alert is absent from the map count toward no flag, including the plain
        // selection flags.
        if (alert == null) {
          continue;
        }
        // Has at least one:
        hasSingleSelection = !hasSelection;
        hasSelection = true;
        //Check remaining
        if(enableAknowledge(alert)) {
          hasSingleAcknowledgedSelection = !hasAcknowledgedSelection;
          hasAcknowledgedSelection = true;
        }
        if (enableSilence(alert)) {
          hasSingleSilencedSelection = !hasSilencedSelection;
          hasSilencedSelection = true;
        }
      }
    }

    return new AlertActionEnabler(
        hasSelection, hasSingleSelection,
        hasSilencedSelection, hasSingleSilencedSelection,
        hasAcknowledgedSelection, hasSingleAcknowledgedSelection);
  }

  /**
   * Silencing counts as possible only when the silenced-until timestamp is exactly 0.
   */
  private static boolean enableSilence(FiringRule alert) {
    return alert.getSilencedUntilTimestampInS() == 0;
  }

  /**
   * Acknowledging counts as possible for any timestamp except Long.MAX_VALUE, so an alert with
   * timestamp 0 qualifies for both actions.
   */
  private static boolean enableAknowledge(FiringRule alert) {
    return alert.getSilencedUntilTimestampInS() != Long.MAX_VALUE;
  }
}
