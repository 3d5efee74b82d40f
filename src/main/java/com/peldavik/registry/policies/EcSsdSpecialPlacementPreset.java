package com.peldavik.registry.policies;

import com.peldavik.proto.POLICIESDATAMODEL.Policies;

/**
 * Preset "Erasure coded on SSD, client-local": Files are erasure coded across data devices tagged
 * ssd, preferring devices local to the client and stripes on the same machine. The details follow
 * the devices (AutoPoliciesProvider.getEcSsdBuilder()).
 */
class EcSsdSpecialPlacementPreset extends PresetDefinition {

    private final AutoPoliciesProvider autoPolicies;

    EcSsdSpecialPlacementPreset(PresetRegistry registry, String id, Policies.Builder policies, boolean deprecated,
            AutoPoliciesProvider autoPolicies) {
        super(registry, id, policies, deprecated);
        this.autoPolicies = autoPolicies;
    }

    @Override
    String getName() {
        return "Erasure coded on SSD, client-local";
    }

    @Override
    String getDescription() {
        return "Files are erasure coded across data devices tagged ssd, preferring devices local to the client and stripes on the same machine.";
    }

    @Override
    Policies.Builder getPolicies() {
        // The same details as the plain SSD preset; the client-local preference has to come from
        // the policies passed in, as only redundancy details are set here.
        return super.getPolicies().setEcRedundancyDetails(autoPolicies.getEcSsdBuilder().build());
    }
}
