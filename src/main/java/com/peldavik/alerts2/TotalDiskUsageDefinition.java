/*
 * Sensor type for disk usage above a percentage. It gives each new TotalDiskUsage the stored
 * registry and supplies the identifier and alert texts.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class TotalDiskUsageDefinition implements SensorType {
    public static final String IDENTIFIER = "misc.free_space";

    private final MetricRegistry metrics;

    public TotalDiskUsageDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        return new TotalDiskUsage(this, metrics, parameters);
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
        // %(0) refers to the percentage parameter, which TotalDiskUsage parses as a double.
        return "Alert if total disk usage exceeds %(0)c percent";
    }

    @Override
    public String getSuggestedAction() {
        return "Please add additional data devices or servers, run clean-up tasks or delete files.";
    }

    @Override
    public String getMessage() {
        // The message has no placeholders, so it names neither the device nor the threshold.
        return "The total disk usage in your system has exceeded the alerting threshold.";
    }

}
