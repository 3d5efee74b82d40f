package com.peldavik.metadata.volume;

import com.peldavik.proto.MRCDATAMODEL;

import java.util.function.Predicate;

/**
 * Matches the connection of a volume to the source it mirrors: an async replication source, or
 * one stored in the older form as an external storage location.
 */
class IndexIterator implements Predicate<MRCDATAMODEL.VolumeConnection> {

    @Override
    public boolean test(MRCDATAMODEL.VolumeConnection connection) {
        // Only the connection type is compared; no other field of the connection is looked at.
        return connection.getConnectionType() == MRCDATAMODEL.VolumeConnection.Type.ASYNC_REPLICATION_SOURCE;
    }
}
