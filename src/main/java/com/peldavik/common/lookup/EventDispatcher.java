package com.peldavik.common.lookup;

import com.google.common.base.Strings;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.LABEL;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.proto.MRCREPLICATION;
import com.peldavik.proto.MRCREPLICATIONServiceClient;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RetryOptions;

import java.util.Collection;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Volume management on behalf of a caller: the registry's volume records (DIRVOLUMES) and the
 * metadata service that holds the volume (MRCMANAGEMENT, reached through the volume's target).
 * Each call blocks until the answer arrives; an error response is thrown as PBRPCException.
 */
public class EventDispatcher {

    /** Access mode of a volume's root directory when the caller names none. */
    private static final int DEFAULT_ROOT_MODE = 0770;

    /** The root directory of every volume. */
    private static final long ROOT_DIRECTORY_ID = 1L;

    /**
     * All three are fixed at construction. Every metadata-service client below is made fresh for
     * each call with this retryBehavior.
     */
    private final DIRVOLUMESServiceClient volumesClient;
    private final ConnectionFactory connectionFactory;
    private final RetryOptions.RetryBehavior retryBehavior;

    public EventDispatcher(DIRVOLUMESServiceClient volumesClient,
            ConnectionFactory connectionFactory, RetryOptions.RetryBehavior retryBehavior) {
        this.volumesClient = volumesClient;
        this.connectionFactory = connectionFactory;
        this.retryBehavior = retryBehavior;
    }

    /**
     * Registers the volume in the registry (which picks the replicas unless given and resolves the
     * tenant: the metadata's domain, or the caller's own when empty), then creates its database on
     * the metadata service with the root directory's owner, group, mode and ACL. A volume whose
     * database could not be made is removed from the registry again.
     */
    @SneakyThrows
    public String createVolume(String name, DIRVOLUMES.VolumeMetadata metadata, String rootUserId,
            String rootGroupId, int accessMode, GlobalTypes.AccessControlList rootAcl,
            List<Long> replicaDeviceIds, Collection<LABEL.Label> labels) {
        // The order matters. The registry assigns the uuid, tenant and replica set first, and the
        // database is then made with those values rather than with the arguments.
        DIRVOLUMES.CreateVolumeRequest.Builder request = DIRVOLUMES.CreateVolumeRequest.newBuilder()
                .setName(name);
        // With no metadata, or metadata without a domain, the tenant stays unset and the registry
        // resolves it to the caller's own.
        if (metadata != null && metadata.hasDomain()) {
            request.setTenantId(metadata.getDomain());
        }
        // A null list and an empty list give the same request: no replicas are named, so the
        // registry picks them.
        if (replicaDeviceIds != null) {
            request.addAllReplicaSet(replicaDeviceIds);
        }
        if (labels != null) {
            request.addAllLabel(labels);
        }
        DIRVOLUMES.CreateVolumeResponse created = registryCreate(request.build());
        try {
            createVolumeDatabase(created.getUuid(), created.getTenantId(), rootUserId, rootGroupId,
                    accessMode, rootAcl, created.getReplicaSetList());
        } catch (Exception e) {
            // This undoes the registration so that no volume stays registered without a database.
            // If that fails too, the failure is added to e as suppressed.
            unregisterVolume(created.getUuid(), e);
            // @SneakyThrows lets a checked PBRPCException out here without a throws clause.
            throw e;
        }
        return created.getUuid();
    }

    /** A volume owned by the caller (user and first group) in the caller's tenant. */
    @SneakyThrows
    public String createVolume(String name, RPC.UserCredentials credentials, int replicationFactor) {
        // The tenant is always set from the credentials here, even when their domain is empty.
        DIRVOLUMES.CreateVolumeResponse created = registryCreate(
                DIRVOLUMES.CreateVolumeRequest.newBuilder()
                        .setName(name)
                        .setTenantId(credentials.getTenantDomain())
                        .build());
        try {
            // getGroups(0) throws when the credentials carry no group. That happens inside the
            // try, so the registration is undone as well. The root gets no ACL.
            configureVolume(created.getUuid(), replicationFactor, credentials.getUsername(),
                    credentials.getGroups(0), created.getTenantId(), null, created.getReplicaSetList());
        } catch (Exception e) {
            unregisterVolume(created.getUuid(), e);
            throw e;
        }
        return created.getUuid();
    }

    /**
     * Creates the database of a volume the registry has already registered (e.g. with a bucket)
     * on its replicas. The replica count is the registry's choice, made when it registered the
     * volume, so the replication factor is not sent again.
     */
    @SneakyThrows
    public void configureVolume(String volumeUuid, int replicationFactor, String ownerUserId,
            String ownerGroupId, String tenantId, GlobalTypes.AccessControlList rootAcl,
            List<Long> replicaDeviceIds) {
        // The root mode is always DEFAULT_ROOT_MODE, octal 0770: full access for owner and group,
        // none for others.
        createVolumeDatabase(volumeUuid, tenantId, ownerUserId, ownerGroupId, DEFAULT_ROOT_MODE,
                rootAcl, replicaDeviceIds);
    }

    /** Replaces the ACL of the volume's root directory. */
    @SneakyThrows
    public void setVolumeAcl(String volumeUuid, GlobalTypes.AccessControlList acl) {
        // The low-level service is reached through the volume's target, e.g. "volume:" and the
        // uuid.
        MRCLOWLEVELServiceClient client = new MRCLOWLEVELServiceClient(
                connectionFactory.createChannel(new VolumeId(volumeUuid).getPrefixedName(),
                        retryBehavior));
        RpcControl control = RpcControl.create(MRCLOWLEVEL.SetAclResponse.getDefaultInstance());
        client.setAcl(MRCLOWLEVEL.SetAclRequest.newBuilder()
                .setVolumeUuid(volumeUuid)
                .setFileOrDirectoryId(ROOT_DIRECTORY_ID)
                .setAcl(acl)
                .build(), control);
        control.getResponse();
    }

    /** Marks the volume for erasure: after the registry's grace period, or at once with force. */
    @SneakyThrows
    public void eraseVolume(String volumeUuid, boolean force) {
        RpcControl control = RpcControl.create(DIRVOLUMES.EraseVolumeResponse.getDefaultInstance());
        volumesClient.eraseVolume(DIRVOLUMES.EraseVolumeRequest.newBuilder()
                .setUuid(volumeUuid)
                .setForce(force)
                .build(), control);
        control.getResponse();
    }

    public void cancelVolumeErasure(String volumeUuid) {
        volumesClient.cancelVolumeErasure(DIRVOLUMES.CancelVolumeErasureRequest.newBuilder()
                .setVolumeUuid(volumeUuid)
                .build());
    }

    /**
     * Unlike unregisterVolume, this does not set onlyDeleteInRegistry.
     */
    public void deleteVolume(String volumeUuid) throws PBRPCException {
        volumesClient.deleteVolume(DIRVOLUMES.DeleteVolumeRequest.newBuilder()
                .setUuid(volumeUuid)
                .build());
    }

    /**
     * The registry checks the device (ONLINE, a metadata device); the volume's primary then adds
     * it to the replica set, makes the new replica and reports the new set to the registry.
     */
    @SneakyThrows
    public void addVolumeReplica(String volumeUuid, long deviceId) {
        // The check comes first. If it fails, getResponse throws and the primary is never asked to
        // add the replica.
        RpcControl check = RpcControl.create(DIRVOLUMES.CheckVolumeReplicasResponse.getDefaultInstance());
        volumesClient.checkVolumeReplicas(DIRVOLUMES.CheckVolumeReplicasRequest.newBuilder()
                .addMetadataDevices(deviceId)
                .build(), check);
        check.getResponse();
        RpcControl control = RpcControl.create(MRCREPLICATION.AddVolumeReplicaResponse.getDefaultInstance());
        replicationClient(volumeUuid).addVolumeReplica(MRCREPLICATION.AddVolumeReplicaRequest.newBuilder()
                .setVolumeUuid(volumeUuid)
                .setDeviceId(deviceId)
                .build(), control);
        control.getResponse();
    }

    /** The volume's primary drops the replica from its replica set and reports the new set. */
    @SneakyThrows
    public void removeVolumeReplica(String volumeUuid, long deviceId) {
        RpcControl control = RpcControl.create(MRCREPLICATION.RemoveVolumeReplicaResponse.getDefaultInstance());
        replicationClient(volumeUuid).removeVolumeReplica(MRCREPLICATION.RemoveVolumeReplicaRequest.newBuilder()
                .setVolumeUuid(volumeUuid)
                .setDeviceId(deviceId)
                .build(), control);
        control.getResponse();
    }

    public void setPreferredPrimaryReplica(String volumeUuid, long deviceId) {
        sendPreferredPrimary(DIRVOLUMES.SetPreferredPrimaryReplicaRequest.newBuilder()
                .setUuid(volumeUuid)
                .setMetadataDeviceId(deviceId)
                .build());
    }

    /** A request without a device id clears the preference. */
    public void removePreferredPrimaryReplica(String volumeUuid) {
        sendPreferredPrimary(DIRVOLUMES.SetPreferredPrimaryReplicaRequest.newBuilder()
                .setUuid(volumeUuid)
                .build());
    }

    /** Points a mirrored volume at other registries of its source cluster. */
    @SneakyThrows
    public void setRemoteRegistryTargets(String volumeUuid, List<String> remoteRegistryTargets) {
        // The current source is read so that its other fields (remote volume, external storage
        // location) stay as they are. An unknown uuid throws ENTITY_NOT_FOUND.
        DIRVOLUMES.RegisteredVolume volume = getVolume(volumeUuid);
        // Clearing and then adding replaces the targets rather than appending to them. An empty
        // list leaves none.
        DIRVOLUMES.AsyncReplicationSource source = volume.getAsyncReplicationSource().toBuilder()
                .clearRemoteRegistryTarget()
                .addAllRemoteRegistryTarget(remoteRegistryTargets)
                .build();
        RpcControl control = RpcControl.create(
                DIRVOLUMES.SetMirroredVolumeSourceResponse.getDefaultInstance());
        volumesClient.setMirroredVolumeSource(DIRVOLUMES.SetMirroredVolumeSourceRequest.newBuilder()
                .setVolumeUuid(volumeUuid)
                .setAsyncReplicationSource(source)
                .build(), control);
        control.getResponse();
    }

    /**
     * Registers a volume that mirrors a remote one (reached through the registry targets or an
     * external storage location) and creates its database as a mirror.
     */
    @SneakyThrows
    public String createMirroredVolume(String name, String tenantId, String remoteVolumeUuid,
            List<String> remoteRegistryTargets, String externalStorageLocationUuid) {
        DIRVOLUMES.AsyncReplicationSource.Builder source = DIRVOLUMES.AsyncReplicationSource.newBuilder()
                .setRemoteVolumeUuid(remoteVolumeUuid)
                .addAllRemoteRegistryTarget(remoteRegistryTargets);
        // A null or empty uuid leaves the field unset, because protobuf setters reject null.
        if (!Strings.isNullOrEmpty(externalStorageLocationUuid)) {
            source.setExternalStorageLocationUuid(externalStorageLocationUuid);
        }
        DIRVOLUMES.CreateVolumeRequest.Builder request = DIRVOLUMES.CreateVolumeRequest.newBuilder()
                .setName(name)
                .setAsyncReplicationSource(source);
        // When the tenant is left unset, the registry resolves it, and created.getTenantId()
        // carries its choice.
        if (!Strings.isNullOrEmpty(tenantId)) {
            request.setTenantId(tenantId);
        }
        DIRVOLUMES.CreateVolumeResponse created = registryCreate(request.build());

        // The mirror is made with the registry's uuid, tenant and replica set, not with the
        // arguments.
        MRCMANAGEMENT.CreateMirroredVolumeRequest.Builder mirror =
                MRCMANAGEMENT.CreateMirroredVolumeRequest.newBuilder()
                        .setVolumeUuid(created.getUuid())
                        .setTenantId(created.getTenantId())
                        .addAllReplicaDeviceId(created.getReplicaSetList())
                        .addAllOBSOLETERemoteRegistryTarget(remoteRegistryTargets)
                        .setRemoteVolumeUuid(remoteVolumeUuid);
        if (!Strings.isNullOrEmpty(externalStorageLocationUuid)) {
            mirror.setExternalStorageLocationUuid(externalStorageLocationUuid);
        }
        // Client creation is inside the try, so any failure from here on undoes the registration.
        try {
            MRCMANAGEMENTServiceClient client = managementClient(created.getUuid());
            RpcControl control = RpcControl.create(
                    MRCMANAGEMENT.CreateMirroredVolumeResponse.getDefaultInstance());
            client.createMirroredVolume(mirror.build(), control);
            control.getResponse();
        } catch (Exception e) {
            unregisterVolume(created.getUuid(), e);
            throw e;
        }
        return created.getUuid();
    }

    /** Turns a mirrored volume into a volume of its own. */
    public void disconnectMirroredVolume(String volumeUuid) {
        managementClient(volumeUuid).disconnectMirroredVolume(
                MRCMANAGEMENT.DisconnectMirroredVolumeRequest.newBuilder()
                        .setVolumeUuid(volumeUuid)
                        .build());
    }

    public List<MRCMANAGEMENT.VolumeMirror> listVolumeMirrors(String volumeUuid) {
        return managementClient(volumeUuid).listVolumeMirrors(
                MRCMANAGEMENT.ListVolumeMirrorsRequest.newBuilder()
                        .setVolumeUuid(volumeUuid)
                        .build())
                .getVolumeMirrorList();
    }

    @SneakyThrows
    public void unregisterVolumeMirror(String volumeUuid, String mirrorVolumeUuid) {
        RpcControl control = RpcControl.create(
                MRCMANAGEMENT.UnregisterVolumeMirrorResponse.getDefaultInstance());
        managementClient(volumeUuid).unregisterVolumeMirror(
                MRCMANAGEMENT.UnregisterVolumeMirrorRequest.newBuilder()
                        .setVolumeUuid(volumeUuid)
                        .setMirrorVolumeUuid(mirrorVolumeUuid)
                        .build(), control);
        control.getResponse();
    }

    /**
     * A snapshot that expires is removed with the volume's snapshot lifetime; one that does not is
     * pinned.
     */
    public long createSnapshot(String volumeUuid, String name, String comment, boolean expires) {
        // expires=false is sent as pinned=true.
        MRCMANAGEMENT.CreateSnapshotRequest.Builder request = MRCMANAGEMENT.CreateSnapshotRequest.newBuilder()
                .setVolumeUuid(volumeUuid)
                .setName(name)
                .setPinned(!expires);
        if (comment != null) {
            request.setComment(comment);
        }
        return createSnapshot(request.build());
    }

    /** Returns the version of the new snapshot. */
    public long createSnapshot(MRCMANAGEMENT.CreateSnapshotRequest request) {
        // Only the version is taken from the answer.
        return managementClient(request.getVolumeUuid()).createSnapshot(request).getVersion();
    }

    /** Changes only what is given: a null comment or pinned flag stays as it is. */
    @SneakyThrows
    public void updateSnapshot(String volumeUuid, String name, String comment, Boolean pinned) {
        MRCMANAGEMENT.UpdateSnapshotRequest.Builder request = MRCMANAGEMENT.UpdateSnapshotRequest.newBuilder()
                .setVolumeUuid(volumeUuid)
                .setName(name);
        if (comment != null) {
            request.setComment(comment);
        }
        if (pinned != null) {
            request.setPinned(pinned);
        }
        RpcControl control = RpcControl.create(MRCMANAGEMENT.UpdateSnapshotResponse.getDefaultInstance());
        managementClient(volumeUuid).updateSnapshot(request.build(), control);
        control.getResponse();
    }

    public void deleteSnapshot(String volumeUuid, String name) throws PBRPCException {
        RpcControl control = RpcControl.create(MRCMANAGEMENT.DeleteSnapshotResponse.getDefaultInstance());
        managementClient(volumeUuid).deleteSnapshot(MRCMANAGEMENT.DeleteSnapshotRequest.newBuilder()
                .setVolumeUuid(volumeUuid)
                .setName(name)
                .build(), control);
        control.getResponse();
    }

    public List<MRCMANAGEMENT.VolumeSnapshot> listSnapshots(String volumeUuid) {
        return managementClient(volumeUuid).listSnapshots(MRCMANAGEMENT.ListSnapshotsRequest.newBuilder()
                .setVolumeUuid(volumeUuid)
                .build())
                .getSnapshotList();
    }

    public void triggerVolumeCheckpoint(String volumeUuid) {
        managementClient(volumeUuid).triggerVolumeCheckpoint(
                MRCMANAGEMENT.TriggerVolumeCheckpointRequest.newBuilder()
                        .setVolumeUuid(volumeUuid)
                        .build());
    }

    /**
     * This makes a new client and channel for each call, addressed by the volume's prefixed name
     * ("volume:" and the uuid).
     */
    private MRCMANAGEMENTServiceClient managementClient(String volumeUuid) {
        return connectionFactory.getVolumeManagementClient(
                new VolumeId(volumeUuid).getPrefixedName(), retryBehavior);
    }

    private MRCREPLICATIONServiceClient replicationClient(String volumeUuid) {
        return connectionFactory.getServiceClient(new VolumeId(volumeUuid).getPrefixedName(), retryBehavior);
    }

    private DIRVOLUMES.CreateVolumeResponse registryCreate(DIRVOLUMES.CreateVolumeRequest request)
            throws PBRPCException {
        RpcControl control = RpcControl.create(DIRVOLUMES.CreateVolumeResponse.getDefaultInstance());
        volumesClient.createVolume(request, control);
        // The control was made with the CreateVolumeResponse prototype, and the cast relies on
        // that.
        return (DIRVOLUMES.CreateVolumeResponse) control.getResponse();
    }

    /** Removes a volume that got no database from the registry; a failure is added to the cause. */
    private void unregisterVolume(String volumeUuid, Exception cause) {
        // onlyDeleteInRegistry is set because there is no database on the metadata service to
        // delete.
        RpcControl control = RpcControl.create(DIRVOLUMES.DeleteVolumeResponse.getDefaultInstance());
        volumesClient.deleteVolume(DIRVOLUMES.DeleteVolumeRequest.newBuilder()
                .setUuid(volumeUuid)
                .setOnlyDeleteInRegistry(true)
                .build(), control);
        // Only a PBRPCException from the answer is caught. It is attached to cause, so the caller
        // still throws the original error.
        try {
            control.getResponse();
        } catch (PBRPCException e) {
            cause.addSuppressed(e);
        }
    }

    private void createVolumeDatabase(String volumeUuid, String tenantId, String ownerUserId,
            String ownerGroupId, int accessMode, GlobalTypes.AccessControlList rootAcl,
            List<Long> replicaDeviceIds) throws PBRPCException {
        // tenantId must not be null, because protobuf setters throw on null. For the same reason,
        // the optional fields below are set only when given.
        MRCMANAGEMENT.Volume.Builder volume = MRCMANAGEMENT.Volume.newBuilder()
                .setId(volumeUuid)
                .setTenantId(tenantId)
                .setMode(accessMode)
                .addAllReplicaDeviceIds(replicaDeviceIds);
        if (ownerUserId != null) {
            volume.setOwnerUserId(ownerUserId);
        }
        if (ownerGroupId != null) {
            volume.setOwnerGroupId(ownerGroupId);
        }
        if (rootAcl != null) {
            volume.setRootAcl(rootAcl);
        }
        RpcControl control = RpcControl.create(MRCMANAGEMENT.CreateVolumeResponse.getDefaultInstance());
        managementClient(volumeUuid).createVolume(
                MRCMANAGEMENT.CreateVolumeRequest.newBuilder().setVolume(volume).build(), control);
        control.getResponse();
    }

    @SneakyThrows
    private DIRVOLUMES.RegisteredVolume getVolume(String volumeUuid) {
        List<DIRVOLUMES.RegisteredVolume> volumes = volumesClient.getVolumes(
                DIRVOLUMES.GetVolumesRequest.newBuilder().addUuid(volumeUuid).build())
                .getVolumeList();
        // The answer is searched for the exact uuid instead of taking its first entry. No match
        // throws ENTITY_NOT_FOUND.
        for (DIRVOLUMES.RegisteredVolume volume : volumes) {
            if (volume.getUuid().equals(volumeUuid)) {
                return volume;
            }
        }
        throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                "Volume %s does not exist", volumeUuid);
    }

    @SneakyThrows
    private void sendPreferredPrimary(DIRVOLUMES.SetPreferredPrimaryReplicaRequest request) {
        RpcControl control = RpcControl.create(
                DIRVOLUMES.SetPreferredPrimaryReplicaResponse.getDefaultInstance());
        volumesClient.setPreferredPrimaryReplica(request, control);
        control.getResponse();
    }
}
