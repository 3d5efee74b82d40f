/*
 * Backs the SSD redundancy alert. Each createInstance call builds a new SsdRedundancyRule over the
 * registry held since construction, and dispose calls the instance's own dispose.
 */
package com.peldavik.alerts2;

import java.util.List;

/**
 * Sensor type for SSD-backed auto-replicated files that cannot get more than one copy.
 */
public class SsdRedundancyAlertType implements SensorType {
  public static final String SSD_REDUNDANCY_ID =
      "policies.auto_replicated_files_redundancy_ssd";
  private final com.peldavik.monitoring.MetricRegistry context;

  public SsdRedundancyAlertType(com.peldavik.monitoring.MetricRegistry context) {
    this.context = context;
  }

  @Override
  public SensorInstance createInstance(List parameters) {
    // The rule accepts only an empty parameter list; any argument throws IllegalArgumentException,
    // so no instance is created.
    return new SsdRedundancyRule(this, context, parameters);
  }

  @Override
  public void dispose(SensorInstance rule) {
    rule.dispose();
  }

  @Override
  public String getIdentifier() {
    return SSD_REDUNDANCY_ID;
  }

  @Override
  public String getDescription() {
    return "Alert if replicated files with automatic redundancy can't be stored redundantly on SSDs.";
  }

  @Override
  public String getSuggestedAction() {
    return "Add data services and/or SSDs. Start an enforce placement task for existing files.";
  }

  @Override
  public String getMessage() {
    // The message has no placeholder, since the rule selects its metric by name alone and lists no
    // label to fill one from.
    return "Replicated files with automatic redundancy can't be stored redundantly on SSDs.";
  }
}
