/*
 * Declares the corrupted-data client alert as constructor data only; it shares its alert type and
 * label key with the other client counter alerts.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: client.corrupted_data_received, a generic alert on /client/wrong_crc_received. */
public class ClientErrorsSensorType extends GenericAlertDefinition {
  public ClientErrorsSensorType(MetricRegistry store) {
    // Only the message names the client; the suggested action has no placeholder.
    super(store, "client.corrupted_data_received",
        "Alert on clients that received corrupted data (invalid checksum).",
        "Check your network connections for transmission errors.",
        "Client %(client-uuid)s received corrupted data (invalid checksum).",
        AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT, "/client/wrong_crc_received", new String[] {"client-uuid"});
  }
}
