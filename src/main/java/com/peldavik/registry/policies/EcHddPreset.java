package com.peldavik.registry.policies;

import com.peldavik.proto.POLICIESDATAMODEL.Policies;

/**
 * Preset "Erasure coded on HDD": Files are erasure coded across data devices tagged hdd on
 * different machines. The details follow the devices (AutoPoliciesProvider.getEcHddBuilder()).
 */
class EcHddPreset extends PresetDefinition {

    private final AutoPoliciesProvider autoPolicies;

    EcHddPreset(PresetRegistry registry, String id, Policies.Builder policies, boolean deprecated,
            AutoPoliciesProvider autoPolicies) {
        super(registry, id, policies, deprecated);
        this.autoPolicies = autoPolicies;
    }

    @Override
    String getName() {
        return "Erasure coded on HDD";
    }

    @Override
    String getDescription() {
        return "Files are erasure coded across data devices tagged hdd on different machines.";
    }

    @Override
    Policies.Builder getPolicies() {
        // Set on every call over the base policies, so any redundancy details they carry are
        // replaced by the provider's current ones.
        return super.getPolicies().setEcRedundancyDetails(autoPolicies.getEcHddBuilder().build());
    }
}
