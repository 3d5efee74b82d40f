/*
 * Defines the client lost-locks alert type. It holds the registry given at construction, creates
 * LostLocksAlert instances from it, and supplies the identifier, description, suggested action and
 * message.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class LostLocksAlertDefinition implements SensorType {
   static private final double LOST_LOCK_THRESHOLD = 30 * 60;
    public final static String IDENTIFIER = "client.has_lost_locks";
    private final MetricRegistry metrics;

    public LostLocksAlertDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List params) {
        // The raw list is passed on unchecked; LostLocksAlert accepts only an empty list.
        return new LostLocksAlert(this, metrics, params);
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
        return "Alert on clients that could not renew their locks.";
    }

    @Override
    public String getSuggestedAction() {
        return "Check if application requires restarting";
    }

    @Override
    public String getMessage() {
        // The client-uuid placeholder matches the label the alert selects its metric by.
        return "Client %(client-uuid)s on %(hostname)s has declined IO on a file due to a lost file lock.";
    }
}
