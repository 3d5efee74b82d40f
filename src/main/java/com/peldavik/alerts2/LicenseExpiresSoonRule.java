/*
 * Alert type for licenses close to expiry. It returns the identifier and texts, and creates a
 * LicenseExpiresSoonCheck for each condition list using the MetricRegistry given at construction.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class LicenseExpiresSoonRule implements SensorType {

  public static final String ID_LICENSE_EXPIRES_SOON = "license.expires_soon";
  private final MetricRegistry lookupEnvironment;

  public LicenseExpiresSoonRule(MetricRegistry lookupEnvironment) {
    this.lookupEnvironment = lookupEnvironment;
  }

  @Override
  public SensorInstance createInstance(List<String> conditions) {
    // The check needs exactly one numeric argument. The %(0)t placeholders in the texts use index
    // 0, the position of that argument.
    return new LicenseExpiresSoonCheck(this, lookupEnvironment, conditions);
  }

  @Override
  public void dispose(SensorInstance instance) {
    // Disposal is delegated to the instance; this type holds no per-instance state.
    instance.dispose();
  }

  @Override
  public String getIdentifier() {
    return ID_LICENSE_EXPIRES_SOON;
  }

  @Override
  public String getDescription() {
    return "Alert on licenses only valid for the next %(0)t.";
  }

  @Override
  public String getSuggestedAction() {
    return "Please contact Examplecorp via sales@examplecorp.example to obtain a new evaluation or production license key.";
  }

  @Override
  public String getMessage() {
    return "Your license will expire within %(0)t. The system may become read-only when the license has expired.";
  }

}
