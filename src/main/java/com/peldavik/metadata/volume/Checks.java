package com.peldavik.metadata.volume;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCDATAMODEL;

import java.util.function.Predicate;

/**
 * Matches the connection of a volume to a mirror of it: the async replication destination that
 * names the given volume.
 */
class Checks implements Predicate<MRCDATAMODEL.VolumeConnection> {
    final VolumeBackend owner;
    final ByteString volumeUuid;

    Checks(VolumeBackend owner, ByteString volumeUuid) {
        this.owner = owner;
        this.volumeUuid = volumeUuid;
    }

    @Override
    public boolean test(MRCDATAMODEL.VolumeConnection connection) {
        return connection.getConnectionType() == MRCDATAMODEL.VolumeConnection.Type.ASYNC_REPLICATION_DESTINATION
                && connection.getAsyncReplicationDestination().getDestinationVolumeUuidBytes().equals(volumeUuid);
    }
}
