/*
 * Alert type for key store replicas that are locked. Each instance is an UnlockedKeystoreRule
 * built with this type, the registry and the arguments, and dispose passes cleanup to that
 * instance.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class KeystoreReplicasLockedAlert implements SensorType {

    public static final String IDENTIFIER = "keystore.some_registry_replicas_locked";
    private final MetricRegistry registry;

    public KeystoreReplicasLockedAlert(MetricRegistry registry) {
        this.registry = registry;
    }

    @Override
    public SensorInstance createInstance(List<String> arguments) {
        // Checking the arguments is left to the rule's constructor.
        return new UnlockedKeystoreRule(this, registry, arguments);
    }

    @Override
    public void dispose(SensorInstance sensor) {
        sensor.dispose();
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Alert if encryption is enabled, but not all key store replicas are unlocked.";
    }

    @Override
    public String getSuggestedAction() {
        return "Unlock key store. Should the alert continue to fire consult registry logs.";
    }

    @Override
    public String getMessage() {
        return "One or more key store replicas are locked. Encrypted files may become inaccessible until unlocked again.";
    }

}
