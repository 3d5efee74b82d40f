/*
 * Declares the replica backlog alert as constructor data only, keyed by service-uuid, with a
 * message that states a limit.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: db.replica_backlog, a generic alert on /db/replication/total_backlog_size. */
public class DatabaseCatchupSensorType extends GenericAlertDefinition {
  public DatabaseCatchupSensorType(MetricRegistry store) {
    // The message puts %(0)s next to %(service-uuid)s; %(0)s is the placeholder that
    // HighTemperatureRule uses for its first argument.
    super(store, "db.replica_backlog",
        "Alert when database replicas have a backlog of log entries to catch up on.",
        "Check the devices and network of service %(service-uuid)s.",
        "Database replicas of service %(service-uuid)s have more than %(0)s log entries to catch up on.",
        AlertType.ANY_GAUGE_VALUE_GREATER_ALERT, "/db/replication/total_backlog_size", new String[] {"service-uuid"});
  }
}
