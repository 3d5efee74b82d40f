package com.peldavik.registry.policies;

import com.peldavik.proto.POLICIESDATAMODEL.Policies;
import com.peldavik.proto.POLICIESDATAMODEL.PolicyPreset;

/**
 * One predefined policy preset: its id, name, description and policies. getBuilder() builds the
 * preset afresh on each call, so presets whose policies follow the devices (the automatic
 * redundancy details of AutoPoliciesProvider) show the current values.
 */
abstract class PresetDefinition {

    final PresetRegistry registry;
    private final String id;
    private final Policies.Builder policies;
    private final boolean deprecated;

    PresetDefinition(PresetRegistry registry, String id, Policies.Builder policies, boolean deprecated) {
        this.registry = registry;
        this.id = id;
        this.policies = policies;
        this.deprecated = deprecated;
    }

    String getId() {
        return id;
    }

    abstract String getName();

    abstract String getDescription();

    /** The preset's policies; presets with automatic details add them here. */
    Policies.Builder getPolicies() {
        // A copy, because the overriding getPolicies() methods set fields on the result; returning
        // the stored builder would change the preset for every later call.
        return policies.clone();
    }

    /**
     * Calls the overridable getters on each build, so a subclass's current name, description and
     * policies go into every preset built.
     */
    PolicyPreset.Builder getBuilder() {
        return PolicyPreset.newBuilder()
                .setId(id)
                .setName(getName())
                .setDescription(getDescription())
                .setPolicies(getPolicies())
                .setDeprecated(deprecated);
    }
}
