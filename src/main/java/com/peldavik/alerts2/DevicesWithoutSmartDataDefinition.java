/*
 * Sensor type that creates DevicesWithoutSmartData instances sharing the registry passed in. It
 * also supplies the identifier, description, suggested action and message for the alert.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class DevicesWithoutSmartDataDefinition implements SensorType {

    public static final String IDENTIFIER = "device.devices_without_smart_data";

    private final MetricRegistry metrics;

    public DevicesWithoutSmartDataDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        // The parameter list is passed through unchanged; DevicesWithoutSmartData rejects any
        // non-empty list with IllegalArgumentException.
        return new DevicesWithoutSmartData(this, metrics, parameters);
    }

    @Override
    public void dispose(SensorInstance instance) {
        // Disposal is delegated to the instance itself; this type holds no per-instance state.
        instance.dispose();
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Alert on devices without SMART health monitoring data.";
    }

    @Override
    public String getSuggestedAction() {
        return "Check the service logs and fix the host setup so that smartctl reports health data for all Fabrikam devices."
                + " The problem may be due to a disk controller with insufficient functionality, or due to the use of"
                + " logical volumes instead of raw block devices.";
    }

    @Override
    public String getMessage() {
        // %(service-uuid)s matches the single attribute that the sensor's metric is keyed by.
        return "Service %(service-uuid)s on %(hostname)s is unable to acquire SMART health data for some devices."
                + " The Health Manager will be unable to assess the health of these devices,"
                + " and may be not be able to regenerate the data redundancy in time.";
    }

}
