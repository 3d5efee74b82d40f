/*
 * Sensor type for services that have not been seen for a while. It hands its registry to each new
 * ServiceNotSeen and owns UPTIME_HYSTERESIS, which that sensor reads in milliseconds.
 */
package com.peldavik.alerts2;

import com.peldavik.constants.TimeConstant;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ServiceNotSeenDefinition implements SensorType {
    /**
     * Five minutes by default under the given key; ServiceNotSeen converts it with getInMs, giving
     * 300000.
     */
    static final TimeConstant UPTIME_HYSTERESIS = new TimeConstant(
            "sensor.service.not_seen_for_long.uptime_hysteresis", 5, TimeUnit.MINUTES);
    public static final String IDENTIFIER = "service.not_seen_for_long";

    private final MetricRegistry metrics;

    public ServiceNotSeenDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        // Parameters pass through unchanged; ServiceNotSeen requires exactly one.
        return new ServiceNotSeen(this, metrics, parameters);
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
        // %(0)t refers to parameter index 0, which ServiceNotSeen parses as seconds.
        return "Alert on services that have not been seen for %(0)t.";
    }

    @Override
    public String getSuggestedAction() {
        return "Wait for the service to be deregistered automatically, "
                + "or deregister the service in the Services tab.";
    }

    @Override
    public String getMessage() {
        return "Service %(service-uuid"
                + ")s has not been seen for at least %(0)t.";
    }
}
