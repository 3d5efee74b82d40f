/*
 * Defines the client cache-limit alert type. It holds the metric registry given at construction,
 * hands it to each CacheLimitAlert it creates, and supplies the identifier, description, suggested
 * action and message text.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class CacheLimitAlertDefinition implements SensorType {
   static private final double BLOCKED_WAIT_THRESHOLD = 30 * 60;
    public final static String IDENTIFIER = "client.has_reached_cache_limit";
    private final MetricRegistry metrics;

    public CacheLimitAlertDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List params) {
        // The raw list is passed on unchecked; CacheLimitAlert rejects any non-empty list with
        // IllegalArgumentException.
        return new CacheLimitAlert(this, metrics, params);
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
        return "Alert on clients that are reaching their cache limit.";
    }

    @Override
    public String getSuggestedAction() {
        return "Consider relocating workload or increasing the cache size if the performance impact is significant.";
    }

    @Override
    public String getMessage() {
        // The client-uuid placeholder names the label the alert selects its metric by.
        return "Client %(client-uuid)s on %(hostname)s is reaching its cache limit.";
    }
}
