package com.peldavik.api;
import com.peldavik.proto.AUTOMATION;
import com.peldavik.proto.DIRREPLICATION;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.api.supportdump.DeviceListener;
import com.peldavik.client.EntityNotFoundException;
import com.peldavik.client.bucket.BucketAlreadyExistsException;
import com.peldavik.client.bucket.S3BucketManager;
import com.peldavik.common.lookup.EventDispatcher;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.AUTOMATION.ActiveAlert;
import com.peldavik.proto.AUTOMATION.AlertState;
import com.peldavik.proto.AUTOMATION.GetActiveAlertsResponse;
import com.peldavik.proto.AUTOMATION.SignalingEntity;
import com.peldavik.proto.AUTOMATIONServiceClient;
import com.peldavik.proto.CERTIFICATEServiceClient;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRBUCKETSServiceClient;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRREPLICATION.AddDirReplicaRequest;
import com.peldavik.proto.DIRREPLICATION.ListDirReplicasRequest;
import com.peldavik.proto.DIRREPLICATION.RemoveDirReplicaRequest;
import com.peldavik.proto.DIRREPLICATIONServiceClient;
import com.peldavik.proto.DIRVOLUMES.RegisteredVolume;
import com.peldavik.proto.DIRVOLUMES.RenameVolumeRequest;
import com.peldavik.proto.DIRVOLUMES.ResolveVolumeNameRequest;
import com.peldavik.proto.DIRVOLUMES.ResolveVolumeNameResponse;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.HEALTHMANAGERServiceClient;
import com.peldavik.proto.MAINTENANCEAPI.ResumeTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI.RetryTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI.StartTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI.StopTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI.TaskInfo;
import com.peldavik.proto.MAINTENANCEAPIServiceClient;
import com.peldavik.proto.MGMTAPI.CreateTaskRequest;
import com.peldavik.proto.MGMTAPI.FiringRule;
import com.peldavik.proto.MGMTAPI.GetFiringRulesRequest;
import com.peldavik.proto.MGMTAPI.GetSupportDumpResponse;
import com.peldavik.proto.MGMTAPI.GetSupportDumpStatusResponse;
import com.peldavik.proto.MGMTAPI.GetTaskListRequest;
import com.peldavik.proto.MGMTAPI.ListSnapshotsResponse;
import com.peldavik.proto.MGMTAPI.TaskType;
import com.peldavik.proto.MGMTAPI.TriggerVolumeCheckpointResponse;
import com.peldavik.proto.MGMTAPI.UpdateVolumeRequest;
import com.peldavik.proto.MRCMANAGEMENT.CreateSnapshotRequest;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ErrorResponses;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Internal implementation for the ManagementSession interface.
 * This implementation relies on peldavik-common functionality,
 * like the EventDispatcher for some operations, but uses
 * the MAINTENANCEAPI directly for others.
 */
class ManagementSessionImpl implements ManagementSession {
    private final MAINTENANCEAPIServiceClient clientToBeRemoved;
    private final DIRREGISTRYServiceClient registryClient;
    private final HEALTHMANAGERServiceClient healthCheckClient;
    private final DIRVOLUMESServiceClient volumesClient;
    private final DIRBUCKETSServiceClient bucketsClient;
    private final DIRREPLICATIONServiceClient replicationClient;
    private final AUTOMATIONServiceClient automationClient;
    private final EventDispatcher eventDispatcher;
    private final S3BucketManager bucketVolumeBinder;
    private final CONFIGURATIONServiceClient configurationClient;
    private final CERTIFICATEServiceClient certificateClient;
    private final ExportableLabelsFilter exportableLabelsFilter;
    private final DeviceListener deviceListener;

    @Override
    public void updateVolume(MGMTAPI.UpdateVolumeRequest request) {
        // The UUID must be both set and non-empty. Every later step keys on it, and a failed check
        // throws IllegalArgumentException before any change is made.
        Preconditions.checkArgument(request.hasVolumeUuid());
        Preconditions.checkArgument(!Strings.isNullOrEmpty(request.getVolumeUuid()));
        // Adding and removing a replica in one request is rejected before anything is dispatched.
        // The second check repeats the first from the other side, so neither order of fields slips
        // through.
        if (request.hasAddReplicaDeviceId()) {
            Preconditions.checkArgument(!request.hasRemoveReplicaDeviceId());
            eventDispatcher.addVolumeReplica(request.getVolumeUuid(),
                               request.getAddReplicaDeviceId());
        }
        if(request.hasRemoveReplicaDeviceId()) {
            Preconditions.checkArgument(!request.hasAddReplicaDeviceId());
            eventDispatcher.removeVolumeReplica(request.getVolumeUuid(),
                                  request.getRemoveReplicaDeviceId());
        }
        // Removing the preferred primary wins over setting one. When both are present in the
        // request, the device ID is ignored.
        if (request.getRemovePreferredPrimaryReplicaDevice()) {
            eventDispatcher.removePreferredPrimaryReplica(request.getVolumeUuid());
        } else if(request.hasPreferredPrimaryReplicaDeviceId()) {
            eventDispatcher.setPreferredPrimaryReplica(request.getVolumeUuid(),
                                        request.getPreferredPrimaryReplicaDeviceId());
        }
        // The obsolete bucket name is tested through its bytes, so an empty name does not publish.
        // Publishing runs before any rename, so a bucket is bound under the UUID regardless of the
        // new name.
        if (!request.getOBSOLETEBucketNameBytes().isEmpty()) {
            bucketVolumeBinder.publishBucket(request.getVolumeUuid(), 
                                                    request.getOBSOLETEBucketName());
        }
        // A rename is sent only when a name is set, and a set but empty name is rejected. Earlier
        // steps in this method have already been dispatched by then, so a failure here does not
        // undo them.
        if (request.hasName()) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(request.getName()));
            volumesClient.renameVolume(DIRVOLUMES.RenameVolumeRequest.newBuilder()
                .setUuid(request.getVolumeUuid())
                .setNewName(request.getName())
                .build());
        }
        // Remote registry targets are sent only when the list is non-empty, so an empty list
        // cannot clear existing targets through this path.
        if(request.getOBSOLETERemoteRegistryTargetCount() > 0) {
            eventDispatcher.setRemoteRegistryTargets(request.getVolumeUuid(),
                                                      request.getOBSOLETERemoteRegistryTargetList());
        }
    }

    @Override
    public void eraseVolume(String volumeUuid, boolean resetAces) {
        eventDispatcher.eraseVolume(volumeUuid, resetAces);
    }

    @Override
    public void cancelVolumeErasure(String uuid) {
        eventDispatcher.cancelVolumeErasure(uuid);
    }

    @Override
    public void deleteVolume(String volumeUuid) {
        eventDispatcher.deleteVolume(volumeUuid);
    }

    @Override
    public long createSnapshot(String volumeUuid, String name, String comment,
            boolean expires) {
        // Volume UUID and snapshot name must be non-empty. The comment may be null or empty.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
        return eventDispatcher.createSnapshot(volumeUuid, name, comment,
                expires);
    }

    @Override
    public long createSnapshot(MRCMANAGEMENT.CreateSnapshotRequest snapshotRequest) {
        // This overload passes the request through without argument checks.
        return eventDispatcher.createSnapshot(snapshotRequest);
    }

    @Override
    public void updateSnapshot(String volumeUuid, String name, String comment,
            Boolean pinned) {
        // Pinned is a boxed Boolean, so null is passed on as is.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
        eventDispatcher.updateSnapshot(volumeUuid, name, comment, pinned);
    }

    @Override
    public void deleteSnapshot(String volumeUuid, String name) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid),
                "No volume UUID given.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name),
                "No snapshot name given.");
        eventDispatcher.deleteSnapshot(volumeUuid, name);
    }

    @Override
    public void eraseSnapshot(String volumeUuid, String name) {
        // The snapshot is deleted first, with the same argument checks, and only then is an erase
        // task started for the whole volume. If the delete throws, no task is created.
        deleteSnapshot(volumeUuid, name);
        MAINTENANCEAPI.StartTaskRequest.Builder request = MAINTENANCEAPI.StartTaskRequest.newBuilder()
                .setTaskType(ProtoConverter.convert(MGMTAPI.TaskType.ERASE_SNAPSHOTS))
                .addTargetVolume(volumeUuid)
                .setAuditComment(
                        "Triggered by " + RpcControl.getDelegationCredentialsForThread().getUsername() +
                                " for snapshot: " +
                                name);
        // The returned task ID is discarded, so the caller cannot track the erase task.
        clientToBeRemoved.startTask(request.build()).getTaskId();
    }

    @Override
    public MGMTAPI.ListSnapshotsResponse listSnapshots(String volumeUuid) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid));
        List<MRCMANAGEMENT.VolumeSnapshot> snapshots = eventDispatcher.listSnapshots(volumeUuid);
        MGMTAPI.ListSnapshotsResponse.Builder builder = MGMTAPI.ListSnapshotsResponse.newBuilder();
        // Each snapshot is copied field by field. Pinned and delete-after are copied only when
        // present, so their absence is kept rather than turned into false or zero.
        for (int i = 0; i < snapshots.size(); i++) {
            MRCMANAGEMENT.VolumeSnapshot snapshots2 = snapshots.get(i);
            MGMTAPI.VolumeSnapshot.Builder snapshotBuilder = MGMTAPI.VolumeSnapshot.newBuilder();
            snapshotBuilder.setVolumeUuid(snapshots2.getVolumeUuid());
            snapshotBuilder.setVersion(snapshots2.getVersion());
            snapshotBuilder.setCreatedAtTimestampMillis(snapshots2.getCreatedAtTimestampMillis());
            snapshotBuilder.setComment(snapshots2.getComment());
            snapshotBuilder.setName(snapshots2.getName());
            if (snapshots2.hasPinned()) {
                snapshotBuilder.setPinned(snapshots2.getPinned());
            }
            if (snapshots2.hasDeleteAfterTimestampMillis()) {
                snapshotBuilder.setDeleteAfterTimestampMillis(snapshots2.getDeleteAfterTimestampMillis());
            }
            builder.addSnapshot(snapshotBuilder);
        }
        return builder.build();
    }

    @Override
    public MGMTAPI.TriggerVolumeCheckpointResponse triggerVolumeCheckpoint(String volumeUuid) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid));
        eventDispatcher.triggerVolumeCheckpoint(volumeUuid);
        // An empty response is returned once dispatch returns. It carries no checkpoint details.
        return MGMTAPI.TriggerVolumeCheckpointResponse.newBuilder().build();
    }

    @Override
    public void publishBucketVolume(String volumeUuid, String bucketName) throws ErrorResponseException {
        try {
            bucketVolumeBinder.publishBucket(volumeUuid, bucketName);
        } catch (BucketAlreadyExistsException e) {
            throw new IllegalArgumentException("Bucket already exists.");
        } catch (EntityNotFoundException e) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "Volume not found.");
        } catch (AccessDeniedException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public void unpublishBucketVolume(String bucketName)
            throws ErrorResponseException {
        try {
            bucketVolumeBinder.unpublishBucket(bucketName);
        } catch (EntityNotFoundException e) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "Bucket does not exist.");
        } catch (AccessDeniedException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public String resolveVolume(String name, String tenantDomain) {
        DIRVOLUMES.ResolveVolumeNameRequest.Builder b = DIRVOLUMES.ResolveVolumeNameRequest.newBuilder()
            .setName(name);
        // A tenant domain is sent only when it is non-empty, so null and "" both resolve without
        // one.
        if (!Strings.isNullOrEmpty(tenantDomain)) {
            b.setTenantDomain(tenantDomain);
        }
        DIRVOLUMES.ResolveVolumeNameResponse resolveResponse =
            volumesClient.resolveVolumeName(b.build());

        // A set volume UUID takes precedence. Only when it is absent is the obsolete volume list
        // consulted.
        if (resolveResponse.hasVolumeUuid()) {
            return resolveResponse.getVolumeUuid();
        }
        List<String> res = Lists.newArrayList();
        for (DIRVOLUMES.RegisteredVolume volume : resolveResponse.getOBSOLETEVolumeList()) {
            res.add(volume.getUuid());
        }
        // Fall back to the first volume of the obsolete volume list.
        return res.get(0);
    }

    @Override
    public String createTask(MGMTAPI.CreateTaskRequest createRequest) {
        MAINTENANCEAPI.StartTaskRequest.Builder requestBuilder = MAINTENANCEAPI.StartTaskRequest.newBuilder()
                .setTaskType(ProtoConverter.convert(createRequest.getTaskType()));
        // Device and volume restrictions are added only when non-empty. An unrestricted task
        // therefore has no target lists at all.
        if(createRequest.getRestrictToDevicesCount() > 0) {
            requestBuilder.addAllTargetDevice(createRequest.getRestrictToDevicesList());
        }
        if(createRequest.getRestrictToVolumesCount() > 0) {
            requestBuilder.addAllTargetVolume(createRequest.getRestrictToVolumesList());
        }
        if(createRequest.hasComment()) {
            requestBuilder.setAuditComment(createRequest.getComment());
        }
        if(createRequest.hasTaskPriority()) {
            requestBuilder.setTaskPriority(ProtoConverter.convert(createRequest.getTaskPriority()));
        }
        if(createRequest.hasRebalanceSettings()) {
            requestBuilder.setRebalanceSettings(ProtoConverter.convert(createRequest.getRebalanceSettings()));
        }
        if(createRequest.hasScrubSettings()) {
            requestBuilder.setScrubSettings(ProtoConverter.convert(createRequest.getScrubSettings()));
        }
        if(createRequest.hasCatchUpSettings()) {
        	requestBuilder.setCatchUpSettings(ProtoConverter.convert(createRequest.getCatchUpSettings()));
        }
        // Make-device settings are always converted and added. An empty list adds nothing.
        requestBuilder.addAllMakeDeviceSettings(
        		ProtoConverter.convert(createRequest.getMakeDeviceSettingsList()));
        if(createRequest.hasCopyFilesSettings()) {
        	requestBuilder.setCopyFilesSettings(
        			ProtoConverter.convert(createRequest.getCopyFilesSettings()));
        }
        if (createRequest.hasDeleteFilesSettings()) {
            // Delete-files settings use convertFromApi, unlike the other settings, which use
            // convert.
            requestBuilder.setDeleteFilesSettings(ProtoConverter.convertFromApi(createRequest.getDeleteFilesSettings()));
        }

        return clientToBeRemoved.startTask(requestBuilder.build()).getTaskId();
    }

    @Override
    public List getTasks(MGMTAPI.GetTaskListRequest taskRequest) {
        List taskInfos = new ArrayList<>();
        // The response list is cast to typed TaskInfo, and each entry is converted back to the API
        // form. The raw result list is untyped.
        for(MAINTENANCEAPI.TaskInfo taskInfo : (List<MAINTENANCEAPI.TaskInfo>) clientToBeRemoved
                .getTasks(ProtoConverter.convert(taskRequest)).getTaskList()) {
            taskInfos.add(ProtoConverter.convert(taskInfo));
        }
        return taskInfos;
    }

    @Override
    public void cancelTask(Collection<String> taskIds, boolean removePartialData, boolean removeTasks) {
        try {
            // The inner try exists only to log before rethrowing. The outer catch then lets the
            // checked IOException leave a method whose signature does not declare it.
            try {
                clientToBeRemoved.stopTask(MAINTENANCEAPI.StopTaskRequest.newBuilder()
                        .addAllTaskId(taskIds)
                        .setForce(removePartialData)
                        .setDelete(removeTasks)
                        .build());
            } catch (IOException ex) {
                // Only failures other than INVALID_ARGUMENTS are logged, so rejected task IDs give
                // no log entry. Either way the exception is rethrown unchanged.
                if(!(ex instanceof PBRPCException) || ((PBRPCException)ex).getErrorType() != RPC.ErrorType.INVALID_ARGUMENTS ) {
                    Logging.logMessage(4, this, "cancel task failed at the registry service %s", ex);
                }
                throw ex;
            }
        } catch (Throwable undeclared) {
            // Rethrows checked exceptions without declaring them.
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public void resumeTask(Collection<String> taskIds) {
        clientToBeRemoved.resumeTask(MAINTENANCEAPI.ResumeTaskRequest.newBuilder().addAllTaskId(taskIds).build());
    }

    @Override
    public void retryTask(Collection<String> taskIds) {
        clientToBeRemoved.retryTask(MAINTENANCEAPI.RetryTaskRequest.newBuilder().addAllTaskId(taskIds).build());
    }
    
    @Override
    public void addRegistryReplica(String deviceId, String comment) {
        // The device ID must consist of decimal digits only. Null throws NullPointerException
        // here, and "" fails the pattern. The remove path performs no such check.
        Preconditions.checkArgument(deviceId.matches("\\d+"), "Malformed device ID: %s", deviceId);
        DIRREPLICATION.AddDirReplicaRequest.Builder builder = DIRREPLICATION.AddDirReplicaRequest.newBuilder()
            .setDeviceId(deviceId);
        // A comment is set only when it is non-empty.
        if (!Strings.isNullOrEmpty(comment)) {
            builder.setComment(comment);
        }
        replicationClient.addDirReplica(builder.build());
    }

    @Override
    public void removeRegistryReplica(String deviceId, String comment) {
        DIRREPLICATION.RemoveDirReplicaRequest.Builder builder = DIRREPLICATION.RemoveDirReplicaRequest.newBuilder()
            .setDeviceId(deviceId);
        if (!Strings.isNullOrEmpty(comment)) {
            builder.setComment(comment);
        }
        replicationClient.removeDirReplica(builder.build());
    }

    @Override
    public List<String> listRegistryReplicas() {
        return replicationClient.listDirReplicas(
            DIRREPLICATION.ListDirReplicasRequest.newBuilder().build()).getDeviceIdsList();
    }

    @Override
    public List<MGMTAPI.FiringRule> getFiringRules(MGMTAPI.GetFiringRulesRequest req) {
        AUTOMATION.GetActiveAlertsResponse activeAlerts = automationClient.getActiveAlerts(
                ProtoConverter.convertFromApi(req));

        List<MGMTAPI.FiringRule> rules = Lists.newArrayList();
        for (AUTOMATION.ActiveAlert a : activeAlerts.getRuleList()) {
            for (AUTOMATION.SignalingEntity ent : a.getEntityList()) {
                // The state check is per alert but sits inside the entity loop, so an alert that
                // is neither FIRING nor SILENCED adds nothing. Each kept alert adds one rule per
                // signaling entity. An alert with two entities gives two rules that share the rule
                // and alert identifiers.
                if (a.getAlertState() != AUTOMATION.AlertState.FIRING &&
                        a.getAlertState() != AUTOMATION.AlertState.SILENCED) {
                    continue;
                }
                MGMTAPI.FiringRule.Builder ruleBuilder = MGMTAPI.FiringRule.newBuilder()
                    .setRuleIdentifier(a.getRuleIdentifier())
                    .setAlertIdentifier(a.getAlertIdentifier())
                    .setSeverity(ProtoConverter.convert(a.getSeverity()))
                    .setAlertState(ProtoConverter.convert(a.getAlertState()))
                    .setFiringSinceTimestampS(a.getFiringSinceTimestampS())
                    .setUserMessage(ent.getUserMessage())
                    .setUserSuggestedAction(ent.getUserSuggestedAction());
                // Optional entity fields are copied only when present, so an absent field stays
                // unset on the rule rather than becoming an empty value. The byte setters pass the
                // stored bytes straight through without re-reading them as strings.
                if (ent.hasSilencedUntilTimestampS()) {
                    ruleBuilder.setSilencedUntilTimestampS(ent.getSilencedUntilTimestampS());
                }
                if (ent.hasExternalLocationId()) {
                    ruleBuilder.setExternalLocationId(ent.getExternalLocationId());
                }
                if (ent.hasDb()) {
                    ruleBuilder.setDbBytes(ent.getDbBytes());
                }
                if (ent.hasConfig()) {
                    ruleBuilder.setConfigBytes(ent.getConfigBytes());
                }
                if (ent.hasDeviceId()) {
                    ruleBuilder.setDeviceIdBytes(ent.getDeviceIdBytes());
                }
                if (ent.hasVolumeUuid()) {
                    ruleBuilder.setVolumeUuidBytes(ent.getVolumeUuidBytes());
                }
                if (ent.hasServiceUuid()) {
                    ruleBuilder.setServiceUuidBytes(ent.getServiceUuidBytes());
                }
                if (ent.hasClientUuid()) {
                    ruleBuilder.setClientUuidBytes(ent.getClientUuidBytes());
                }
                if (ent.hasTenantId()) {
                    ruleBuilder.setTenantIdBytes(ent.getTenantIdBytes());
                }
                if (ent.hasUserAtTenant()) {
                    ruleBuilder.setUserAtTenantBytes(ent.getUserAtTenantBytes());
                }
                if (ent.hasGroupAtTenant()) {
                    ruleBuilder.setGroupAtTenantBytes(ent.getGroupAtTenantBytes());
                }
                if (ent.hasHostname()) {
                    ruleBuilder.setHostnameBytes(ent.getHostnameBytes());
                }
                if (ent.hasTaskId()) {
                    ruleBuilder.setTaskIdBytes(ent.getTaskIdBytes());
                }
                rules.add(ruleBuilder.build());
            }
        }
        return rules;
    }

    @Override
    public boolean generateAsyncSupportDump(Integer ticketId) throws IOException {
        // The whole set of service clients and the thread's delegation credentials are handed to
        // the listener, which performs the dump asynchronously. The return value is the listener's
        // own result.
        return deviceListener.startAsyncSupportDump(this,
                                RpcControl.getDelegationCredentialsForThread(),
                registryClient,
                volumesClient,
                bucketsClient,
                healthCheckClient,
                configurationClient,
                automationClient,
                certificateClient,
                clientToBeRemoved,
                exportableLabelsFilter,
                getClusterUuid(),
                ticketId);
    }

    @Override
    public MGMTAPI.GetSupportDumpStatusResponse getSupportDumpStatus() throws AccessDeniedException {
        // The dump ID is reported as a decimal string. The ticket ID and the upload response code
        // are set only when the listener has them, and null leaves them unset.
        MGMTAPI.GetSupportDumpStatusResponse.Builder builder = MGMTAPI.GetSupportDumpStatusResponse
                .newBuilder().setSupportDumpId(Long.toString(deviceListener.getSupportDumpId()))
                .setStatus(deviceListener.getSupportDumpStatus());
        Integer supportTicketId = deviceListener.getSupportTicketId();
        if (supportTicketId != null) {
            builder.setSupportTicketId(supportTicketId);
        }
        Integer uploadResponseCode = deviceListener.getS3UploadResponseCode();
        if (uploadResponseCode != null) {
            builder.setS3UploadResponseCode(uploadResponseCode);
        }
        return builder.build();
    }

    @Override
    public void cancelSupportDump() throws AccessDeniedException {
        deviceListener.cancel();
    }

    @Override
    public File getSupportDumpFile(long dumpId) throws AccessDeniedException {
        return deviceListener.getSupportDumpFile(dumpId);
    }

    @Override
    public MGMTAPI.GetSupportDumpResponse getSupportDump(String uuid) {
        try {
            File supportDumpFile;
            long dumpId;
            // A non-numeric ID becomes an invalid-arguments error response. Only the parse can
            // throw NumberFormatException, because the lookup runs after it.
            try {
                dumpId = Long.parseLong(uuid);
                supportDumpFile = deviceListener.findSupportDumpFile(dumpId);
            } catch (NumberFormatException nfe) {
                throw new ErrorResponseException(ErrorResponses.invalidArguments("Invalid support dump Id: " + uuid));
            }

            MGMTAPI.GetSupportDumpResponse.Builder b = MGMTAPI.GetSupportDumpResponse.newBuilder();
            // A missing or absent file yields an empty response without bytes rather than an
            // error. Otherwise the whole file is read into memory.
            if (supportDumpFile != null && supportDumpFile.exists()) {
                // The try-with-resources block closes the stream even when reading fails.
                try (FileInputStream fis = new FileInputStream(supportDumpFile)) {
                    b.setBytes(ByteString.readFrom(fis));
                }
            }
            return b.build();
        } catch (Throwable undeclared) {
            // Rethrows checked exceptions without declaring them.
            throw sneakyThrow(undeclared);
        }
    }

}
