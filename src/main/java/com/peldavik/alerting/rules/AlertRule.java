/*
 * Ties one alert rule's identifier, severity and alert configuration to a sensor instance and
 * keeps the two in step. The constructor and setSensorParameters register the rule as the sensor's
 * monitor. Configuration changes and queued entities go to the AlertManager under the rule's
 * identifier. toDescriptor turns the current state into a RuleDescriptor proto.
 */
package com.peldavik.alerting.rules;

import com.peldavik.proto.AUTOMATION;
import com.google.common.collect.ImmutableList;
import com.peldavik.alerting.AlertManager;
import com.peldavik.alerts2.SensorInstance;
import com.peldavik.proto.AUTOMATION.AlertConfiguration;
import com.peldavik.proto.AUTOMATION.RuleDescriptor;
import com.peldavik.proto.AUTOMATION.RuleDescriptor.Severity;

import java.util.List;

public class AlertRule implements RuleChangeListener {
    private final AlertManager configStore;

    private final String identifier;
    /**
     * Not final because setSensorParameters swaps in a new instance, so a reference taken earlier
     * from getSensor may point to a disposed sensor.
     */
    protected SensorInstance sensor;
    private AUTOMATION.AlertConfiguration alertConfig;
    private final AlertSeverity severity;


    public AlertRule(AlertManager configStore, String identifier, SensorInstance sensorInstance,
            AlertSeverity severity, AUTOMATION.AlertConfiguration alertConfig) {
        this.identifier = identifier;
        this.configStore = configStore;
        this.sensor = sensorInstance;
        this.alertConfig = alertConfig;
        this.severity = severity;

        // Registration is skipped when no sensor is given.
        if (sensorInstance != null) {
            sensorInstance.setMonitor(this);
        }
    }

    public void setSensorParameters(List parameters) {
        // Equal parameters mean no rebuild, so the running sensor keeps its state.
        if (parameters.equals(sensor.getParams())) {
            return;
        }

        // The old instance is disposed before it is replaced; the new one, built from the same
        // type, is then reset, registered with this rule and activated, in that order.
        sensor.dispose();
        sensor = sensor.getType().createInstance(parameters);
        sensor.reset();
        sensor.setMonitor(this);
        sensor.setActive(true);
    }

    public SensorInstance getSensor() {
        return sensor;
    }

    public String getIdentifier() {
        return identifier;
    }

    public AlertSeverity getSeverity() {
        return severity;
    }

    public void setAlertConfig(AUTOMATION.AlertConfiguration alertConfig) {
        this.alertConfig = alertConfig;
        // The local copy is set first so toDescriptor reflects the change, and the store receives
        // the same configuration keyed by this rule's identifier.
        configStore.updateConfiguration(identifier, alertConfig);
    }

    public AUTOMATION.RuleDescriptor toDescriptor() {
        return AUTOMATION.RuleDescriptor.newBuilder()
                .setRuleIdentifier(identifier)
                .setAlertConfig(alertConfig)
                .setSensor(sensor.toProto())
                .setSeverity(toProtoSeverity(severity))
                .build();
    }

    public void dispose() {
        sensor.dispose();
    }

    private AUTOMATION.RuleDescriptor.Severity toProtoSeverity(AlertSeverity severity) {
        switch (severity) {
            case ERROR:
                return AUTOMATION.RuleDescriptor.Severity.ERROR;
            case INFO:
                return AUTOMATION.RuleDescriptor.Severity.INFO;
            case WARNING:
                return AUTOMATION.RuleDescriptor.Severity.WARNING;
        }
        // Not reached for the three enum values; it is there because the compiler needs a return
        // after a switch statement.
        return AUTOMATION.RuleDescriptor.Severity.ERROR;
    }

    @Override
    public void onRulesChanged(String key, ImmutableList entities) {
        // Tags the listener event with this rule's identifier before handing it to the store.
        configStore.queueEntities(identifier, key, entities);
    }
}
