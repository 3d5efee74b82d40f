package com.peldavik.registry.policies;

import com.peldavik.proto.POLICIESDATAMODEL.Policies;

/**
 * Preset "Global lock": Files are locked globally; writes are written back on close; metadata is
 * not cached.
 */
class GlobalLockPreset extends PresetDefinition {

    GlobalLockPreset(PresetRegistry registry, String id, Policies.Builder policies, boolean deprecated) {
        super(registry, id, policies, deprecated);
    }

    @Override
    String getName() {
        return "Global lock";
    }

    @Override
    String getDescription() {
        // Text only; locking, write-back and caching come from the given policies, so change both
        // together.
        return "Files are locked globally; writes are written back on close; metadata is not cached.";
    }
}
