/*
 * Defines the offline-device alert. Each createInstance call wraps the given condition list and
 * the shared registry in a new DeviceOfflineCheck, and dispose hands teardown back to that
 * instance. The getters return fixed text, and only the message has a placeholder: the device id.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/**
 * Sensor type for devices left offline; no condition arguments.
 */
public class DeviceOfflineRule implements SensorType {

  public static final String ID_DEVICE_OFFLINE_FOR_TOO_LONG = "device.offline_for_too_long";

  private final MetricRegistry lookupEnvironment;

  public DeviceOfflineRule(MetricRegistry lookupEnvironment) {
    this.lookupEnvironment = lookupEnvironment;
  }

  @Override
  public SensorInstance createInstance(List<String> conditions) {
    return new DeviceOfflineCheck(this, lookupEnvironment, conditions);
  }

  @Override
  public void dispose(SensorInstance instance) {
    // The call is made directly, so a null instance throws NullPointerException.
    instance.dispose();
  }

  @Override
  public String getIdentifier() {
    return ID_DEVICE_OFFLINE_FOR_TOO_LONG;
  }

  @Override
  public String getDescription() {
    return "Alert on devices that have been offline, as they are unused capacity.";
  }

  @Override
  public String getSuggestedAction() {
    // ONLINE refers to the registry device status that the check tests.
    return "Set the device to ONLINE.";
  }

  @Override
  public String getMessage() {
    return "Device %(device-id)s has been offline for a while.";
  }

}
