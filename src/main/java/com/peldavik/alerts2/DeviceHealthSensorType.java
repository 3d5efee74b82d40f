/*
 * Declares the SMART health status alert as constructor data only, keyed by the device-id label.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: device.smart_health_status_not_ok, a generic alert on /device/smart/smart_health_status_not_ok. */
public class DeviceHealthSensorType extends GenericAlertDefinition {
  public DeviceHealthSensorType(MetricRegistry store) {
    // It uses the same gauge alert type as FileSystemCheckSensorType, and both of its texts fill
    // %(device-id)s.
    super(store, "device.smart_health_status_not_ok",
        "Alert when the SMART health status of a device is not ok.",
        "Replace device %(device-id)s.",
        "The SMART health status of device %(device-id)s is not ok.",
        AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/device/smart/smart_health_status_not_ok", new String[] {"device-id"});
  }
}
