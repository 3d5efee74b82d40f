/*
 * Backs the failed-replication alert by building one AsyncReplicationFailedRule per createInstance
 * call over the registry given at construction. dispose passes the instance back to its own
 * dispose.
 */
package com.peldavik.alerts2;

import java.util.List;

/**
 * Sensor type for mirrored volumes whose source no longer has the logs needed to catch up.
 */
public class AsyncReplicationFailedAlertType implements SensorType {
  public static final String ASYNC_REPLICATION_FAILED_ID = "async_replication.failed_volumes";
  private final com.peldavik.monitoring.MetricRegistry context;

  public AsyncReplicationFailedAlertType(com.peldavik.monitoring.MetricRegistry context) {
    this.context = context;
  }

  @Override
  public SensorInstance createInstance(List parameters) {
    // The rule throws IllegalArgumentException for any non-empty list, so this sensor takes no
    // arguments.
    return new AsyncReplicationFailedRule(this, context, parameters);
  }

  @Override
  public void dispose(SensorInstance rule) {
    rule.dispose();
  }

  @Override
  public String getIdentifier() {
    return ASYNC_REPLICATION_FAILED_ID;
  }

  @Override
  public String getDescription() {
    return "Alert on mirrored volumes which failed to keep up.";
  }

  @Override
  public String getSuggestedAction() {
    return "Delete the mirrored volume and create it again.";
  }

  @Override
  public String getMessage() {
    // %(db)s lines up with the db label that the rule keeps after it drops hostname.
    return "Mirrored volume %(db)s failed to keep up with its source.";
  }
}
