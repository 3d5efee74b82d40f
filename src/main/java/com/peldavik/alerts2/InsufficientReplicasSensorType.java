/*
 * Describes the alert for too few Registry replicas and builds an InsufficientReplicasSensor over
 * the shared store. The single parameter is the required count, which the message shows through
 * %(0)s. With parameter 3 the message reads "less than 3 Registry services", and the sensor fires
 * for a reported count such as 1 or 2.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class InsufficientReplicasSensorType implements SensorType {
  public static final String INSUFFICIENT_REPLICAS_ID = "registry.has_insufficient_replicas";

  private final MetricRegistry store;

  public InsufficientReplicasSensorType(MetricRegistry store) {
    this.store = store;
  }

  @Override
  public SensorInstance createInstance(List<String> params) {
    // params must hold exactly one numeric entry, or the sensor constructor throws.
    return new InsufficientReplicasSensor(this, store, params);
  }

  @Override
  public void dispose(SensorInstance alert) {
    alert.dispose();
  }

  @Override
  public String getIdentifier() {
    return INSUFFICIENT_REPLICAS_ID;
  }

  @Override
  public String getDescription() {
    return "Alert if there are fewer Registry services running than required.";
  }

  @Override
  public String getSuggestedAction() {
    return "Deploy additional Registry services.";
  }

  @Override
  public String getMessage() {
    return "There are less than %(0)s Registry services deployed. Please deploy additional Registry services"
        + " to ensure availability if individual replicas become unavailable.";
  }
}
