package com.peldavik.registry.policies;

import com.peldavik.proto.POLICIESDATAMODEL.Policies;

/**
 * Preset "Metadata placement": Volume metadata is replicated on metadata devices of different
 * machines. The details follow the devices (AutoPoliciesProvider.getMetadataBuilder()).
 */
class MetadataPlacementPreset extends PresetDefinition {

    private final AutoPoliciesProvider autoPolicies;

    MetadataPlacementPreset(PresetRegistry registry, String id, Policies.Builder policies, boolean deprecated,
            AutoPoliciesProvider autoPolicies) {
        super(registry, id, policies, deprecated);
        this.autoPolicies = autoPolicies;
    }

    @Override
    String getName() {
        return "Metadata placement";
    }

    @Override
    String getDescription() {
        return "Volume metadata is replicated on metadata devices of different machines.";
    }

    @Override
    Policies.Builder getPolicies() {
        // Set on every call over the base policies, replacing any metadata replication they carry;
        // the provider builds it from the devices it knows at that moment.
        return super.getPolicies().setMetadataReplication(autoPolicies.getMetadataBuilder().build());
    }
}
