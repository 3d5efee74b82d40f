/*
 * Holds the configuration of one table-driven alert: its texts, an AlertType, a metric name and
 * the label arguments for selecting it. createInstance hands the definition to a new
 * GenericAlertSensor, which builds its expression from type, metricName and metricArgs. The same
 * object is passed as both the definition and the SensorType, so each instance reports this
 * definition's identifier.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/** GenericAlertDefinition describes a generic alert whose sensors are
 * GenericAlertSensor instances.
 */
public class GenericAlertDefinition implements SensorType {

    /** 5 min */
    private static final double DEFAULT_THRESHOLD = 5.0 * 60.0;

    private final MetricRegistry registry;

    private final String identifier;

    private final String description;

    private final String remediation;

    private final String message;

    /**
     * Read by the switch in GenericAlertSensor; a value with no case there makes createInstance
     * throw IllegalArgumentException.
     */
    final AlertType type;

    final String metricName;

    /**
     * The array is stored as given. For ANY_COUNTER_RATE_GREATER_ZERO_ALERT_MAX_OF its first
     * element is the grouping label, not a select argument.
     */
    final String[] metricArgs;

    /** Constructor for generic alerts */
    public GenericAlertDefinition(MetricRegistry registry, String identifier, String description,
            String remediation, String message, AlertType type, String metricName,
            String[] metricArgs) {
        this.registry = registry;
        this.identifier = identifier;
        this.description = description;
        this.remediation = remediation;
        this.message = message;
        this.type = type;
        this.metricName = metricName;
        this.metricArgs = metricArgs;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getSuggestedAction() {
        return remediation;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public SensorInstance createInstance(List<String> arguments) {
        // The sensor constructor checks the argument count for the AlertType; a wrong count throws
        // IllegalArgumentException.
        return new GenericAlertSensor(this, this, registry, arguments);
    }

    @Override
    public void dispose(SensorInstance sensor) {
        sensor.dispose();
    }

}
