/*
 * Describes the volume file errors alert and creates VolumeFileErrorsRule instances over the
 * registry given at construction. Its message uses %(volume-uuid)s, the attribute that the rule
 * groups by.
 */
package com.peldavik.alerts2;

import java.util.List;

public class VolumeFileErrorsAlertType implements SensorType {
  public static final String VOLUME_FILES_WITH_ERRORS_ID
      = "volume.has_files_with_errors";
  private final com.peldavik.monitoring.MetricRegistry context;
  public VolumeFileErrorsAlertType(com.peldavik.monitoring.MetricRegistry context) {
    this.context = context;
  }

  @Override
  public SensorInstance createInstance(List parameters) {
    // Parameters are forwarded unchanged; the rule accepts only an empty list.
    return new VolumeFileErrorsRule(this, context, parameters);
  }

  @Override
  public void dispose(SensorInstance rule) {
    rule.dispose();
  }

  @Override
  public String getIdentifier() {
    return VOLUME_FILES_WITH_ERRORS_ID;
  }

  @Override
  public String getDescription() {
    return "Alert on volumes that have files with errors.";
  }

  @Override
  public String getSuggestedAction() {
    return "Review the file error list. Lost files need to be restored from backup, or deleted for good.";
  }

  @Override
  public String getMessage() {
    return "Volume %(volume-uuid)s has files with errors, detected by maintenance tasks.";
  }
}
