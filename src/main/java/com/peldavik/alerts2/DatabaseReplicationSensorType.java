/*
 * Declares the failed replication tasks alert as constructor data only, keyed by service-uuid.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: db.failed_replication_tasks, a generic alert on /db/replication/total_failed_tasks. */
public class DatabaseReplicationSensorType extends GenericAlertDefinition {
  public DatabaseReplicationSensorType(MetricRegistry store) {
    // Unlike DatabaseCatchupSensorType, it uses a counter-rate alert type, and its message has no
    // threshold placeholder.
    super(store, "db.failed_replication_tasks",
        "Alert when database replication tasks fail.",
        "Check the log of service %(service-uuid)s for the reason.",
        "Database replication tasks of service %(service-uuid)s failed.",
        AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/db/replication/total_failed_tasks", new String[] {"service-uuid"});
  }
}
