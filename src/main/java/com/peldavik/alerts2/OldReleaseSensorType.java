/*
 * Describes the outdated-release alert and builds an OldReleaseSensor over the shared store. That
 * sensor takes no parameters and fires for each service-uuid whose old-release value is above
 * zero. These texts carry no placeholders, so the alert reads the same for every service.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class OldReleaseSensorType implements SensorType {
  public static final String OLD_RELEASE_ID = "licensing.old_release";
  private final MetricRegistry store;

  public OldReleaseSensorType(MetricRegistry store) {
    this.store = store;
  }

  @Override
  public SensorInstance createInstance(List<String> params) {
    // A non-empty parameter list fails the sensor's precondition.
    return new OldReleaseSensor(this, store, params);
  }

  @Override
  public void dispose(SensorInstance alert) {
    alert.dispose();
  }

  @Override
  public String getIdentifier() {
    return OLD_RELEASE_ID;
  }

  @Override
  public String getDescription() {
    return "Alert on old release versions.";
  }

  @Override
  public String getSuggestedAction() {
    return "Update your installation to the latest release as soon as possible.";
  }

  @Override
  public String getMessage() {
    // The five-month figure is only text; the sensor just checks the flag metric.
    return "You have not updated your system for over 5 months. It is important that you keep it up-to-date." +
            " In order protect your data, this release will cease operation soon.";
  }
}
