/*
 * Defines the service.all_services_unavailable alert for GenericAlertDefinition: its three texts,
 * the ANY_COUNTER_RATE_GREATER_ZERO_ALERT type on /rpc/availability/all_services_unavailable, and
 * the hostname and service-uuid labels.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: service.all_services_unavailable, a generic alert on /rpc/availability/all_services_unavailable. */
public class HostDownSensorType extends GenericAlertDefinition {
  public HostDownSensorType(MetricRegistry store) {
    // The hostname and service-uuid placeholders in the texts are the same two names given as
    // labels in the last argument.
    super(store, "service.all_services_unavailable",
        "Alert when a service reaches none of the other services.",
        "Check the network of %(hostname)s; the host is cut off from the others.",
        "Service %(service-uuid)s on %(hostname)s reaches none of the other services.",
        AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/rpc/availability/all_services_unavailable", new String[] {"hostname", "service-uuid"});
  }
}
