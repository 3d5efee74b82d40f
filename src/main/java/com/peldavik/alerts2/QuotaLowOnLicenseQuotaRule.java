/*
 * Gives the license-capacity warning its identifier and texts, and creates a
 * QuotaLowOnLicenseQuotaCheck for each condition list, passing along the registry held in env.
 * Dispose leaves all cleanup to the instance.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/**
 * Sensor type for capacity approaching licensed limits; no condition arguments.
 */
public class QuotaLowOnLicenseQuotaRule implements SensorType {

  public static final String ID_QUOTA_LOW_ON_LICENSE_QUOTA = "quota.low_on_license_quota";

  /**
   * Set once in the constructor and passed to every check this rule creates.
   */
  private MetricRegistry env;

  public QuotaLowOnLicenseQuotaRule(MetricRegistry env) {
    this.env = env;
  }

  public String getIdentifier() {
    return ID_QUOTA_LOW_ON_LICENSE_QUOTA;
  }

  public String getDescription() {
    return "Warn if usage is close to license capacity limits.";
  }

  @Override
  public String getSuggestedAction() {
    // The first two literals end with a space, so the joined sentence reads correctly.
    return "Your usage is close to the licensed capacity limits. Please make sure that your "
        + "usage stays within limits in order to avoid disruption of writes from applications, "
        + "or acquire an extended license.";
  }

  @Override
  public String getMessage() {
    // The quota unit comes from the attribute of the selected metric.
    return "The system will soon reach its %(quota-unit)s licensed capacity.";
  }

  @Override
  public SensorInstance createInstance(List<String> conditions) {
    return new QuotaLowOnLicenseQuotaCheck(this, env, conditions);
  }

  public void dispose(SensorInstance check) {
    check.dispose();
  }

}
