package com.peldavik.registry.policies;

import com.peldavik.proto.POLICIESDATAMODEL.Policies;

/**
 * Preset "Replicated on SSD": Files are replicated on data devices tagged ssd, each replica on
 * another machine. The details follow the devices
 * (AutoPoliciesProvider.getSsdReplicationBuilder()).
 */
class ReplicatedSsdPreset extends PresetDefinition {

    private final AutoPoliciesProvider autoPolicies;

    ReplicatedSsdPreset(PresetRegistry registry, String id, Policies.Builder policies, boolean deprecated,
            AutoPoliciesProvider autoPolicies) {
        super(registry, id, policies, deprecated);
        this.autoPolicies = autoPolicies;
    }

    @Override
    String getName() {
        return "Replicated on SSD";
    }

    @Override
    String getDescription() {
        return "Files are replicated on data devices tagged ssd, each replica on another machine.";
    }

    @Override
    Policies.Builder getPolicies() {
        // Fetched on each call, so the details follow the current ssd devices; they replace any
        // replication redundancy details the stored policies hold.
        return super.getPolicies().setReplicationRedundancyDetails(autoPolicies.getSsdReplicationBuilder().build());
    }
}
