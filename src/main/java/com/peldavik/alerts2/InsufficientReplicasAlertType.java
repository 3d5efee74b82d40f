/*
 * Describes the insufficient-replicas alert and creates InsufficientReplicasRule instances over
 * the registry passed at construction. The identifier and all three texts are fixed strings. The
 * message's %(db)s placeholder matches the db attribute that the rule groups its condition by.
 */
package com.peldavik.alerts2;

import java.util.List;

public class InsufficientReplicasAlertType implements SensorType {
  public static final String INSUFFICIENT_REPLICAS_ID = "volume.has_insufficient_replicas";
  private final com.peldavik.monitoring.MetricRegistry context;

  public InsufficientReplicasAlertType(com.peldavik.monitoring.MetricRegistry context) {
    this.context = context;
  }

  @Override
  public SensorInstance createInstance(List parameters) {
    // The parameter list is forwarded unchanged; the rule requires it to be empty.
    return new InsufficientReplicasRule(this, context, parameters);
  }

  @Override
  public void dispose(SensorInstance rule) {
    // Teardown is left to the instance itself.
    rule.dispose();
  }

  @Override
  public String getIdentifier() {
    return INSUFFICIENT_REPLICAS_ID;
  }

  @Override
  public String getDescription() {
    return "Alert on volumes that do not satisfy their configured replication factor.";
  }

  @Override
  public String getSuggestedAction() {
    return "Ensure that enough metadata services and devices are available and run an enforce volume placement task.";
  }

  @Override
  public String getMessage() {
    return "The replication factor of volume %(db)s is not consistent with its "
        + "configuration. Either there are not enough metadata services/devices available "
        + "or the volume placement has not yet been enforced after a recent configuration change.";
  }
}
