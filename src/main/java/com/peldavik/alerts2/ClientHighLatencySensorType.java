/*
 * Declares a client alert as constructor data only for GenericAlertDefinition.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: client.high_rtt, a generic alert on /rpc_client/targets_with_high_rtt_count. */
public class ClientHighLatencySensorType extends GenericAlertDefinition {
  public ClientHighLatencySensorType(MetricRegistry store) {
    // Its suggested action is word for word that of ClientDisconnectedSensorType and
    // ClientUnreachableSensorType, and all three key their series by client-uuid alone.
    super(store, "client.high_rtt",
        "Alert on clients that observe a high Round Trip Time in TCP connection statistics.",
        "Check the network between client %(client-uuid)s and the services.",
        "Client %(client-uuid)s has observed high Round Trip Times on TCP connections.",
        AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT, "/rpc_client/targets_with_high_rtt_count", new String[] {"client-uuid"});
  }
}
