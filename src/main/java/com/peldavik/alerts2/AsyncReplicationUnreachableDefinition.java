/*
 * Defines the alert type for mirrored volumes that cannot reach their source. It keeps the metric
 * registry and hands it to each AsyncReplicationDisconnectedSensor that createInstance builds,
 * while the text getters supply the description, suggested action and message template.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/**
 * Alert type for mirrored volumes whose source cannot be reached.
 */
public class AsyncReplicationUnreachableDefinition implements SensorType {
    public static final String IDENTIFIER = "async_replication.unreachable_volumes";

    private final MetricRegistry metrics;

    public AsyncReplicationUnreachableDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        // The parameters are passed on as given; this method checks none of them.
        return new AsyncReplicationDisconnectedSensor(this, metrics, parameters);
    }

    @Override
    public void dispose(SensorInstance instance) {
        // Disposal is left to the instance itself; this definition keeps no record of the
        // instances it creates.
        instance.dispose();
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Alert on mirrored volumes which are not connected.";
    }

    @Override
    public String getSuggestedAction() {
        return "Check if the source (local volume or remote cluster) for volume mirroring is healthy and reachable.";
    }

    @Override
    public String getMessage() {
        // volume-uuid must be an attribute that the sensor reports.
        return "Mirrored volume %(volume-uuid)s cannot connect to source.";
    }

}
