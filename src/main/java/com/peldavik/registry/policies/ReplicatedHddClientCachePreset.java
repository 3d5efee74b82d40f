package com.peldavik.registry.policies;

import com.peldavik.proto.POLICIESDATAMODEL.Policies;

/**
 * Preset "Replicated on HDD, no client cache": Files are replicated on data devices tagged hdd;
 * clients never cache their data but prefetch. The details follow the devices
 * (AutoPoliciesProvider.getHddReplicationBuilder()).
 */
class ReplicatedHddClientCachePreset extends PresetDefinition {

    private final AutoPoliciesProvider autoPolicies;

    ReplicatedHddClientCachePreset(PresetRegistry registry, String id, Policies.Builder policies, boolean deprecated,
            AutoPoliciesProvider autoPolicies) {
        super(registry, id, policies, deprecated);
        this.autoPolicies = autoPolicies;
    }

    @Override
    String getName() {
        return "Replicated on HDD, no client cache";
    }

    @Override
    String getDescription() {
        return "Files are replicated on data devices tagged hdd; clients never cache their data but prefetch.";
    }

    @Override
    Policies.Builder getPolicies() {
        // Fetched on each call, so the details follow the current hdd devices. Only they are set
        // here; the client cache settings come from the policies given to the constructor.
        return super.getPolicies().setReplicationRedundancyDetails(autoPolicies.getHddReplicationBuilder().build());
    }
}
