/*
 * Defines the configuration-errors alert type: each createInstance call builds a new
 * ConfigurationErrorsAlert that reads the missing-base-configuration counter from the shared
 * registry, and dispose delegates to that instance. The metric registry is the only per-object
 * state, and the identifier and texts are constants.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/**
 * CONFIG_NAME_KEY is not referenced. The alert uses the literal "config-name", which must stay
 * equal to the placeholder in getMessage.
 */
public class ConfigurationErrorsAlertDefinition implements SensorType {
    public final static String IDENTIFIER = "configuration.errors";
    private static final String CONFIG_NAME_KEY = "config-name";

    private final MetricRegistry metrics;

    public ConfigurationErrorsAlertDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List params) {
        // Params must be empty, because the alert's precondition throws IllegalArgumentException
        // otherwise, so this type takes no arguments.
        return new ConfigurationErrorsAlert(this, metrics, params);
    }

    @Override
    public void dispose(SensorInstance instance) {
        // The instance is disposed as given, with no check that this definition created it.
        instance.dispose();
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Alert on volume configurations that are missing their base configuration and therefore may not work as intended.";
    }

    @Override
    public String getSuggestedAction() {
        return "Check the volume configurations base field or delete the defective configuration.";
    }

    @Override
    public String getMessage() {
        return "Volume configuration %(config-name)s is missing a "
                + "valid base configuration and might not work as intended.";
    }

}
