/*
 * Defines the service.open_connections alert for GenericAlertDefinition, using
 * ANY_GAUGE_VALUE_GREATER_ALERT on /jetty/connection/count, labelled only by service-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: service.open_connections, a generic alert on /jetty/connection/count. */
public class OpenConnectionsSensorType extends GenericAlertDefinition {
  public OpenConnectionsSensorType(MetricRegistry store) {
    // %(0)s in the message is positional rather than a label name.
    super(store, "service.open_connections",
        "Alert when a service holds more open HTTP connections than a limit.",
        "Check the clients of service %(service-uuid)s.",
        "Service %(service-uuid)s holds more than %(0)s open HTTP connections.",
        AlertType.ANY_GAUGE_VALUE_GREATER_ALERT, "/jetty/connection/count", new String[] {"service-uuid"});
  }
}
