/*
 * Alert type for devices that have gone without cleanup. It returns the identifier and user-facing
 * texts, and creates a DeviceNoCleanupCheck for each condition list, passing itself and the
 * MetricRegistry it was given.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class DeviceNoCleanupRule implements SensorType {

  public static final String ID_DEVICE_NO_CLEANUP_FOR_TOO_LONG =
      "device.no_cleanup_for_too_long";

  private final MetricRegistry lookupEnvironment;

  public DeviceNoCleanupRule(MetricRegistry lookupEnvironment) {
    this.lookupEnvironment = lookupEnvironment;
  }

  @Override
  public SensorInstance createInstance(List<String> conditions) {
    // The conditions list goes to the check unchanged and must hold exactly one integer string, or
    // the check's constructor throws.
    return new DeviceNoCleanupCheck(this, lookupEnvironment, conditions);
  }

  @Override
  public void dispose(SensorInstance instance) {
    instance.dispose();
  }

  @Override
  public String getIdentifier() {
    return ID_DEVICE_NO_CLEANUP_FOR_TOO_LONG;
  }

  @Override
  public String getDescription() {
    return "Alert on online devices that have not been cleaned up for %(0)t.";
  }

  @Override
  public String getSuggestedAction() {
    return "Start a device cleanup or check why recent cleanups were unsuccessful or incomplete.";
  }

  @Override
  public String getMessage() {
    // %(device-id)s matches the key that the check selects every metric by.
    return "Device %(device-id)s has not been cleaned up for at least %(0)t.";
  }

}
