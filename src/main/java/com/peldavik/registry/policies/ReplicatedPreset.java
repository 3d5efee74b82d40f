package com.peldavik.registry.policies;

import com.peldavik.proto.POLICIESDATAMODEL.Policies;

/**
 * Preset "Replicated": Files are replicated on any data devices, each replica on another machine.
 * The details follow the devices (AutoPoliciesProvider.getAnyReplicationBuilder()).
 */
class ReplicatedPreset extends PresetDefinition {

    private final AutoPoliciesProvider autoPolicies;

    ReplicatedPreset(PresetRegistry registry, String id, Policies.Builder policies, boolean deprecated,
            AutoPoliciesProvider autoPolicies) {
        super(registry, id, policies, deprecated);
        this.autoPolicies = autoPolicies;
    }

    @Override
    String getName() {
        return "Replicated";
    }

    @Override
    String getDescription() {
        return "Files are replicated on any data devices, each replica on another machine.";
    }

    @Override
    Policies.Builder getPolicies() {
        // Fetched on each call, so the details follow the current data devices of any tag; they
        // replace any replication redundancy details in the stored policies.
        return super.getPolicies().setReplicationRedundancyDetails(autoPolicies.getAnyReplicationBuilder().build());
    }
}
