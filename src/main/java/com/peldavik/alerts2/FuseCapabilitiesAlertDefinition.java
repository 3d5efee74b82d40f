/*
 * Defines the client FUSE-capabilities alert type. It keeps the registry given at construction,
 * hands it to each FuseCapabilitiesAlert it creates, and supplies the identifier, description,
 * suggested action and message.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class FuseCapabilitiesAlertDefinition implements SensorType {
    public final static String IDENTIFIER = "client.fuse_capabilities";

    private final MetricRegistry metrics;

    public FuseCapabilitiesAlertDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List params) {
        // A non-empty list makes the FuseCapabilitiesAlert constructor throw
        // IllegalArgumentException.
        return new FuseCapabilitiesAlert(this, metrics, params);
    }

    @Override
    public void dispose(SensorInstance instance) {
        // Disposal is left to the instance itself.
        instance.dispose();
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Detect clients that might show non-optimal performance.";
    }

    @Override
    public String getSuggestedAction() {
        return "Update the kernel if the performance impact is relevant. Please see the manual for more information.";
    }

    @Override
    public String getMessage() {
        // The capability named here matches the string the alert passes to anyOfNegated, so change
        // both together.
        return "Client %(client-uuid)s on %(hostname)s runs an old kernel and might show "
                + "non-optimal performance. FUSE Capability 'async direct IO' was not found.";
    }
}
