/*
 * Defines a policy preset whose name and description are fixed strings; the registry, id, policy
 * builder and deprecation flag all pass straight to PresetDefinition.
 */
package com.peldavik.registry.policies;

import com.peldavik.proto.POLICIESDATAMODEL.Policies;

/** Preset "Client cache disabled": Clients never cache file data. */
class ClientCacheDisabledPreset extends PresetDefinition {

    ClientCacheDisabledPreset(PresetRegistry registry, String id, Policies.Builder policies, boolean deprecated) {
        super(registry, id, policies, deprecated);
    }

    @Override
    String getName() {
        return "Client cache disabled";
    }

    @Override
    String getDescription() {
        return "Clients never cache file data.";
    }
}
