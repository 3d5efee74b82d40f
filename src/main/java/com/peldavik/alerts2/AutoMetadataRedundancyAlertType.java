/*
 * Backs the metadata redundancy alert for the auto policy. Each createInstance call wraps the
 * shared registry in a new AutoMetadataRedundancyRule, and dispose hands the instance back to its
 * own dispose.
 */
package com.peldavik.alerts2;

import java.util.List;

/**
 * Sensor type for the auto policy replication factor metric dropping to 1 or below.
 */
public class AutoMetadataRedundancyAlertType implements SensorType {
  public static final String AUTO_METADATA_REDUNDANCY_ID =
      "policies.auto_metadata_redundancy";
  private final com.peldavik.monitoring.MetricRegistry context;

  public AutoMetadataRedundancyAlertType(com.peldavik.monitoring.MetricRegistry context) {
    this.context = context;
  }

  @Override
  public SensorInstance createInstance(List parameters) {
    // The rule accepts only an empty parameter list; any argument throws IllegalArgumentException
    // here, before an instance exists.
    return new AutoMetadataRedundancyRule(this, context, parameters);
  }

  @Override
  public void dispose(SensorInstance rule) {
    rule.dispose();
  }

  @Override
  public String getIdentifier() {
    return AUTO_METADATA_REDUNDANCY_ID;
  }

  @Override
  public String getDescription() {
    return "Alert if volume metadata with automatic redundancy can't be stored redundantly.";
  }

  @Override
  public String getSuggestedAction() {
    return "Add metadata services and/or devices, then start an enforce placement task.";
  }

  @Override
  public String getMessage() {
    // The message has no placeholder, which fits a rule that selects its metric by name without
    // listing any label.
    return "Volume metadata with automatic redundancy can't be stored redundantly.";
  }
}
