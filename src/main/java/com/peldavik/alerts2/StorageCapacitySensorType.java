/*
 * Defines the device.no_space alert for GenericAlertDefinition, using
 * ANY_COUNTER_RATE_GREATER_ZERO_ALERT on /osd/storage/no_space, labelled only by device-id.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: device.no_space, a generic alert on /osd/storage/no_space. */
public class StorageCapacitySensorType extends GenericAlertDefinition {
  public StorageCapacitySensorType(MetricRegistry store) {
    // The device-id placeholder in both texts is the single label passed.
    super(store, "device.no_space",
        "Alert when writes to a device fail for lack of space.",
        "Free space on device %(device-id)s or add devices.",
        "Writes to device %(device-id)s failed because it has no space left.",
        AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/osd/storage/no_space", new String[] {"device-id"});
  }
}
