package com.peldavik.registry.policies;

import com.peldavik.proto.POLICIESDATAMODEL.Policies;

/**
 * Preset "Replicated on SSD, no client cache": Files are replicated on data devices tagged ssd;
 * clients never cache their data. The details follow the devices
 * (AutoPoliciesProvider.getSsdReplicationBuilder()).
 */
class ReplicatedSsdClientCachePreset extends PresetDefinition {

    private final AutoPoliciesProvider autoPolicies;

    ReplicatedSsdClientCachePreset(PresetRegistry registry, String id, Policies.Builder policies, boolean deprecated,
            AutoPoliciesProvider autoPolicies) {
        super(registry, id, policies, deprecated);
        this.autoPolicies = autoPolicies;
    }

    @Override
    String getName() {
        return "Replicated on SSD, no client cache";
    }

    @Override
    String getDescription() {
        return "Files are replicated on data devices tagged ssd; clients never cache their data.";
    }

    @Override
    Policies.Builder getPolicies() {
        // Fetched on each call, so the details follow the current ssd devices. Only they are set
        // here; the client cache settings come from the policies given to the constructor.
        return super.getPolicies().setReplicationRedundancyDetails(autoPolicies.getSsdReplicationBuilder().build());
    }
}
