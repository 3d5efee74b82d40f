package com.peldavik.registry.policies;

import com.peldavik.proto.POLICIESDATAMODEL.Policies;

/**
 * Preset "Administrators group": Members of the group Administrators are privileged; files are
 * locked per client.
 */
class AdminGroupPreset extends PresetDefinition {

    AdminGroupPreset(PresetRegistry registry, String id, Policies.Builder policies, boolean deprecated) {
        super(registry, id, policies, deprecated);
    }

    @Override
    String getName() {
        // Fixed text; what the preset does comes only from the policies passed in, so change both
        // together.
        return "Administrators group";
    }

    @Override
    String getDescription() {
        return "Members of the group Administrators are privileged; files are locked per client.";
    }
}
