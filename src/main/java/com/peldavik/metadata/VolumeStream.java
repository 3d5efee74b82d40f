/*
 * Keeps a cache of registered volumes keyed by uuid, filled from a refreshing stream of registry
 * volume updates. Each streamed entry overwrites the cached one. Compared with the previous entry,
 * a newly set deleted flag or a changed name is reported to listeners, and a changed mirroring
 * source is logged. Volumes can also be seeded locally before the stream reports them, and lookups
 * read the cache directly.
 */
package com.peldavik.metadata;

import com.peldavik.proto.DIRVOLUMES;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.common.streaming.RefreshingService;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRVOLUMES.AsyncReplicationSource;
import com.peldavik.proto.DIRVOLUMES.RegisteredVolume;
import com.peldavik.proto.DIRVOLUMES.StreamVolumeInfoRequest;
import com.peldavik.proto.DIRVOLUMES.StreamVolumeInfoResponse;
import com.peldavik.proto.DIRVOLUMESServiceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

public class VolumeStream extends RefreshingService<DIRVOLUMES.StreamVolumeInfoRequest, DIRVOLUMES.StreamVolumeInfoResponse> {
    private final String streamId;
    private final DIRVOLUMESServiceClient client;
    /**
     * A concurrent map, so lookups and seeding can run alongside stream updates.
     */
    private final Map<ByteString,DIRVOLUMES.RegisteredVolume> volumesByUuid;
    /**
     * Listeners are called in the order they were added.
     */
    private final List<VolumeListener> listeners;


    public VolumeStream(String uuid, ScheduledExecutorService scheduledExecutorService,
                        DIRVOLUMESServiceClient client) {
        super("volumes", uuid, DIRVOLUMES.StreamVolumeInfoResponse.getDefaultInstance(), scheduledExecutorService);
        this.streamId = "volumes#" + uuid;
        this.client = client;
        this.volumesByUuid = Maps.newConcurrentMap();
        this.listeners = new ArrayList<>();
    }

    public void addListener(VolumeListener listener) {
        listeners.add(listener);
    }

    public void start() {
        startStreaming(DIRVOLUMES.StreamVolumeInfoRequest.newBuilder()
                .setStreamId(streamId).build());
    }

    @Override
    protected void sendStreamRequest(DIRVOLUMES.StreamVolumeInfoRequest streamRequest, RpcControl rpcControl) {
        client.streamVolumeInfo(streamRequest, rpcControl);
    }

    @Override
    protected void handleResponse(DIRVOLUMES.StreamVolumeInfoResponse response, boolean complete) {
        for (DIRVOLUMES.RegisteredVolume volume : response.getVolumeList()) {
            // put returns the previous entry. A volume not cached before is stored silently. A
            // volume seeded by addVolume or addMirroredVolume is compared against that seed, whose
            // name and deleted flag were never set.
            DIRVOLUMES.RegisteredVolume old = volumesByUuid.put(volume.getUuidBytes(), volume);
            if (old == null) {
                continue;
            }
            // Only a change of deleted from false to true counts. A volume that is undeleted, or
            // reported deleted again, triggers no deletion callback.
            if (!old.getDeleted() && volume.getDeleted()
                    || !old.getName().equals(volume.getName())) {
                if (!old.getDeleted() && volume.getDeleted()) {
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "Volume %s has been marked deleted in the Registry", volume.getUuid());
                    for (VolumeListener listener : listeners) {
                        listener.onVolumeDeleted(volume.getUuidBytes());
                    }
                }
                if (!old.getName().equals(volume.getName())) {
                    for (VolumeListener listener : listeners) {
                        listener.onVolumeRenamed(volume.getUuidBytes());
                    }
                }
            }
            // Sources are compared by message value. A change is only logged and is not passed to
            // listeners.
            if (!old.getAsyncReplicationSource().equals(volume.getAsyncReplicationSource())) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Mirroring: volume %s mirroring source has changed from %s to %s",
                        volume.getUuid(),
                        TextFormat.shortDebugString(old.getAsyncReplicationSource()),
                        TextFormat.shortDebugString(volume.getAsyncReplicationSource()));
            }
        }
    }
    /**
     * Returns null for a uuid that was neither streamed nor seeded.
     */
    public DIRVOLUMES.RegisteredVolume getVolume(ByteString volumeUuid) {
        return volumesByUuid.get(volumeUuid);
    }

    public void addVolume(ByteString volumeUuid, ByteString tenantDomain, Set replicaDeviceIds) {
        // putIfAbsent turns seeding into a no-op when the volume is already cached, so it never
        // replaces streamed data; a later streamed entry overwrites the seed.
        volumesByUuid.putIfAbsent(volumeUuid,
                DIRVOLUMES.RegisteredVolume.newBuilder()
                .setUuidBytes(volumeUuid)
                .setTenantDomainBytes(tenantDomain)
                .addAllReplicaDeviceIds(replicaDeviceIds)
                .build());
    }

    public void addMirroredVolume(ByteString volumeUuid, ByteString tenantDomain,
            DIRVOLUMES.AsyncReplicationSource source, Set replicaDeviceIds) {
        // Like addVolume, but the seed also records a mirroring source, so hasAsyncReplication is
        // true for it immediately.
        volumesByUuid.putIfAbsent(volumeUuid,
                DIRVOLUMES.RegisteredVolume.newBuilder()
                .setUuidBytes(volumeUuid)
                .setTenantDomainBytes(tenantDomain)
                .setAsyncReplicationSource(source)
                .addAllReplicaDeviceIds(replicaDeviceIds)
                .build());
    }

    /**
     * False both for unknown volumes and for cached ones without a mirroring source.
     */
    public boolean hasAsyncReplication(ByteString volumeUuid) {
        DIRVOLUMES.RegisteredVolume volume = volumesByUuid.get(volumeUuid);
        if (volume == null) {
            return false;
        }
        return volume.hasAsyncReplicationSource();
    }

    @Override
    protected String getServiceDescription() {
        return client.toString();
    }

    /**
     * Unlike the add methods, this overwrites any cached entry, and it does so without notifying
     * listeners.
     */
    void putVolume(ByteString volumeUuid, DIRVOLUMES.RegisteredVolume volume) {
        volumesByUuid.put(volumeUuid, volume);
    }
}
