/*
 * Defines the device.shutdown_fs_on_io_error alert for GenericAlertDefinition, using
 * ANY_COUNTER_RATE_GREATER_ZERO_ALERT on /device/kernel/shutdown_fs_on_io_error, labelled only by
 * device-id.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: device.shutdown_fs_on_io_error, a generic alert on /device/kernel/shutdown_fs_on_io_error. */
public class MountPointSensorType extends GenericAlertDefinition {
  public MountPointSensorType(MetricRegistry store) {
    // The %(device-id)s placeholder in the suggested action and the message is the only label
    // passed.
    super(store, "device.shutdown_fs_on_io_error",
        "Alert when the kernel shuts down the file system of a device mount point after IO errors.",
        "Check device %(device-id)s and mount it again.",
        "The kernel shut down the file system mounted from device %(device-id)s after IO errors.",
        AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/device/kernel/shutdown_fs_on_io_error", new String[] {"device-id"});
  }
}
