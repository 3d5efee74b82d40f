package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/**
 * Alert type for devices with stalled I/O. Instances are DeviceStaleStatusCheck objects given the
 * /osd/storage/stalled_threads metric path, and the message refers to the device-id and hostname
 * attributes.
 */
public class StalledIoAlert implements SensorType {

    public static final String STALLED_IO_IDENTIFIER = "device.stalled_io";

    /**
     * Protected, so subclasses can build their own instances on the same registry.
     */
    protected final MetricRegistry registry;

    public StalledIoAlert(MetricRegistry registry) {
        this.registry = registry;
    }

    @Override
    public SensorInstance createInstance(List<String> arguments) {
        // The metric path is the fourth constructor argument, after the type, the registry and the
        // arguments.
        return new DeviceStaleStatusCheck(this, registry, arguments, "/osd/storage/stalled_threads");
    }

    @Override
    public void dispose(SensorInstance sensor) {
        sensor.dispose();
    }

    @Override
    public String getIdentifier() {
        return STALLED_IO_IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Alert on devices that have stalled IO operations.";
    }

    @Override
    public String getSuggestedAction() {
        return "Check the SMART status of the disk and system log files on the affected machine.";
    }

    @Override
    public String getMessage() {
        return "Device %(device-id)s on %(hostname)s reported stalled IO operations.";
    }

}
