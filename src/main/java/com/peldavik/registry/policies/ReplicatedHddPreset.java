package com.peldavik.registry.policies;

import com.peldavik.proto.POLICIESDATAMODEL.Policies;

/**
 * Preset "Replicated on HDD": Files are replicated on data devices tagged hdd, each replica on
 * another machine. The details follow the devices
 * (AutoPoliciesProvider.getHddReplicationBuilder()).
 */
class ReplicatedHddPreset extends PresetDefinition {

    private final AutoPoliciesProvider autoPolicies;

    ReplicatedHddPreset(PresetRegistry registry, String id, Policies.Builder policies, boolean deprecated,
            AutoPoliciesProvider autoPolicies) {
        super(registry, id, policies, deprecated);
        this.autoPolicies = autoPolicies;
    }

    @Override
    String getName() {
        return "Replicated on HDD";
    }

    @Override
    String getDescription() {
        return "Files are replicated on data devices tagged hdd, each replica on another machine.";
    }

    @Override
    Policies.Builder getPolicies() {
        // Fetched on each call, so the details follow the current hdd devices; they replace any
        // replication redundancy details the stored policies hold.
        return super.getPolicies().setReplicationRedundancyDetails(autoPolicies.getHddReplicationBuilder().build());
    }
}
