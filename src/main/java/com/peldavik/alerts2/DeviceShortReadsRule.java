/*
 * Supplies the short-read alert's identifier and wording, and creates a DeviceShortReadsCheck for
 * each condition list, all sharing one metric registry. The message has two placeholders,
 * device-id and hostname, so both must be available when it is rendered.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/**
 * Sensor type for devices returning short reads; no condition arguments.
 */
public class DeviceShortReadsRule implements SensorType {

  public static final String ID_DEVICE_SHORT_READS = "device.short_reads";

  private final MetricRegistry lookupEnvironment;

  public DeviceShortReadsRule(MetricRegistry lookupEnvironment) {
    this.lookupEnvironment = lookupEnvironment;
  }

  @Override
  public SensorInstance createInstance(List<String> conditions) {
    // The conditions list is passed through as given, and the check decides how to use it.
    return new DeviceShortReadsCheck(this, lookupEnvironment, conditions);
  }

  @Override
  public void dispose(SensorInstance instance) {
    // Teardown is left entirely to the instance, and this type keeps no record of the checks it
    // created.
    instance.dispose();
  }

  @Override
  public String getIdentifier() {
    return ID_DEVICE_SHORT_READS;
  }

  @Override
  public String getDescription() {
    return "Alert on devices that return short reads (data missing).";
  }

  @Override
  public String getSuggestedAction() {
    // The suggested action points at the file system, the device and its controller.
    return "Check file system on device, device and SATA/SAS controller. "
        + "This error is often an indicator for RAID controllers with firmware or "
        + "driver issues.";
  }

  @Override
  public String getMessage() {
    return "Device %(device-id)s on %(hostname)s returned short read operations.";
  }

}
