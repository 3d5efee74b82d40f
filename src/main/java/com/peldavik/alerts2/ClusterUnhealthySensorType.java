/*
 * Declares the system health alert as constructor data only; among these definitions it is the
 * only one with a GLOBAL_ alert type.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: system.unhealthy, a generic alert on /health_manager/system_health. */
public class ClusterUnhealthySensorType extends GenericAlertDefinition {
  public ClusterUnhealthySensorType(MetricRegistry store) {
    // None of its texts has a placeholder, although service-uuid is passed as the label key.
    super(store, "system.unhealthy",
        "Alert when the health manager reports the system as not healthy.",
        "Check the System Health section of the dashboard for the devices and services to investigate.",
        "The system is not healthy.",
        AlertType.GLOBAL_GAUGE_VALUE_GREATER_ZERO_ALERT, "/health_manager/system_health", new String[] {"service-uuid"});
  }
}
