/*
 * Backs the HDD redundancy alert. Each createInstance call builds a new HddRedundancyRule over the
 * registry held since construction, and dispose calls the instance's own dispose.
 */
package com.peldavik.alerts2;

import java.util.List;

/**
 * Sensor type for HDD-backed auto-replicated files that cannot get more than one copy.
 */
public class HddRedundancyAlertType implements SensorType {
  public static final String HDD_REDUNDANCY_ID =
      "policies.auto_replicated_files_redundancy_hdd";
  private final com.peldavik.monitoring.MetricRegistry context;

  public HddRedundancyAlertType(com.peldavik.monitoring.MetricRegistry context) {
    this.context = context;
  }

  @Override
  public SensorInstance createInstance(List parameters) {
    // The rule accepts only an empty parameter list; any argument throws IllegalArgumentException,
    // so no instance is created.
    return new HddRedundancyRule(this, context, parameters);
  }

  @Override
  public void dispose(SensorInstance rule) {
    rule.dispose();
  }

  @Override
  public String getIdentifier() {
    return HDD_REDUNDANCY_ID;
  }

  @Override
  public String getDescription() {
    return "Alert if replicated files with automatic redundancy can't be stored redundantly on HDDs.";
  }

  @Override
  public String getSuggestedAction() {
    return "Add data services and/or HDDs. Start an enforce placement task for existing files.";
  }

  @Override
  public String getMessage() {
    // The message has no placeholder, since the rule selects its metric by name alone and lists no
    // label to fill one from.
    return "Replicated files with automatic redundancy can't be stored redundantly on HDDs.";
  }
}
