/*
 * Sensor type that passes its registry to each new ExternalLocationDown and supplies the
 * identifier and alert texts for unreachable external locations.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class ExternalLocationDownDefinition implements SensorType {
    /**
     * Five minutes in seconds, which is 300, the same length that ExternalLocationDown writes as a
     * literal window.
     */
    private static final double THRESHOLD_SECONDS = 5 * 60;
    public final static String IDENTIFIER = "external_location.location_down";

    private final MetricRegistry metrics;

    public ExternalLocationDownDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        return new ExternalLocationDown(this, metrics, parameters);
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Alert when connections to an external location cannot be established.";
    }

    @Override
    public String getSuggestedAction() {
        return "Please investigate and solve any issues with the external location.";
    }

    @Override
    public String getMessage() {
        // Both placeholders match attributes that the sensor's metrics are keyed by:
        // external-location-id and hostname.
        return "Cannot connect to the external location %(external-location-id)s from %(hostname)s.";
    }

    @Override
    public void dispose(SensorInstance instance) {
        instance.dispose();
    }
}
