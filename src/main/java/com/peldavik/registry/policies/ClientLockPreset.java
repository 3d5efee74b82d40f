package com.peldavik.registry.policies;

import com.peldavik.proto.POLICIESDATAMODEL.Policies;

/**
 * Preset "Client lock": Files are locked per client; writes are written back up to 3 s after
 * close; metadata is cached for 10 s.
 */
class ClientLockPreset extends PresetDefinition {

    ClientLockPreset(PresetRegistry registry, String id, Policies.Builder policies, boolean deprecated) {
        super(registry, id, policies, deprecated);
    }

    @Override
    String getName() {
        return "Client lock";
    }

    @Override
    String getDescription() {
        // The 3 s and 10 s are only text; the actual times are in the policies passed to the
        // constructor.
        return "Files are locked per client; writes are written back up to 3 s after close; metadata is cached for 10 s.";
    }
}
