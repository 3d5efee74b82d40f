/*
 * Declares a client alert as constructor data alone; the class adds no methods, so how it fires is
 * decided by GenericAlertDefinition and the alert type passed.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: client.connection_blocked_for_long, a generic alert on /rpc_client/connection_blocked_for_long. */
public class ClientUnreachableSensorType extends GenericAlertDefinition {
  public ClientUnreachableSensorType(MetricRegistry store) {
    // Both texts name the client through %(client-uuid)s, the label key given last.
    super(store, "client.connection_blocked_for_long",
        "Alert on clients whose connections to a service stay blocked for long.",
        "Check the network between client %(client-uuid)s and the services.",
        "Client %(client-uuid)s cannot reach services: its connections stay blocked.",
        AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT, "/rpc_client/connection_blocked_for_long", new String[] {"client-uuid"});
  }
}
