/*
 * Registers the clock-skew check as an alert type: createInstance builds a new ClockOutOfSyncAlert
 * over the shared metric registry, and dispose forwards to the instance's own dispose. The
 * remaining getters return fixed texts, and the registry is the only state held.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/**
 * The identifier uses the "registry." prefix, unlike the client alerts, and the message is keyed
 * by service-uuid.
 */
public class ClockOutOfSyncAlertDefinition implements SensorType {
    public final static String IDENTIFIER = "registry.clock_out_of_sync";
    private final MetricRegistry metrics;

    public ClockOutOfSyncAlertDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List params) {
        // The params list is passed on as given, and the alert's Guava precondition throws
        // IllegalArgumentException for any non-empty list.
        return new ClockOutOfSyncAlert(this, metrics, params);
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
        return "Alert on large time differences between registry servers.";
    }

    @Override
    public String getSuggestedAction() {
        return "Check your NTP installation.";
    }

    @Override
    public String getMessage() {
        return "Service %(service-uuid)s reported an out-of-sync clock.";
    }

}
