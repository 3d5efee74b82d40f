/*
 * Declares a client alert purely as constructor data for GenericAlertDefinition; the class adds no
 * behaviour of its own.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: client.closed_connections_with_rpc_timeouts, a generic alert on /rpc_client/closed_connections_with_rpc_timeouts. */
public class ClientDisconnectedSensorType extends GenericAlertDefinition {
  public ClientDisconnectedSensorType(MetricRegistry store) {
    // The suggested action and the message both fill %(client-uuid)s, which matches the one label
    // key passed last.
    super(store, "client.closed_connections_with_rpc_timeouts",
        "Alert on clients that closed connections after requests timed out.",
        "Check the network between client %(client-uuid)s and the services.",
        "Client %(client-uuid)s closed connections after requests timed out.",
        AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT, "/rpc_client/closed_connections_with_rpc_timeouts", new String[] {"client-uuid"});
  }
}
