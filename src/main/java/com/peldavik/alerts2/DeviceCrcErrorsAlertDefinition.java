/*
 * Describes the device CRC and IO error alert type and builds its sensors: createInstance passes
 * the shared registry and the caller's params to a new DeviceIoErrorSensor, and dispose forwards
 * to that sensor's own dispose.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/**
 * One instance of this type creates a DeviceIoErrorSensor per call, and the message placeholders
 * must match that sensor's labels.
 */
public class DeviceCrcErrorsAlertDefinition implements SensorType {
    public final static String IDENTIFIER = "device.crc_or_io_errors";
    /**
     * The registry is held only so that it can be handed to each new sensor.
     */
    private final MetricRegistry metrics;

    public DeviceCrcErrorsAlertDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List params) {
        // Any validation of params is left to DeviceIoErrorSensor, and this method adds none.
        return new DeviceIoErrorSensor(this, metrics, params);
    }

    @Override
    public void dispose(SensorInstance instance) {
        instance.dispose();
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Alert on devices that have CRC, IO errors or corrupted on disk data.";
    }

    @Override
    public String getSuggestedAction() {
        return "Check the SMART status of the disk and system log files of the service and the machine.";
    }

    @Override
    public String getMessage() {
        return "Device %(device-id)s on %(hostname)s reported CRC, IO errors or corrupted on-disk data.";
    }

}
