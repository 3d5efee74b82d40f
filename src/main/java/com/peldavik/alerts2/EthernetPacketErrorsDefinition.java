/*
 * Sensor type for interface packet errors. It passes the stored registry to each new
 * EthernetPacketErrors and builds its suggested action and message from INTERFACE_NAME_KEY.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class EthernetPacketErrorsDefinition implements SensorType {
    public static final String IDENTIFIER = "device.ethernet_packet_errors";
    /**
     * Kept equal to the interface-name attribute that EthernetPacketErrors selects, so the
     * placeholders name the same attribute the alert is keyed by.
     */
    private static final String INTERFACE_NAME_KEY = "interface-name";

    private final MetricRegistry metrics;

    public EthernetPacketErrorsDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        return new EthernetPacketErrors(this, metrics, parameters);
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
        return "Alert when ethernet packet transmission/reception errors appeared.";
    }

    @Override
    public String getSuggestedAction() {
        return "Check interface %(" + INTERFACE_NAME_KEY + ")s of host %(hostname)s.";
    }

    @Override
    public String getMessage() {
        // The string is split around hostname, but the pieces concatenate to a single %(hostname)s
        // placeholder.
        return "Interface %(" + INTERFACE_NAME_KEY + ")s of host %(hostname"
                + ")s has had packet transmission/reception errors.";
    }

}
