/*
 * Describes the out-of-license-quota alert and creates its sensors. Each createInstance call
 * builds an OutOfLicenseQuotaSensor that shares the registry given to the constructor, and dispose
 * hands the instance back to its own dispose. The remaining methods return fixed texts, with
 * %(quota-unit)s as their only placeholder.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/** Alertmanager: out_of_license_quota. */
public class OutOfLicenseQuotaSensorType implements SensorType {
  /**
   * Public so other code can refer to this sensor type by identifier; getIdentifier returns it
   * unchanged.
   */
  public static final String OUT_OF_LICENSE_QUOTA_ID = "quota.out_of_license_quota";
  /**
   * One registry, shared by every sensor this type creates.
   */
  private final MetricRegistry store;

  public OutOfLicenseQuotaSensorType(MetricRegistry store) {
    this.store = store;
  }

  @Override
  public SensorInstance createInstance(List<String> params) {
    // The params list is passed through unchecked; any validation is left to
    // OutOfLicenseQuotaSensor.
    return new OutOfLicenseQuotaSensor(this, store, params);
  }

  @Override
  public void dispose(SensorInstance alert) {
    // The type holds no per-instance state, so disposal is fully delegated.
    alert.dispose();
  }

  @Override
  public String getIdentifier() {
    return OUT_OF_LICENSE_QUOTA_ID;
  }

  @Override
  public String getDescription() {
    return "Alert if usage has reached the license capacity limits.";
  }

  @Override
  public String getSuggestedAction() {
    return "Free resources or extend the license capacity; until then new usage of %(quota-unit)s is refused.";
  }

  @Override
  public String getMessage() {
    return "The system is out of license quota for %(quota-unit)s.";
  }
}
