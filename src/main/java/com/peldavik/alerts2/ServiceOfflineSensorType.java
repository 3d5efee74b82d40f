/*
 * Defines the service.unavailable_services alert for GenericAlertDefinition, using
 * ANY_GAUGE_VALUE_GREATER_ZERO_ALERT on /rpc/availability/current_unavailable_services, labelled
 * only by service-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: service.unavailable_services, a generic alert on /rpc/availability/current_unavailable_services. */
public class ServiceOfflineSensorType extends GenericAlertDefinition {
  public ServiceOfflineSensorType(MetricRegistry store) {
    // The texts name only the reporting service by its uuid; the message does not list which
    // services are unavailable.
    super(store, "service.unavailable_services",
        "Alert when a service finds other services unavailable.",
        "Check the services that %(service-uuid)s cannot reach and the network between them.",
        "Service %(service-uuid)s finds other services unavailable.",
        AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/rpc/availability/current_unavailable_services", new String[] {"service-uuid"});
  }
}
