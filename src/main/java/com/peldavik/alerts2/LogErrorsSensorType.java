/*
 * Defines the db.log_corruption alert for GenericAlertDefinition, using
 * ANY_GAUGE_VALUE_GREATER_ZERO_ALERT on /db/log_corruption, labelled only by service-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: db.log_corruption, a generic alert on /db/log_corruption. */
public class LogErrorsSensorType extends GenericAlertDefinition {
  public LogErrorsSensorType(MetricRegistry store) {
    // The %(service-uuid)s placeholder matches the single label passed last.
    super(store, "db.log_corruption",
        "Alert when a database finds its log corrupted.",
        "Check the device that holds the log of service %(service-uuid)s.",
        "A database log of service %(service-uuid)s is corrupted.",
        AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/db/log_corruption", new String[] {"service-uuid"});
  }
}
