/*
 * Selects, among a volume's connections, the one of type EXTERNAL_STORAGE_LOCATION whose storage
 * location uuid equals the uuid given at construction.
 */
package com.peldavik.metadata.volume;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCDATAMODEL;

import java.util.function.Predicate;

/**
 * Matches the connection of a volume to the external storage location of the given uuid.
 */
class SegmentLayout implements Predicate<MRCDATAMODEL.VolumeConnection> {
    final VolumeBackend owner;
    final ByteString externalLocationUuid;

    SegmentLayout(VolumeBackend owner, ByteString externalLocationUuid) {
        this.owner = owner;
        this.externalLocationUuid = externalLocationUuid;
    }

    @Override
    public boolean test(MRCDATAMODEL.VolumeConnection connection) {
        // The type check runs first, so the location field is read only on connections of that
        // type; uuids are compared as raw bytes, so only an identical encoding matches.
        return connection.getConnectionType() == MRCDATAMODEL.VolumeConnection.Type.EXTERNAL_STORAGE_LOCATION
                && connection.getExternalStorageLocation().getExternalStorageLocationUuidBytes()
                        .equals(externalLocationUuid);
    }
}
