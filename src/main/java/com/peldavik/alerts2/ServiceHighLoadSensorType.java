/*
 * Defines the service.high_cpu_load alert for GenericAlertDefinition, using
 * ANY_GAUGE_VALUE_GREATER_ALERT on /server/cpu_load, labelled by hostname and service-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: service.high_cpu_load, a generic alert on /server/cpu_load. */
public class ServiceHighLoadSensorType extends GenericAlertDefinition {
  public ServiceHighLoadSensorType(MetricRegistry store) {
    // %(0)s in the message is positional, not a label.
    super(store, "service.high_cpu_load",
        "Alert when the CPU load of a server is above a limit.",
        "Check the processes on %(hostname)s.",
        "The CPU load on %(hostname)s is above %(0)s.",
        AlertType.ANY_GAUGE_VALUE_GREATER_ALERT, "/server/cpu_load", new String[] {"hostname", "service-uuid"});
  }
}
