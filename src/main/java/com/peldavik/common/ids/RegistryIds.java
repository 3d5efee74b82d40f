package com.peldavik.common.ids;

import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.TargetType;

import java.util.UUID;

/**
 * Utility functions dealing with the registry UUID.
 *
 */
public final class RegistryIds {
    private RegistryIds() {
    }

   /**
     * @param uuid a registry target address
     * @return the uuid if it is suitable for use within a lock key name, or
     * null otherwise.
     */
    public static String parseUuid(String uuid) {
        // Only registry-typed addresses are considered; every other address yields null.
        if (RpcTargets.hasTargetType(uuid, TargetType.REGISTRY)) {
            String stripped = RpcTargets.stripTargetPrefix(uuid);
            // check if the uuid is suitable for use within a lock key name,
            if( stripped.contains(":") || stripped.contains(".") ) {
                // reject uuids of the format
                // registry:1:server.cluster:host::FFFFFFFFFF
                return null;
            } else {
                try {
                    // throws an exception for ids that are no UUID,
                    // e.g. registry:1
                    UUID.fromString(stripped);
                    // Returns the stripped text as given, not the normalized form produced by
                    // UUID.fromString.
                    return stripped;
                } catch (IllegalArgumentException ignored) {
                    // no need to log - we expect this exception
                }
            }
        }
        return null;
    }
}
