/*
 * Defines the license.missing alert for GenericAlertDefinition, using
 * ANY_GAUGE_VALUE_SMALLER_ZERO_ALERT on /license/days_left, labelled only by service-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: license.missing, a generic alert on /license/days_left. */
public class LicenseMissingSensorType extends GenericAlertDefinition {
  public LicenseMissingSensorType(MetricRegistry store) {
    // The texts have no placeholders, so every instance shows the same message.
    super(store, "license.missing",
        "Alert when no valid license is installed.",
        "Install a valid license.",
        "No valid license is installed.",
        AlertType.ANY_GAUGE_VALUE_SMALLER_ZERO_ALERT, "/license/days_left", new String[] {"service-uuid"});
  }
}
