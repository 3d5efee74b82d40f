/*
 * Defines the database device-space emergency alert type and ties it to the low-disk-space metric
 * kept by RetentionCleaner. It exposes that metric's value type and creates
 * DeviceSpaceEmergencyAlert instances from the registry passed in. It also supplies the alert's
 * identifier, description, suggested action and message.
 */
package com.peldavik.alerts2;

import com.peldavik.proto.Metrics;
import com.peldavik.database.RetentionCleaner;
import com.peldavik.metrics.AbstractMetric;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.proto.Metrics.MetricDescription.ValueType;

import java.util.List;

public class DeviceSpaceEmergencyAlertDefinition implements SensorType {
    public final static String IDENTIFIER = "db.device_space_emergency";

    /**
     * Aliases the RetentionCleaner metric, so the alert and the value-type lookup share one metric
     * object. It is package-private so DeviceSpaceEmergencyAlert can read its name.
     */
    final static AbstractMetric deviceSpaceMetric = RetentionCleaner.lowDiskSpaceConditionsMetric;

    /**
     * Reads the value type from the aliased metric's description on every call instead of caching
     * it.
     */
    public static Metrics.MetricDescription.ValueType getMetricValueType() {
        return deviceSpaceMetric.getDescription().getValueType();
    }
    private final MetricRegistry metrics;

    public DeviceSpaceEmergencyAlertDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List params) {
        // Parameters must be empty, or the instance constructor throws IllegalArgumentException.
        return new DeviceSpaceEmergencyAlert(this, metrics, params);
    }

    @Override
    public void dispose(SensorInstance instance) {
        // Disposal is left entirely to the instance.
        instance.dispose();
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Alert on databases that attempt to free device space "
                + "for checkpoints or log files due to device usage nearing capacity.";
    }

    @Override
    public String getSuggestedAction() {
        return "Please move the db to a larger device, " +
                "or move other data away from this device.";
    }

    @Override
    public String getMessage() {
        return "The database %(db)s on device %(device-id)s attempted to free device space"
                + " by deleting unused checkpoint and/or log files. " +
                "This happens if the device usage is nearing the device's capacity.";
    }

}
