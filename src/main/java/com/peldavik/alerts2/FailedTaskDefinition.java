/*
 * Sensor type for failed maintenance tasks. It passes its registry to each new FailedTask and
 * provides the identifier and alert texts.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class FailedTaskDefinition implements SensorType {
    public final static String IDENTIFIER = "task.failed_task";

    private final MetricRegistry metrics;

    public FailedTaskDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Alert when there are failed maintenance tasks.";
    }

    @Override
    public String getSuggestedAction() {
        // task-type and task-id are the two attributes FailedTask selects, so each alert names one
        // task.
        return "Check %(task-type)s task %(task-id)s. Cancel the task to confirm.";
    }

    @Override
    public String getMessage() {
        return "%(task-type)s task %(task-id)s is incomplete due to errors.";
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        // The parameters go straight through; FailedTask accepts only an empty list.
        return new FailedTask(this, metrics, parameters);
    }

    @Override
    public void dispose(SensorInstance instance) {
        instance.dispose();
    }
}
