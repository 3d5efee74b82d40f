/*
 * Sensor type that hands its registry to each new ExternalLocationWrongCredentials and provides
 * the identifier and alert texts for denied access.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class ExternalLocationWrongCredentialsDefinition implements SensorType {
    /**
     * 300 seconds, matching the literal window length in ExternalLocationWrongCredentials.
     */
    private static final double THRESHOLD_SECONDS = 5 * 60;
    public final static String IDENTIFIER = "external_location.wrong_credentials";


    private final MetricRegistry metrics;

    public ExternalLocationWrongCredentialsDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        return new ExternalLocationWrongCredentials(this, metrics, parameters);
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Alert when access to an external location is denied.";
    }

    @Override
    public String getSuggestedAction() {
        return "Please update credentials in the configuration of the external storage location.";
    }

    @Override
    public String getMessage() {
        // Only external-location-id appears, the one attribute the sensor's metrics are keyed by,
        // so the message names no host.
        return "Credentials (access key) for the external location %(external-location-id)s are wrong or have expired.";
    }

    @Override
    public void dispose(SensorInstance instance) {
        // Disposal is left to the instance.
        instance.dispose();
    }
}
