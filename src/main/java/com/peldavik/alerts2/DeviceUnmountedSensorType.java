/*
 * Declares the kernel unmount alert as constructor data only, keyed by the device-id label.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: device.unmount_fs_error, a generic alert on /device/kernel/unmount_fs_error. */
public class DeviceUnmountedSensorType extends GenericAlertDefinition {
  public DeviceUnmountedSensorType(MetricRegistry store) {
    // Both texts fill %(device-id)s; the alert type matches DeviceCorruptionSensorType, which
    // reads a sibling metric under /device/kernel.
    super(store, "device.unmount_fs_error",
        "Alert when the kernel unmounts the file system of a device after errors.",
        "Check device %(device-id)s and mount it again.",
        "The kernel reports unmounting the file system of device %(device-id)s after errors.",
        AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/device/kernel/unmount_fs_error", new String[] {"device-id"});
  }
}
