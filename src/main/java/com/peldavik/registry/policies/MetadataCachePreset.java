package com.peldavik.registry.policies;

import com.peldavik.proto.POLICIESDATAMODEL.Policies;

/** Preset "Metadata cache": File metadata is cached for 3 s on clients. */
class MetadataCachePreset extends PresetDefinition {

    MetadataCachePreset(PresetRegistry registry, String id, Policies.Builder policies, boolean deprecated) {
        super(registry, id, policies, deprecated);
    }

    @Override
    String getName() {
        return "Metadata cache";
    }

    @Override
    String getDescription() {
        // The 3 s is only text; the cache time itself is in the policies passed in.
        return "File metadata is cached for 3 s on clients.";
    }
}
