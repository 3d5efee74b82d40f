/*
 * Describes the out-of-quota alert kind: identifier, texts with label placeholders, and a factory
 * that builds an OutOfQuotaSensor over the shared registry for each createInstance call.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/** Alertmanager: out_of_quota. */
public class OutOfQuotaSensorType implements SensorType {
  public static final String OUT_OF_QUOTA_ID = "quota.out_of_quota";
  private final MetricRegistry store;

  public OutOfQuotaSensorType(MetricRegistry store) {
    this.store = store;
  }

  @Override
  public SensorInstance createInstance(List<String> params) {
    // The params are passed as given; OutOfQuotaSensor throws IllegalArgumentException unless the
    // list is empty.
    return new OutOfQuotaSensor(this, store, params);
  }

  @Override
  public void dispose(SensorInstance alert) {
    // Disposal is delegated to the instance itself.
    alert.dispose();
  }

  @Override
  public String getIdentifier() {
    return OUT_OF_QUOTA_ID;
  }

  @Override
  public String getDescription() {
    return "Alert on consuming entities being restricted due to reaching their quota limits.";
  }

  @Override
  public String getSuggestedAction() {
    return "Notify the owner(s) of the consuming entity about reaching their quota limits. They will experience limited service until they free the resources the quota has been defined on.";
  }

  @Override
  public String getMessage() {
    // Each %(...)s placeholder matches one of the four labels that OutOfQuotaSensor selects on.
    return
  "The %(quota-entity-type)s %(quota-entity-id)s (tenant %(quota-entity-tenant-id)s) is out of %(quota-unit)s.";
  }
}
