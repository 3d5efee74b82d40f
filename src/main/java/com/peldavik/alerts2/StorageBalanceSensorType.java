/*
 * Defines the policies.file_placement_violations alert for GenericAlertDefinition, using
 * ANY_COUNTER_RATE_GREATER_ZERO_ALERT on /maintenance/utility/file_placement_violations, labelled
 * only by service-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: policies.file_placement_violations, a generic alert on /maintenance/utility/file_placement_violations. */
public class StorageBalanceSensorType extends GenericAlertDefinition {
  public StorageBalanceSensorType(MetricRegistry store) {
    // Only the message uses a placeholder, the single service-uuid label; the suggested action is
    // fixed text.
    super(store, "policies.file_placement_violations",
        "Alert when files are placed against the placement policies.",
        "Add devices where the policies place files, or let the rebalance finish.",
        "Service %(service-uuid)s found files that are placed against the placement policies.",
        AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/maintenance/utility/file_placement_violations", new String[] {"service-uuid"});
  }
}
