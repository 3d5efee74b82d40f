/*
 * Defines the client timed-out-requests alert type. It keeps the registry given at construction,
 * creates TimedOutRequestsAlert instances from it, and supplies the identifier, description,
 * suggested action and message.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class TimedOutRequestsAlertDefinition implements SensorType {
    static private final double TIMEOUT_THRESHOLD = 30 * 60;
    public final static String IDENTIFIER = "client.has_timedout_requests";
    private final static String RPC_TARGET_KEY = "rpc-target";

    private final MetricRegistry metrics;

    public TimedOutRequestsAlertDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List params) {
        // The raw list is passed on unchecked; any non-empty list makes TimedOutRequestsAlert
        // throw IllegalArgumentException.
        return new TimedOutRequestsAlert(this, metrics, params);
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
        return "Alert on clients that have timed out requests.";
    }

    @Override
    public String getSuggestedAction() {
        return "Check network connection on host.";
    }

    @Override
    public String getMessage() {
        // Only client-uuid and hostname are placeholders; the rpc-target label does not appear in
        // the message.
        return "Client %(client-uuid)s on %(hostname)s has timed out requests.";
    }

}
