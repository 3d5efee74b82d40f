/*
 * Defines the client old-version alert type. It creates OldVersionAlert instances from the
 * registry given at construction and supplies the identifier, description, suggested action and
 * message.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class OldVersionAlertDefinition implements SensorType {
    public final static String IDENTIFIER = "client.old_version";
    private final MetricRegistry metrics;

    public OldVersionAlertDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List params) {
        // The list must hold exactly one element, the version to compare against; otherwise
        // OldVersionAlert throws IllegalArgumentException.
        return new OldVersionAlert(this, metrics, params);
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
        return "Alert when a client release version is older than registry's version.";
    }

    @Override
    public String getSuggestedAction() {
        return "Update client.";
    }

    @Override
    public String getMessage() {
        // The version in this text is fixed in the string and is not taken from the instance
        // parameter.
        return "Release version of client %(client-uuid)s on "
                + "%(hostname)s is older than registry version ("
                + "4.6 (b5586d07fc)" + ").";
    }
}
