/*
 * Provides the identifier and text of the alert for data devices short on free space, and builds
 * one DeviceTooFullCheck per condition list with the shared registry. The description and the
 * message both use the same threshold placeholder, so a change to its format has to be made in
 * both strings.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/**
 * Sensor type for data devices whose free space falls below the configured amount.
 */
public class DeviceTooFullRule implements SensorType {

  public static final String ID_DEVICE_TOO_FULL = "device.too_full";

  private final MetricRegistry lookupEnvironment;

  public DeviceTooFullRule(MetricRegistry lookupEnvironment) {
    this.lookupEnvironment = lookupEnvironment;
  }

  @Override
  public SensorInstance createInstance(List<String> conditions) {
    // A new check is made on every call, each getting this rule, the registry and its own
    // conditions.
    return new DeviceTooFullCheck(this, lookupEnvironment, conditions);
  }

  @Override
  public void dispose(SensorInstance instance) {
    instance.dispose();
  }

  @Override
  public String getIdentifier() {
    return ID_DEVICE_TOO_FULL;
  }

  @Override
  public String getDescription() {
    // %(0)b is the condition argument, formatted as a byte size.
    return "Alert on DATA devices that have less than %(0)b free space. "
        + "These devices will not be considered further when placing file data.";
  }

  @Override
  public String getSuggestedAction() {
    return "Make sure the Health Manager's Rebalance policy is enabled, the system has "
        + "enough free space globally, and that individual devices are large enough.";
  }

  @Override
  public String getMessage() {
    // The pieces are joined into one constant string at compile time. The second piece starts with
    // a space so that "storage" and "space" stay apart.
    return "Data device %(device-id)s on %(hostname)s has insufficient remaining storage"
        + " space (less than %(0)b), and will no longer be considered when placing file data.";
  }

}
