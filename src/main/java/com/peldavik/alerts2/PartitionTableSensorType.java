/*
 * Describes the device.unformatted_devices alert and creates its sensors. Each createInstance call
 * returns a PartitionTableSensor on the shared registry. That sensor fires per device from the
 * /device/unformatted_devices selection, which carries service, hostname and device labels. The
 * texts below fill in those same labels.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/** Alertmanager: device.unformatted_devices, devices a service found without a partition table. */
public class PartitionTableSensorType implements SensorType {
  /**
   * Returned by getIdentifier; public so the identifier can be referenced without an instance.
   */
  public static final String UNFORMATTED_DEVICES_ID = "device.unformatted_devices";

  private final MetricRegistry store;

  public PartitionTableSensorType(MetricRegistry store) {
    this.store = store;
  }

  @Override
  public SensorInstance createInstance(List<String> params) {
    // PartitionTableSensor accepts only an empty params list and throws IllegalArgumentException
    // for any other.
    return new PartitionTableSensor(this, store, params);
  }

  @Override
  public void dispose(SensorInstance alert) {
    // Delegates cleanup to the instance itself.
    alert.dispose();
  }

  @Override
  public String getIdentifier() {
    return UNFORMATTED_DEVICES_ID;
  }

  @Override
  public String getDescription() {
    return "Alert on devices without a partition table or file system.";
  }

  @Override
  public String getSuggestedAction() {
    // %(device)s is the "device" label that PartitionTableSensor selects by.
    return "Format device %(device)s on %(hostname)s to add it, or remove it from the server.";
  }

  @Override
  public String getMessage() {
    return "Service %(service-uuid)s on %(hostname)s found the unformatted device %(device)s.";
  }
}
