package com.peldavik.registry.policies;

import com.peldavik.proto.POLICIESDATAMODEL.Policies;

/**
 * Preset "Erasure coded on SSD": Files are erasure coded across data devices tagged ssd on
 * different machines. The details follow the devices (AutoPoliciesProvider.getEcSsdBuilder()).
 */
class EcSsdPreset extends PresetDefinition {

    private final AutoPoliciesProvider autoPolicies;

    EcSsdPreset(PresetRegistry registry, String id, Policies.Builder policies, boolean deprecated,
            AutoPoliciesProvider autoPolicies) {
        super(registry, id, policies, deprecated);
        this.autoPolicies = autoPolicies;
    }

    @Override
    String getName() {
        return "Erasure coded on SSD";
    }

    @Override
    String getDescription() {
        return "Files are erasure coded across data devices tagged ssd on different machines.";
    }

    @Override
    Policies.Builder getPolicies() {
        // Set on every call over the base policies, so any redundancy details they carry are
        // replaced by the provider's current ones.
        return super.getPolicies().setEcRedundancyDetails(autoPolicies.getEcSsdBuilder().build());
    }
}
