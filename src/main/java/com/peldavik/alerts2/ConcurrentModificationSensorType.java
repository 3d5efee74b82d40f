/*
 * Declares the concurrent-modification client alert as constructor data only; like the other
 * client alerts, it is keyed by the client-uuid label.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: client.observed_concurrent_modification, a generic alert on /client/concurrent_modification. */
public class ConcurrentModificationSensorType extends GenericAlertDefinition {
  public ConcurrentModificationSensorType(MetricRegistry store) {
    // Only the message names the client; the suggested action is the same advice for every client.
    super(store, "client.observed_concurrent_modification",
        "Alert on clients that observed concurrent modifications of a file.",
        "Make sure that applications on different clients do not write the same file at the same time.",
        "Client %(client-uuid)s has observed concurrent modifications of a file.",
        AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT, "/client/concurrent_modification", new String[] {"client-uuid"});
  }
}
