/*
 * Defines the service.tcp_connections_with_high_rto alert for GenericAlertDefinition, using
 * ANY_COUNTER_RATE_GREATER_ZERO_ALERT on /network/tcp/total_connections_with_high_rto, labelled by
 * hostname and service-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: service.tcp_connections_with_high_rto, a generic alert on /network/tcp/total_connections_with_high_rto. */
public class NetworkLatencySensorType extends GenericAlertDefinition {
  public NetworkLatencySensorType(MetricRegistry store) {
    // The message uses both labels; the suggested action uses only %(hostname)s.
    super(store, "service.tcp_connections_with_high_rto",
        "Alert when TCP connections of a service see several retry timeouts.",
        "Check the network of %(hostname)s for high delays.",
        "TCP connections of service %(service-uuid)s on %(hostname)s see several retry timeouts.",
        AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/network/tcp/total_connections_with_high_rto", new String[] {"hostname", "service-uuid"});
  }
}
