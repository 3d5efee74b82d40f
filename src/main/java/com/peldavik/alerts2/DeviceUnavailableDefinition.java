/*
 * Sensor type for devices that have been unavailable too long. It keeps the metric registry it is
 * built with, hands that registry to each DeviceUnavailableTooLong it creates, and supplies the
 * identifier and the text templates shown with the alert.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class DeviceUnavailableDefinition implements SensorType {
    public static final String IDENTIFIER = "device.unavailable_for_too_long";
    private static final String DEVICE_TYPE_KEY = "device-type";

    private final MetricRegistry metrics;

    public DeviceUnavailableDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        return new DeviceUnavailableTooLong(this, metrics, parameters);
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
        // The %(0)t placeholder refers to parameter index 0, which DeviceUnavailableTooLong reads
        // as a number of seconds.
        return "Alert on devices that have not been available for %(0)t, "
                + " but have a device mode that suggests that this is unexpected.";
    }

    @Override
    public String getSuggestedAction() {
        return "Check the device's service availability or start a regenerate tasks" +
                " if the service cannot be recovered.";
    }

    @Override
    public String getMessage() {
        // %(device-id)s names the attribute that every expression of the sensor is keyed by.
        return "Device %(device-id)s has been unavailable for at least %(0)t.";
    }

}
