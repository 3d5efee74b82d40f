/*
 * Declares the kernel corruption warning alert as constructor data only, keyed by device-id.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: device.corruption_warning, a generic alert on /device/kernel/corruption_warning. */
public class DeviceCorruptionSensorType extends GenericAlertDefinition {
  public DeviceCorruptionSensorType(MetricRegistry store) {
    // It shares its alert type with DeviceUnmountedSensorType and DatabaseReplicationSensorType;
    // both texts fill %(device-id)s, the label key given last.
    super(store, "device.corruption_warning",
        "Alert when the kernel warns about corruption on a device.",
        "Check the file system of device %(device-id)s and replace the device if the warnings persist.",
        "The kernel reports corruption warnings for device %(device-id)s.",
        AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/device/kernel/corruption_warning", new String[] {"device-id"});
  }
}
