/*
 * Sensor type for file descriptor use. It passes its registry to each new ServiceFileDescriptors
 * and supplies the identifier and alert texts.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class ServiceFileDescriptorsDefinition implements SensorType {

    public static final String IDENTIFIER = "service.used_file_descriptors";

    private final MetricRegistry metrics;

    public ServiceFileDescriptorsDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        // Parameter checking happens in ServiceFileDescriptors, which requires exactly one
        // parameter.
        return new ServiceFileDescriptors(this, metrics, parameters);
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
        // The %(0) placeholder refers to the percentage parameter that ServiceFileDescriptors
        // parses.
        return "Alert on services that are using more than %(0)c percent"
                + " of their file descriptors";
    }

    @Override
    public String getSuggestedAction() {
        // service-uuid is the attribute that both of the sensor's metrics are selected by.
        return "Increase the ulimit in /etc/systemd/system/fabrikam-<name>.service"
                + " for %(service-uuid)s.";
    }

    @Override
    public String getMessage() {
        return "Service %(service-uuid"
                + ")s using more than %(0)d% of its file descriptors";
    }

}
