/*
 * Serves as a mirror target for one remote volume, reached through a channel factory chosen from
 * an async replication source by create. getTargetDeviceId asks the registry for the volume's
 * replica device ids and caches one of them, while getChannel builds a no-retry channel to a given
 * metadata device id. reset clears the cached id so the next lookup moves round-robin to another
 * replica, and close makes getChannel and getTargetDeviceId fail with IO_ERROR. Methods touching
 * the mutable fields are synchronized on the instance, which serializes lookups, resets and
 * closing.
 */
package com.peldavik.metadata.mirror;

import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RetryOptions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.db.replication.async.MirrorTarget;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.volume.ExternalStorageLocations;
import com.peldavik.proto.DIRVOLUMES.AsyncReplicationSource;
import com.peldavik.proto.DIRVOLUMES.GetVolumesRequest;
import com.peldavik.proto.DIRVOLUMES.RegisteredVolume;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import com.peldavik.rpc.RpcChannel;
import com.peldavik.util.ByteStrings;

import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;
import com.peldavik.foundation.pbrpc.client.RpcControl;

/**
 * This class represents the source of a replication connection. If the
 * connection fails, then this object will be used again to retry the
 * connection.
 * 
 */
public class VolumeSource implements MirrorTarget {

    private final String volumeUuid;
    private final ChannelFactory channelFactory;
    /**
     * Null until the first getClient call; after that one client is reused for the life of this
     * object.
     */
    private MRCMANAGEMENTServiceClient metadataClient;

    /**
     * Zero means no replica has been chosen yet; getTargetDeviceId fills it and reset clears it. A
     * replica whose id is 0 would stay unresolved and be looked up again on every call.
     */
    private long targetDeviceId;
    /**
     * Advanced on every registry lookup and never reset, so successive lookups walk through the
     * replica list.
     */
    private int replicaIndex;

    /**
     * Once set by close it is never cleared; getClient does not check it.
     */
    private boolean closed;

    /**
     * Stores both values unchecked; the non-empty uuid check happens only in create.
     */
    public VolumeSource(String volumeUuid,
            ChannelFactory channelFactory) {
        this.volumeUuid = volumeUuid;
        this.channelFactory = channelFactory;
    }

    /**
     * Picks the channel factory in this order: the external storage location's registries if a
     * location uuid is set, then the explicit remote registry targets, otherwise the default
     * factory.
     */
    @SneakyThrows
    public static VolumeSource create(
            DIRVOLUMES.AsyncReplicationSource asyncSource,
            ChannelFactoryManager channelFactories,
            ExternalStorageLocations storageLocations) {

        final String volumeUuid = asyncSource.getRemoteVolumeUuid();
        // Fails with an argument error when the source has no remote volume uuid.
        ErrorResponses.checkArgument(!Strings.isNullOrEmpty(volumeUuid),
                "No remote volume uuid for mirroring");

        final ChannelFactory channelFactory;
        // An external storage location uuid takes priority even when remote registry targets are
        // also set.
        if (!ByteStrings.isNullOrEmpty(asyncSource
                .getExternalStorageLocationUuidBytes())) {
            final ByteString storageLocationUuidBytes = asyncSource
                    .getExternalStorageLocationUuidBytes();

            final GLOBALCONFIGURATION.ExternalStorageLocation externalStorageLocation = storageLocations
                    .getExternalStorageLocationByUuid(storageLocationUuidBytes);
            // The location must exist and list at least one registry; otherwise INVALID_ARGUMENTS
            // is thrown.
            if (externalStorageLocation == null
                    || externalStorageLocation.getPeldavik()
                            .getRegistryCount() == 0) {
                throw new ErrorResponseException(
                        RPC.ErrorType.INVALID_ARGUMENTS,
                        "External storage location %s does not exist or is deleted (volume %s) or invalid: %s",
                        storageLocationUuidBytes.toStringUtf8(), volumeUuid,
                        externalStorageLocation);
            }
            // A deleted location is still used; it is only logged with a warning.
            if (externalStorageLocation.getDeleted()) {
                Logging.logMessage(
                        4,
                        VolumeSource.class,
                        "Mirror is using deleted external storage location %s",
                        storageLocationUuidBytes.toStringUtf8());
            }
            channelFactory = channelFactories
                    .getChannelFactory(externalStorageLocation.getPeldavik()
                            .getRegistryList());
        } else if (!asyncSource.getRemoteRegistryTargetList().isEmpty()) {
            channelFactory = channelFactories.getChannelFactory(asyncSource
                    .getRemoteRegistryTargetList());
        } else {
            channelFactory = channelFactories.getDefaultChannelFactory();
        }
        // Nothing is connected here; channels and clients are made later on demand.
        return new VolumeSource(volumeUuid, channelFactory);
    }

    /**
     * Creates the client lazily and only once, addressing the volume, with interactive retries.
     */
    public synchronized MRCMANAGEMENTServiceClient getClient() {
        // The null check and assignment are safe together only because the method is synchronized.
        if (metadataClient == null) {
            metadataClient = new MRCMANAGEMENTServiceClient(channelFactory
                    .createChannel(
                            Collections.singletonList("volume:" + volumeUuid),
                            RetryOptions.RetryBehavior.INTERACTIVE));
        }
        return metadataClient;
    }

    @Override
    @SneakyThrows
    public synchronized RpcChannel getChannel(long targetDeviceId) {
        // Closing is checked on each call, so a channel cannot be created after close.
        if (closed) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                    "Channel for source volume " + volumeUuid
                            + " has already been closed.");
        }

        // Retries are disabled here because choosing another replica is left to getTargetDeviceId
        // after reset.
        return channelFactory.createChannel(
                Lists.newArrayList("metadata_device:" + targetDeviceId),
                RetryOptions.RetryBehavior.NEVER);
    }

    @Override
    @SneakyThrows
    public synchronized long getTargetDeviceId() {
        if (closed) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                    "Channel for source volume " + volumeUuid
                            + " has already been closed.");
        }

        // When an id is cached it is returned with no RPC; only after reset or on first use is the
        // registry queried.
        if (targetDeviceId == 0) {
            // A new registry client is built on each lookup, with INFINITELY retry behavior,
            // unlike the NEVER behavior of getChannel.
            final DIRVOLUMESServiceClient metadataDirectoryClient = new RegistryClientFactory(
                    channelFactory).createVolumesClient(RetryBehavior.INFINITELY);
            try {
                // The response is read back from the control object after getVolumes returns.
                final RpcControl control = RpcControl.create(DIRVOLUMES.GetVolumesResponse.getDefaultInstance());
                metadataDirectoryClient.getVolumes(
                        DIRVOLUMES.GetVolumesRequest.newBuilder()
                                .addUuid(volumeUuid).build(), control);
                final List<DIRVOLUMES.RegisteredVolume> volumeList =
                        ((DIRVOLUMES.GetVolumesResponse) control.getResponse()).getVolumeList();
                // An empty list means the registry does not know the uuid.
                if (volumeList.size() == 0) {
                    throw new ErrorResponseException(
                            RPC.ErrorType.ENTITY_NOT_FOUND,
                            "Volume %s does not exist at registry %s.",
                            volumeUuid,
                            ChannelFactory.REGISTRY_RPC_TARGET);
                }

                // Checked only when assertions are enabled; otherwise the first entry is used.
                assert volumeList.size() == 1 : "Got more than one volume for uuid "
                        + volumeUuid
                        + " at registry "
                        + ChannelFactory.REGISTRY_RPC_TARGET
                        + ": " + volumeList;

                // A deleted volume is treated as not found.
                if (volumeList.get(0).getDeleted()) {
                    throw new ErrorResponseException(
                            RPC.ErrorType.ENTITY_NOT_FOUND,
                            "Volume %s has already been deleted at registry %s.",
                            volumeUuid,
                            ChannelFactory.REGISTRY_RPC_TARGET);

                }

                // For replicas [a, b, c], the first lookup uses index 0 and picks a; after reset
                // the next picks b, then c, then a again. Math.abs keeps the index valid once
                // replicaIndex overflows: Integer.MIN_VALUE % 3 is -2, so replica 2 is chosen.
                final List<Long> replicaList = volumeList.get(0)
                        .getReplicaDeviceIdsList();
                // An empty replica list is reported as INVALID_ARGUMENTS rather than
                // ENTITY_NOT_FOUND.
                if (replicaList.size() == 0) {
                    throw new ErrorResponseException(
                            RPC.ErrorType.INVALID_ARGUMENTS,
                            "Volume %s at %s has no replicas.", volumeUuid,
                            ChannelFactory.REGISTRY_RPC_TARGET);
                }

                /*
                 * Take the next replica index on every retry.
                 */
                targetDeviceId = replicaList.get(Math.abs(replicaIndex++
                        % replicaList.size()));
            } catch (final PBRPCException e) {
                // RPC failures are rethrown as ErrorResponseException carrying the same error
                // response.
                throw new ErrorResponseException(e.getErrorResponse());
            }
        }
        // The cached id stays until reset, even if that replica later fails.
        return targetDeviceId;
    }

    @Override
    public synchronized void reset() {
        // replicaIndex is left as it is, so the next getTargetDeviceId picks the following replica
        // instead of repeating the same one.
        this.targetDeviceId = 0;
    }

    @Override
    public String getVolumeUuid() {
        // Not synchronized, since the field is final.
        return volumeUuid;
    }

    @Override
    public synchronized void close() {
        // Only sets the flag; the client from getClient and channels already handed out are not
        // touched.
        closed = true;
    }

    @Override
    public synchronized boolean isClosed() {
        return closed;
    }

    @Override
    public ChannelFactory getChannelFactory() {
        // Not synchronized, since the field is final and set in the constructor.
        return channelFactory;
    }

}
