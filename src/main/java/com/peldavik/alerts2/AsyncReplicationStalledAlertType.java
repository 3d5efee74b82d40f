/*
 * Backs the stalled-replication alert. Each createInstance call builds a new
 * AsyncReplicationStalledRule over the registry held since construction, and dispose delegates to
 * the instance itself.
 */
package com.peldavik.alerts2;

import java.util.List;

/**
 * Sensor type for mirrored volumes with pending copy work but no progress.
 */
public class AsyncReplicationStalledAlertType implements SensorType {
  public static final String ASYNC_REPLICATION_STALLED_ID = "async_replication.stalled";
  private final com.peldavik.monitoring.MetricRegistry context;

  public AsyncReplicationStalledAlertType(com.peldavik.monitoring.MetricRegistry context) {
    this.context = context;
  }

  @Override
  public SensorInstance createInstance(List parameters) {
    // Parameters are passed through unchanged, and the rule's constructor rejects any non-empty
    // list with IllegalArgumentException.
    return new AsyncReplicationStalledRule(this, context, parameters);
  }

  @Override
  public void dispose(SensorInstance rule) {
    rule.dispose();
  }

  @Override
  public String getIdentifier() {
    return ASYNC_REPLICATION_STALLED_ID;
  }

  @Override
  public String getDescription() {
    return "Alert on mirrored volumes which don't make any progress.";
  }

  @Override
  public String getSuggestedAction() {
    return "Check if both source and target cluster are healthy, and if all "
        + "files on the source volume are accessible";
  }

  @Override
  public String getMessage() {
    // %(volume-uuid)s lines up with the volume-uuid label that all four metric selections in the
    // rule are keyed and joined on.
    return "Mirrored volume %(volume-uuid)s does not make any progress.";
  }
}
