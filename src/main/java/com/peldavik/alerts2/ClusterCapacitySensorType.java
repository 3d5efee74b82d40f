/*
 * Declares the usable-device-count alert as constructor data only.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: system.usable_device_count, a generic alert on /health/usable_device_count. */
public class ClusterCapacitySensorType extends GenericAlertDefinition {
  public ClusterCapacitySensorType(MetricRegistry store) {
    // The message's %(0)s is the placeholder that HighTemperatureRule uses for its first argument;
    // the service-uuid label appears in no text.
    super(store, "system.usable_device_count",
        "Alert when fewer devices than required are usable for new data.",
        "Add devices or free space on the existing ones.",
        "Fewer than %(0)s devices are usable for new data.",
        AlertType.ANY_GAUGE_VALUE_SMALLER_ALERT, "/health/usable_device_count", new String[] {"service-uuid"});
  }
}
