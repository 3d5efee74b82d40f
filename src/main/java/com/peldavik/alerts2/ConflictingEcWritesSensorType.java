/*
 * Declares the conflicting erasure-coded-writes alert as constructor data only, with the same
 * alert type and label key as the other client alerts.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: client.has_observed_conflicting_ec_writes, a generic alert on /client/erasure_coding/conflicting_writes. */
public class ConflictingEcWritesSensorType extends GenericAlertDefinition {
  public ConflictingEcWritesSensorType(MetricRegistry store) {
    // Its suggested action is identical to that of DirectEcWritesSensorType, so the two alerts
    // advise the same change.
    super(store, "client.has_observed_conflicting_ec_writes",
        "Alert on clients that observe conflicting writes to erasure coded files.",
        "For optimal performance, use replication (instead of erasure coding) for this file type.",
        "Client %(client-uuid)s has observed conflicting writes to erasure coded files.",
        AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT, "/client/erasure_coding/conflicting_writes", new String[] {"client-uuid"});
  }
}
