/*
 * Sensor type for services running an older release than the registry. It passes its registry to
 * each new ServiceOldVersion and provides the identifier and alert texts.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class ServiceOldVersionDefinition implements SensorType {

    public static final String IDENTIFIER = "service.old_version";

    private final MetricRegistry metrics;

    public ServiceOldVersionDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        // Parameter handling is left to ServiceOldVersion.
        return new ServiceOldVersion(this, metrics, parameters);
    }

    @Override
    public void dispose(SensorInstance instance) {
        // The instance disposes itself; nothing is tracked here.
        instance.dispose();
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Alert when a service release version is older than registry's version.";
    }

    @Override
    public String getSuggestedAction() {
        return "Update service.";
    }

    @Override
    public String getMessage() {
        return "Release version of service %(service-uuid)s is older than" +
                " registry version (4.6 (b5586d07fc)).";
    }

}
