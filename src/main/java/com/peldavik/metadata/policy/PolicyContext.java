/*
 * Bundles the per-volume results of policy resolution: volume scope, resolved labels, file policy,
 * policy set and volume configuration value. It is built by PolicyProcessor.createContext and
 * cached there per volume. Whether the labels apply to files and to clients is worked out once in
 * the constructor, so isFileScoped and isClientScoped never consult the rules again.
 */
package com.peldavik.metadata.policy;

import com.peldavik.common.policies.ConfigValue;
import com.peldavik.common.policies.EntityKind;
import com.peldavik.common.policies.PolicyRules;
import com.peldavik.common.policies.PolicyScope;
import com.peldavik.proto.POLICIESDATAMODEL.Policies;
import com.peldavik.proto.VOLUMECONFIGURATION.VolumeConfiguration;

public class PolicyContext {

    private final PolicyScope volume;
    private final PolicyRules labels;
    private final ConfigValue filePolicy;
    private final Policies policies;
    private final ConfigValue volumeConfigValue;

        private final boolean appliesToFiles;
        private final boolean appliesToClients;

    public PolicyContext(PolicyScope volume, PolicyRules labels,
            ConfigValue filePolicy, Policies policies,
            ConfigValue volumeConfigValue) {

        this.volume = volume;
        this.labels = labels;
        this.filePolicy = filePolicy;
        this.policies = policies;
        this.volumeConfigValue = volumeConfigValue;

        appliesToFiles = labels.appliesTo(EntityKind.FILE);
        appliesToClients = labels.appliesTo(EntityKind.CLIENT);
    }

    public PolicyScope getVolume() {
        return volume;
    }

    public Policies getPolicies() {
        return policies;
    }

    /**
     * Casts the resolved value on every call; a value of any other type throws ClassCastException.
     */
    public VolumeConfiguration getVolumeConfiguration() {
        return (VolumeConfiguration) volumeConfigValue.getValue();
    }

    public ConfigValue getFilePolicy() {
        return filePolicy;
    }

    public PolicyRules getLabels() {
        return labels;
    }

    public boolean isFileScoped() {
        return appliesToFiles;
    }

    public boolean isClientScoped() {
        return appliesToClients;
    }

    /**
     * Prints only the policies, not the scope or labels.
     */
    @Override
    public String toString() {
        return policies.toString();
    }
}
