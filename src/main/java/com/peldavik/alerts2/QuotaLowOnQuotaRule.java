/*
 * Alert type for consuming entities nearing their quota limits. It returns the identifier and
 * texts, and creates a QuotaLowOnQuotaCheck for each condition list with the MetricRegistry passed
 * at construction.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class QuotaLowOnQuotaRule implements SensorType {

  public static final String ID_QUOTA_LOW_ON_QUOTA = "quota.low_on_quota";

  private final MetricRegistry lookupEnvironment;

  public QuotaLowOnQuotaRule(MetricRegistry lookupEnvironment) {
    this.lookupEnvironment = lookupEnvironment;
  }

  public String getIdentifier() {
    return ID_QUOTA_LOW_ON_QUOTA;
  }

  public String getDescription() {
    return "Warning on consuming entities reaching their quota limits soon.";
  }

  @Override
  public String getSuggestedAction() {
    return "Notify the owner(s) of the consuming entity that they are about to reach their quota limits"
        +" and may be facing restricted service unless they free up some resources.";
  }

  @Override
  public String getMessage() {
    // Each placeholder is one of the four keys that QuotaLowOnQuotaCheck selects by.
    return "The %(quota-entity-type)s %(quota-entity-id)s (tenant %(quota-entity-tenant-id)s) will soon reach its %(quota-unit)s quota limit.";
  }

  @Override
  public SensorInstance createInstance(List<String> conditions) {
    // conditions must be empty, or the check throws IllegalArgumentException.
    return new QuotaLowOnQuotaCheck(this, lookupEnvironment, conditions);
  }

  public void dispose(SensorInstance check) {
    check.dispose();
  }

}
