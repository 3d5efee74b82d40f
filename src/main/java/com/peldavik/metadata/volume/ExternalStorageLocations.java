package com.peldavik.metadata.volume;

import com.google.protobuf.ByteString;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.registry.service.RegistryCache;

/**
 * The external storage locations of the cluster configuration, looked up by uuid in the
 * registry's cached configuration.
 */
public class ExternalStorageLocations {

    private final RegistryCache registryCache;

    public ExternalStorageLocations(RegistryCache registryCache) {
        this.registryCache = registryCache;
    }

    /** The location of the uuid, null if the configuration knows none (yet). */
    public GLOBALCONFIGURATION.ExternalStorageLocation getExternalStorageLocationByUuid(ByteString uuid) {
        // The uuid must not be null; it is used as the UTF-8 string key of the registry cache.
        return registryCache.getExternalStorageLocation(uuid.toStringUtf8());
    }
}
