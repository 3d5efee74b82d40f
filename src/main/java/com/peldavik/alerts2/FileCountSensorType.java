/*
 * Declares a client alert on inconsistent file sizes as constructor data only, keyed by
 * client-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: client.has_observed_inconsistent_filesize, a generic alert on /client/inconsistent_filesize. */
public class FileCountSensorType extends GenericAlertDefinition {
  public FileCountSensorType(MetricRegistry store) {
    // Only the message names the client through %(client-uuid)s; the suggested action has no
    // placeholder.
    super(store, "client.has_observed_inconsistent_filesize",
        "Alert on clients that observed inconsistent file sizes.",
        "Check the replicas of the affected files.",
        "Client %(client-uuid)s has observed inconsistent file sizes.",
        AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT, "/client/inconsistent_filesize", new String[] {"client-uuid"});
  }
}
