/*
 * Defines the service.swap_space_enabled alert for GenericAlertDefinition, using
 * ANY_GAUGE_VALUE_GREATER_ZERO_ALERT on /server/swap_total_bytes, labelled by hostname and
 * service-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: service.swap_space_enabled, a generic alert on /server/swap_total_bytes. */
public class HostMemorySensorType extends GenericAlertDefinition {
  public HostMemorySensorType(MetricRegistry store) {
    // Only %(hostname)s appears in the texts; service-uuid is still passed as a label.
    super(store, "service.swap_space_enabled",
        "Alert on servers that have swap space enabled.",
        "Disable swap space on %(hostname)s (swapoff), as swapping services perform poorly.",
        "Swap space is enabled on %(hostname)s.",
        AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/server/swap_total_bytes", new String[] {"hostname", "service-uuid"});
  }
}
