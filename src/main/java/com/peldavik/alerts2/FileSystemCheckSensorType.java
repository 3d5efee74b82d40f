/*
 * Declares the file system check alert as constructor data only, keyed by device-id.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: device.fsck_error, a generic alert on /device/fsck_error. */
public class FileSystemCheckSensorType extends GenericAlertDefinition {
  public FileSystemCheckSensorType(MetricRegistry store) {
    // It uses the same gauge alert type as DeviceHealthSensorType, and both of its texts fill
    // %(device-id)s.
    super(store, "device.fsck_error",
        "Alert when the file system check of a device failed.",
        "Repair the file system of device %(device-id)s.",
        "The file system check of device %(device-id)s failed.",
        AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/device/fsck_error", new String[] {"device-id"});
  }
}
