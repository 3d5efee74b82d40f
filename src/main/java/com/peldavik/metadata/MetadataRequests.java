/*
 * Turns metadata operations for maintenance tasks into RpcRequest objects queued on a
 * LocalRequestLimiter, or into FileRequestSink and FileLister objects that the caller drives. Each
 * queuing method builds its request from the requester name and priority held here, plus a tracked
 * operation it opens on the LongRunningOperationTracker. That operation is named by a
 * MetadataTaskType, an id and a prefixed target string. When a request runs, its deliver method
 * reaches the shared MetadataStore through this object's package-visible store field and completes
 * the caller's Callback. dropSubscription, shouldSkipVolume and isSubscribed instead call the
 * store at once on the caller's thread.
 */
package com.peldavik.metadata;

import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.copyfiles.FileInfo;
import com.peldavik.copyfiles.FileLister;
import com.peldavik.copyfiles.FileSink;
import com.peldavik.maintenance.rpc.FileProcessingPool;
import com.peldavik.maintenance.rpc.FileRequestSink;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.metadata.accounting.layout.SegmentLayout;
import com.peldavik.metadata.accounting.UsageAccumulator;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;
import com.peldavik.proto.MRCDATAMODEL.FileErrorDetails.ErrorCode;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;
import com.peldavik.proto.MRCMANAGEMENT.Condition;
import com.peldavik.proto.MRCMANAGEMENT.LogSequenceNumber;
import com.peldavik.proto.MRCMANAGEMENT.VolumeMode;
import com.peldavik.proto.RPC.UserCredentials;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Methods to dispatch metadata requests to the local {@link MetadataStore} through the
 * {@link LocalRequestLimiter}.
 */
public class MetadataRequests {

    /**
     * Passed as the requester of every request built here; the constructor taking a
     * MaintenanceTask fills it with the task's run id.
     */
    private final String volumeName;
    /**
     * Priority given to every request and sink, taken from the task descriptor when built from a
     * MaintenanceTask.
     */
    private final int taskPriority;
    /**
     * Opens exactly one tracked operation per queued request; the FileRequestSink builders hand it
     * to the sink instead of opening one here.
     */
    private final LongRunningOperationTracker transport;
    /**
     * Queue for every request; most methods use submit, and four of them use dispatch with a
     * trailing true.
     */
    private final LocalRequestLimiter dispatcher;
    /**
     * Package-visible so the request classes can reach the store as owner.store.
     */
    final MetadataStore store;


    /**
     * Pulls the run id, priority and long-running operation tracker from the task, so every
     * request from this object carries that task's run id and priority.
     */
    public MetadataRequests(MaintenanceTask task, MetadataStore store, LocalRequestLimiter dispatcher) {
        this(task.getTaskRunId(), task.getTaskDescriptor().getTaskPriority(), task.getProgressTracker()
                .getLongRunningOperations(), store, dispatcher);
    }

    public MetadataRequests(String volumeName, int taskPriority, LongRunningOperationTracker transport,
                            MetadataStore store, LocalRequestLimiter dispatcher) {
        this.volumeName = volumeName;
        this.taskPriority = taskPriority;
        this.transport = transport;
        this.store = store;
        this.dispatcher = dispatcher;
    }


    /**
     * Returns the sink without queuing anything; the FileIdIndexQuery receives the limiter, store
     * and tracker itself.
     */
    public FileRequestSink createRequest(ByteString volumeId,
                                         long inodeId,
                                         RequestHandler handler, SegmentLayout entryType) {
        return new FileIdIndexQuery(dispatcher, store, volumeName, taskPriority, volumeId, inodeId, handler, entryType, transport);
    }

    /**
     * Queues a task to remove read_through_limit for a given volumeId and inodeId.
     */
    public void removeReadThroughLimit(ByteString volumeId, long inodeId, Callback handler) {
        // Every request starts a tracked operation before it is queued, so the operation shows as
        // started even while it waits in the limiter. The volume id bytes are decoded as UTF-8 and
        // become the rpc target through VolumeId.toPrefixedString.
        dispatcher.submit(new RemoveReadThroughLimitTask(this, volumeName,
                taskPriority,
                transport.startOperation(MetadataTaskType.REMOVE_READ_THROUGH_LIMIT.toString(),
                        inodeId,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, inodeId), handler);
    }

    /**
     * Queues a ReleaseCall tracked as ERASE_SNAPSHOT_FILE under the inode id, with the callback
     * handed to the limiter alongside it.
     */
    public void eraseSnapshotFile(ByteString volumeId, long inodeId, Callback callback) {
        dispatcher.submit(new ReleaseCall(this, volumeName,
                taskPriority,
                transport.startOperation(MetadataTaskType.ERASE_SNAPSHOT_FILE.toString(),
                        inodeId,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, inodeId), callback);
    }

    /**
     * Queues a ListCall tracked as ERASE_DIRECTORY_BACKLINK, with the same volume id and inode id
     * arguments as eraseSnapshotFile.
     */
    public void eraseDirectoryBacklink(ByteString volumeId, long inodeId, Callback callback) {
        dispatcher.submit(new ListCall(this, volumeName,
                taskPriority,
                transport.startOperation(MetadataTaskType.ERASE_DIRECTORY_BACKLINK.toString(),
                        inodeId,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, inodeId), callback);
    }

    /** Conditions passed to the layout requests from createLayoutRequest and createLayoutQuery. */
    private static final Set<MRCMANAGEMENT.Condition> ALLOWED_CONDITIONS =
            Collections.unmodifiableSet(EnumSet.of(
                    MRCMANAGEMENT.Condition.OK,
                    MRCMANAGEMENT.Condition.DEVICE_NOT_IN_XLOC,
                    MRCMANAGEMENT.Condition.REPLICA_SET_DOES_NOT_MATCH_POLICY,
                    MRCMANAGEMENT.Condition.FILE_LAYOUT_REQUIRES_RECODING,
                    MRCMANAGEMENT.Condition.SEGMENT_NOT_IN_LAYOUT));

    /**
     * Every Condition value, made unmodifiable; createLayoutUpdateRequest,
     * createFailureDomainRequest and iterateFiles hand this full set to their sinks.
     */
    private static final Set<MRCMANAGEMENT.Condition> ALL_CONDITIONS =
            Collections.unmodifiableSet(EnumSet.allOf(MRCMANAGEMENT.Condition.class));

    /**
     * Lease-carrying layout sink limited to ALLOWED_CONDITIONS. Of the layout builders here, only
     * this one can set passLeaseOnSuccess.
     */
    public FileRequestSink createLayoutRequest(ByteString volumeId, Set mappingsToMigrate,
                                               long leaseExpiration, long leaseClientId, boolean passLeaseOnSuccess) {
        return new LayoutRequest(dispatcher, store, volumeName, taskPriority, volumeId, mappingsToMigrate,
                leaseExpiration, false, false, false, passLeaseOnSuccess, leaseClientId, -1, null,
                transport, ALLOWED_CONDITIONS);
    }

    /**
     * Empty mapping set, every boolean false and no failure domain type, so only the lease client
     * id and ALLOWED_CONDITIONS shape this query.
     */
    public FileRequestSink createLayoutQuery(ByteString volumeId, long leaseClientId) {
        return new LayoutRequest(dispatcher, store, volumeName, taskPriority, volumeId,
                Collections.emptySet(),
                leaseClientId, false, false, false, false, -1, -1, null,
                transport, ALLOWED_CONDITIONS);
    }

    /**
     * Unlike createLayoutRequest, any condition is accepted and passLeaseOnSuccess is false.
     * leaseClientId goes in the last id slot, just before the failure domain type.
     */
    public FileRequestSink createLayoutUpdateRequest(ByteString volumeId,
                                                     Set mappingsToMigrate,
                                                     long leaseClientId,
                                                     long leaseExpiration) {
        return new LayoutRequest(dispatcher, store, volumeName, taskPriority, volumeId,
                mappingsToMigrate,
                leaseExpiration, false, false, false, false, -1, leaseClientId, null,
                transport, ALL_CONDITIONS);
    }

    /**
     * The only builder here that sets the first boolean to true or passes a failure domain type.
     * caseSensitiveVolume fills the third boolean, and any condition is accepted.
     */
    public FileRequestSink createFailureDomainRequest(ByteString volumeId,
                                                      Set failureDomainDevices,
                                                      long leaseExpiration,
                                                      boolean caseSensitiveVolume,
                                                      GLOBALCONFIGURATION.FailureDomainType failureDomainType) {
        return new LayoutRequest(dispatcher, store, volumeName, taskPriority, volumeId,
                failureDomainDevices,
                leaseExpiration, true, false, caseSensitiveVolume, false, -1, -1, failureDomainType,
                transport, ALL_CONDITIONS);
    }

    /**
     * GetFilesOperation sink built with leaseId; nothing is queued until the caller drives the
     * sink.
     */
    public FileRequestSink createQuery(ByteString volumeId, long leaseId) {
        return new GetFilesOperation(dispatcher, store, volumeName, taskPriority, volumeId, leaseId, transport);
    }

    /**
     * Every file of the volume with its layout (maintenance.VolumeRef items), from startFileId on,
     * whatever its devices and condition.
     */
    public FileRequestSink iterateFiles(ByteString volumeId, long startFileId) {
        // startFileId fills the position that the lease expiration holds in createLayoutRequest.
        return new LayoutRequest(dispatcher, store, volumeName, taskPriority, volumeId,
                Collections.emptySet(),
                startFileId, false, false, false, false, -1, -1, null,
                transport, ALL_CONDITIONS);
    }

    /**
     * Takes two file ids and no volume id; the GetFilesWithErrorsOperation sink gets both as
     * given.
     */
    public FileRequestSink createPairRequest(ByteString fileId1, ByteString fileId2) {
        return new GetFilesWithErrorsOperation(dispatcher, store, volumeName, taskPriority, fileId1, fileId2, transport);
    }

    /**
     * Nothing is queued here. The FileLister gets this object, the credentials and permission
     * guard, and a parallelism read from FileProcessingPool.PARALLEL_LIMIT on each call. The
     * callback goes to the lister, not to the limiter.
     */
    public FileLister createCredentialedOperation(ByteString volumeId, RPC.UserCredentials userCredentials,
                                                  PosixPermissionGuard posixPermissionGuard, long parentDirectoryVersion,
                                                  ByteString seekingDirectoryId, ByteString seekingName,
                                                  FileSink fileSink, Callback callback) {
        return new FileLister(this, userCredentials, posixPermissionGuard, volumeId,
                parentDirectoryVersion, seekingDirectoryId,
                null, FileProcessingPool.PARALLEL_LIMIT.get(),
                Collections.emptyList(),
                seekingName, fileSink, callback);
    }

    /**
     * Wraps the raw bytes in a FileListingRequest with its flag set to true; this method passes
     * the array on as is.
     */
    public FileRequestSink createBytesRequest(ByteString volumeId, byte[] bytes) {
        return new FileListingRequest(dispatcher, store, volumeName, taskPriority, volumeId, bytes, true, transport);
    }

    /**
     * Tracked as RESOLVE_PATH under the starting id bytes. entryVersion is a boxed Long, so a null
     * reaches LookupEntry unchanged.
     */
    public void resolvePath(ByteString volumeId, ByteString startingId, Long entryVersion, Callback callback) {
        dispatcher.submit(new LookupEntry(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.RESOLVE_PATH.toString(), startingId,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, startingId, entryVersion), callback);
    }

    /**
     * Shares the RESOLVE_PATH operation type with resolvePath, so tracking shows both under one
     * type; LookupTarget is queued instead of LookupEntry.
     */
    public void resolveLinkPath(ByteString volumeId, ByteString startingId, Long entryVersion, Callback callback) {
        dispatcher.submit(new LookupTarget(this, volumeName, taskPriority,
                        transport.startOperation(MetadataTaskType.RESOLVE_PATH.toString(),
                                startingId,
                                VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, startingId, entryVersion),
                callback);
    }

    /**
     * ListFilteredFiles takes linkTargetVersion before linkTargetId, the reverse of this method's
     * parameter order. The raw Predicate is forwarded with no element type checked here.
     */
    public void filterFiles(RPC.UserCredentials userCredentials, PosixPermissionGuard posixPermissionGuard,
                            ByteString volumeId, ByteString linkTargetId, Long linkTargetVersion,
                            Long parentVersion, byte[] continuationToken,
                            int batchSize, boolean beheadedName,
                            Predicate filter,
                            Callback callback) {
        dispatcher.submit(new ListFilteredFiles(this, volumeName, taskPriority,
                        transport.startOperation(MetadataTaskType.FILTER_FILES.toString(),
                                linkTargetVersion,
                                VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                userCredentials, posixPermissionGuard, volumeId, linkTargetVersion, linkTargetId, parentVersion,
                continuationToken, batchSize,
                beheadedName, filter), callback);
    }

    /**
     * SubscribeUpdates request tracked as VERIFY_PLACEMENT under the section id; the device id set
     * is passed as given.
     */
    public void verifyPlacement(ByteString volumeId, long fileSectionId,
                                Set deviceIds, Callback callback) {
        dispatcher.submit(new SubscribeUpdates(this, volumeName,
                taskPriority,
                transport.startOperation(MetadataTaskType.VERIFY_PLACEMENT.toString(),
                        fileSectionId,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId,
                fileSectionId,
                deviceIds), callback);
    }

    /**
     * Queues ApplyStripeUpdate. removeReplica passes the identical argument list to
     * ApplyStripeUpdateNoSync, so only the request class and the tracked type differ.
     */
    public void addReplica(ByteString volumeId, long stripeFileId, long generation, int index,
                           long leaseClientId, long leaseExpiration, Callback callback) {
        dispatcher.submit(new ApplyStripeUpdate(this, volumeName, taskPriority,
                        transport.startOperation(MetadataTaskType.ADD_REPLICA.toString(),
                                stripeFileId,
                                VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, stripeFileId, generation, index,
                leaseClientId, leaseExpiration),
                callback);

    }

    public void removeReplica(ByteString volumeId, long stripeFileId, long generation, int index,
                                 long leaseClientId, long leaseExpiration, Callback callback) {
        dispatcher.submit(new ApplyStripeUpdateNoSync(this, volumeName, taskPriority,
                        transport.startOperation(MetadataTaskType.REMOVE_REPLICA.toString(),
                                stripeFileId,
                                VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, stripeFileId, generation, index,
                leaseClientId, leaseExpiration),
                callback);
    }

    /**
     * file.getId() is read here for tracking, so a null file throws NullPointerException before
     * anything is queued.
     */
    public void updateReplicationFactor(ByteString volumeId, InodeMetadata file, int newReplicationFactor,
                                        Callback callback) {
        dispatcher.submit(new UpdateReplicationFactorTask(this, volumeName, taskPriority,
                        transport.startOperation(MetadataTaskType.UPDATE_REPLICATION_FACTOR.toString(),
                                file.getId(),
                                VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, file, newReplicationFactor),
                callback);
    }

    /**
     * returnInodeVersion becomes UpdateFileStubTask's returnStub. With true, the callback receives
     * store.updateFileStub's result; with false, it receives null after setFileStub.
     */
    public void updateFileStub(ByteString volumeId, FileInfo file, MRCDATAMODEL.RemoteFileStub stub,
                               boolean returnInodeVersion, Callback callback) {
        dispatcher.submit(new UpdateFileStubTask(this, volumeName, taskPriority,
                        transport.startOperation(MetadataTaskType.UPDATE_FILE_STUB.toString(),
                                file.getFileId(), VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                returnInodeVersion, volumeId, file, stub),
                callback);
    }

    /**
     * Tracked as UPDATE_FILE_STUB, the same type as updateFileStub, but ClearFileStubTask reports
     * null on success.
     */
    public void clearFileStub(ByteString volumeId, long fileId, Callback callback) {
        dispatcher.submit(new ClearFileStubTask(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.UPDATE_FILE_STUB.toString(),
                        fileId, VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, fileId),
                callback);
    }

    /**
     * generation becomes ReplaceStripesTask's secondId, and the store itself, not the task,
     * completes the callback on success.
     */
    public void replaceStripes(ByteString volumeId, long stripeId, long generation, Collection contents,
                               Callback callback) {
        dispatcher.submit(new ReplaceStripesTask(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.REPLACE_STRIPES.toString(),
                        stripeId, VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, stripeId, generation, contents),
                callback);
    }

    /** Unlinks a file. */
    public void unlinkFile(ByteString volumeId, long entryVersion, long fileId, Callback callback) {
        // Tracked under fileId, while entryVersion is passed only to the request.
        dispatcher.submit(new ReadRangeCall(this, volumeName, taskPriority,
                        transport.startOperation(MetadataTaskType.UNLINK_FILE.toString(),
                                fileId,
                                VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, entryVersion, fileId),
                callback);
    }

    /**
     * Tracked as FORGET_ORPHANED_FILE under entryVersion, since there is no file id parameter;
     * hasSnapshots goes straight to ReadFlaggedCall.
     */
    public void forgetOrphanedFile(ByteString volumeId, long entryVersion, boolean hasSnapshots,
                                   Callback callback) {
        dispatcher.submit(new ReadFlaggedCall(this, volumeName, taskPriority,
                        transport.startOperation(MetadataTaskType.FORGET_ORPHANED_FILE.toString(),
                                entryVersion,
                                VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, entryVersion, hasSnapshots),
                callback);
    }

    /**
     * Same tracked type and key as forgetOrphanedFile, but it queues OpenRemoteFileCall with the
     * remote stub instead of a snapshot flag.
     */
    public void forgetOrphanedFileStub(ByteString volumeId, long entryVersion, MRCDATAMODEL.RemoteFileStub stub,
                                   Callback callback) {
        dispatcher.submit(new OpenRemoteFileCall(this, volumeName, taskPriority,
                        transport.startOperation(MetadataTaskType.FORGET_ORPHANED_FILE.toString(),
                                entryVersion,
                                VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, entryVersion, stub),
                callback);
    }

    /**
     * optionalLeaseClientId is a boxed Long and may be null, and the credentials go to
     * AuthorizedRequestCall. Tracking uses entryVersion rather than the file id bytes.
     */
    public void getFileMetadataEntry(RPC.UserCredentials credentials, ByteString volumeId, ByteString fileId,
                                     long entryVersion, Long optionalLeaseClientId, Callback callback) {
        dispatcher.submit(new AuthorizedRequestCall(
                this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.GET_FILE_METADATA_ENTRY.toString(),
                        entryVersion,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                credentials, volumeId, fileId, entryVersion, optionalLeaseClientId), callback);
    }

    /**
     * ReadAtOffsetCall tracked as GET_FILE_METADATA under fileId.
     */
    public void getFileMetadata(ByteString volumeId, long fileId, Callback callback) {
        dispatcher.submit(new ReadAtOffsetCall(this, volumeName, taskPriority,
                        transport.startOperation(MetadataTaskType.GET_FILE_METADATA.toString(),
                                fileId,
                                VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, fileId),
                callback);
    }


    /**
     * Gets the size and file count of a specific DemandType.
     */
    public void getSizeAndFileCount(ByteString volumeId, DemandType demandType, Callback callback) {
        // The assert only runs with assertions enabled. With them off,
        // FAILURE_DOMAIN_TARGET_DEMAND passes through with an empty device set and a null failure
        // domain type.
        assert demandType != DemandType.FAILURE_DOMAIN_TARGET_DEMAND;
        getSizeAndFileCountInDomain(volumeId, demandType, Collections.emptySet(), null, callback);
    }

    /** Gets the size and file count of a specific DemandType for a set of devices. */
    public void getSizeAndFileCountInSet(ByteString volumeId, DemandType demandType, Set devices,
                                         Callback callback) {
        // Same check as getSizeAndFileCount; here the devices are forwarded while the failure
        // domain type stays null.
        assert demandType != DemandType.FAILURE_DOMAIN_TARGET_DEMAND;
        getSizeAndFileCountInDomain(volumeId, demandType, devices, null, callback);
    }

    /**
     * Gets the size and file count of a specific DemandType and failure domain type.
     */
    public void getSizeAndFileCountInDomain(ByteString volumeId, DemandType demandType, Set devices,
                                            GLOBALCONFIGURATION.FailureDomainType failureDomainType, Callback callback) {
        // Shared end point of the two wrappers above, tracked under the volume id bytes
        // themselves. failureDomainType is null unless a caller uses this method directly.
        dispatcher.submit(new SetFailureDomainCall(this, volumeName, taskPriority,
                        transport.startOperation(MetadataTaskType.GET_SIZE_AND_FILE_COUNT.toString(),
                                volumeId,
                                VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, demandType, devices, failureDomainType),
                callback);
    }

    /**
     * The timestamp doubles as the tracked operation's id, since there is no file id here.
     */
    public void setLastScrubTimestamp(ByteString volumeId, long scrubRunEndTimestamp,
                                      Callback callback) {
        dispatcher.submit(new AcquireCall(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.SET_LAST_SCRUB_TIMESTAMP.toString(),
                        scrubRunEndTimestamp,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, scrubRunEndTimestamp),
                callback);
    }

    public void syncLocalVolumeUuids(long deviceId, Callback callback) {
        // Tracked under the device id, with a metadata device target built from it.
        dispatcher.submit(new GetVolumeCall(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.SYNC_LOCAL_VOLUME_UUIDS.toString(),
                        deviceId,
                        DeviceTarget.toPrefixedString(deviceId, DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE)),
                deviceId),
                callback);
    }

    /**
     * Unlike syncLocalVolumeUuids, the target is a volume target built from expectedVolumeUuid,
     * while the id stays the device id.
     */
    public void syncLocalReplica(long deviceId, String expectedVolumeUuid, Callback callback) {
        dispatcher.submit(new SetVolumeNameCall(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.SYNC_LOCAL_REPLICA.toString(),
                        deviceId,
                        VolumeId.toPrefixedString(expectedVolumeUuid)),
                deviceId, expectedVolumeUuid),
                callback);
    }

    /**
     * Disconnects a mirrored volume.
     */
    public void disconnectMirroredVolume(String uuid, Callback callback) {
        // The uuid string is both the tracked id and, through VolumeId.toPrefixedString, the
        // target; no UTF-8 decoding is needed because it is already a String.
        dispatcher.submit(new LookupVolumeCall(this, volumeName, taskPriority,
                        transport.startOperation(MetadataTaskType.DISCONNECT_MIRRORED_VOLUME.toString(),
                                uuid,
                                VolumeId.toPrefixedString(uuid)),
                uuid),
                callback);
    }

    public void deleteVolume(String volumeUuid, Callback callback) {
        // The volumeUuid string is parsed with VolumeId.fromString, so it must have that format.
        dispatcher.submit(new DeleteVolumeCall(this, volumeName, taskPriority,
                        transport.startOperation(MetadataTaskType.DELETE_VOLUME.toString(), volumeUuid,
                                VolumeId.toPrefixedString(volumeUuid)),
                volumeUuid),
                callback);
    }


    /**
     * Same uuid-based tracking as deleteVolume; GetVolumeStatusCall carries only the uuid.
     */
    public void getMetadataLayoutVersion(String volumeUUID, Callback callback) {
        dispatcher.submit(new GetVolumeStatusCall(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.GET_METADATA_LAYOUT_VERSION.toString(),
                        volumeUUID,
                        VolumeId.toPrefixedString(volumeUUID)),
                volumeUUID),
                callback);
    }

    /**
     * metadataLayoutVersion goes to SetVolumeLimitCall alongside the uuid.
     */
    public void setMetadataLayoutVersion(String volumeUUID, int metadataLayoutVersion, Callback callback) {
        dispatcher.submit(new SetVolumeLimitCall(this, volumeName, taskPriority,
                        transport.startOperation(MetadataTaskType.SET_METADATA_LAYOUT_VERSION.toString(),
                                volumeUUID,
                                VolumeId.toPrefixedString(volumeUUID)),
                volumeUUID, metadataLayoutVersion),
                callback);
    }

    /**
     * newVolumeMode and versionLimit pass to SetVolumeModeCall unchanged.
     */
    public void setVolumeMode(String volumeUUID, MRCMANAGEMENT.VolumeMode newVolumeMode, int versionLimit,
                              Callback callback) {
        dispatcher.submit(new SetVolumeModeCall(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.SET_VOLUME_MODE.toString(),
                        volumeUUID,
                        VolumeId.toPrefixedString(volumeUUID)),
                volumeUUID, newVolumeMode, versionLimit),
                callback);
    }

    /**
     * RemoveVolumeCall tracked as RESET_VOLUME_SNAPSHOTS_AND_ACCOUNTING under the uuid.
     */
    public void resetVolumeSnapshotsAndAccounting(String uuid, Callback callback) {
        dispatcher.submit(new RemoveVolumeCall(this, volumeName, taskPriority,
                        transport.startOperation(MetadataTaskType.RESET_VOLUME_SNAPSHOTS_AND_ACCOUNTING.toString(),
                                uuid,
                                VolumeId.toPrefixedString(uuid)),
                uuid),
                callback);
    }

    /**
     * Goes through dispatch with true instead of submit, as do iterateVolumeAccountingDbLog,
     * writeNewVolumeAccounting and resolveExternalLocation.
     */
    public void createVolumeCheckpoint(ByteString volumeId, Callback callback) {
        dispatcher.dispatch(new ResolveCall(this, volumeName,
                taskPriority,
                transport.startOperation(
                        MetadataTaskType.CREATE_VOLUME_CHECKPOINT.toString(),
                        volumeId,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId),
                callback, true);
    }

    /**
     * Starts from lastFileId 0 and wraps the callback in an AccountingIterationCallback that holds
     * this object, the accumulator, the volume id and the lsn. iterateVolumeAccountingFrom is
     * package-private, so that class can reach it from the same package.
     */
    public void iterateVolumeAccounting(UsageAccumulator accumulator,
                                        ByteString volumeId, MRCMANAGEMENT.LogSequenceNumber lsn, Callback callback) {
        iterateVolumeAccountingFrom(accumulator, volumeId, lsn, 0,
                new AccountingIterationCallback(this, accumulator, volumeId, lsn, callback));

    }


    /**
     * Each call opens its own tracked operation, so a walk split over several calls appears as
     * several operations of the same type.
     */
    void iterateVolumeAccountingFrom(UsageAccumulator accumulator, ByteString volumeId,
                                             MRCMANAGEMENT.LogSequenceNumber lsn, long lastFileId, Callback callback) {
        dispatcher.submit(new ReadFileOperation(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.ITERATE_VOLUME_ACCOUNTING_CHECKPOINT.toString(),
                        volumeId,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                accumulator, volumeId, lsn, lastFileId), callback);
    }

    /**
     * Passes the from and to sequence numbers to ApplyUpdateOperation, queued through dispatch
     * with true.
     */
    public void iterateVolumeAccountingDbLog(UsageAccumulator accumulator, ByteString volumeId, MRCMANAGEMENT.LogSequenceNumber from,
                                             MRCMANAGEMENT.LogSequenceNumber to, Callback callback) {
        dispatcher.dispatch(new ApplyUpdateOperation(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.ITERATE_VOLUME_ACCOUNTING_DB_LOG.toString(),
                        volumeId,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                accumulator, volumeId, from, to), callback, true);
    }

    /**
     * LookupOperation takes the volume id before the accumulator, the reverse of this method's
     * parameter order.
     */
    public void subscribeToUpdateStream(UsageAccumulator accumulator, ByteString volumeId, Callback callback) {
        dispatcher.submit(new LookupOperation(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.SUBSCRIBE_TO_UPDATE_STREAM.toString(),
                        volumeId,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, accumulator), callback);
    }

    /**
     * Calls the store at once on the caller's thread. There is no limiter queue and no tracked
     * operation, and store errors surface as ErrorResponseException.
     */
    public void dropSubscription(ByteString volumeId) throws ErrorResponseException {
        store.dropSubscription(volumeId);
    }

    /**
     * DeleteOperation queued through dispatch with true, carrying the accumulator and the volume
     * id.
     */
    public void writeNewVolumeAccounting(UsageAccumulator accumulator,
                                         ByteString volumeId, Callback callback) {
        dispatcher.dispatch(new DeleteOperation(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.WRITE_NEW_VOLUME_ACCOUNTING.toString(),
                        volumeId,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                accumulator, volumeId), callback, true);
    }

    /**
     * Tracked under the volume id, not fileId; fileId reaches only GetByNameOperation.
     */
    public void lookupDynamicFileMetadata(ByteString volumeId, long fileId, Callback callback) {
        dispatcher.submit(new GetByNameOperation(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.LOOKUP_DYNAMIC_FILE_METADATA.toString(),
                        volumeId,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, fileId), callback);
    }

    /**
     * Same tracked type and key as lookupDynamicFileMetadata; position goes to CreateOperation.
     */
    public void lookupDynamicFileMetadataAt(ByteString volumeId, int position, Callback callback) {
        dispatcher.submit(new CreateOperation(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.LOOKUP_DYNAMIC_FILE_METADATA.toString(),
                        volumeId,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, position), callback);
    }

    /**
     * There is no volume id parameter, so the entry key is both the tracked id and, decoded as
     * UTF-8, the target text.
     */
    public void lookupDynamicFileMetadataEntry(ByteString entryKey, Callback callback) {
        dispatcher.submit(new GetByKeyOperation(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.LOOKUP_DYNAMIC_FILE_METADATA.toString(),
                        entryKey,
                        VolumeId.toPrefixedString(entryKey.toStringUtf8())),
                entryKey), callback);
    }

    /**
     * Tracked under sessionId; primaryMrcID and the two lists are forwarded unchanged.
     */
    public void removeCatchUpRequired(ByteString volumeId, long sessionId, long primaryMrcID,
                                      List mirrorIds, List segmentIds, Callback callback) {
        dispatcher.submit(new UpdateAccountingBatch(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.REMOVE_CATCH_UP_REQUIRED.toString(),
                        sessionId,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                        volumeId, sessionId, primaryMrcID, mirrorIds, segmentIds), callback);
    }

    /**
     * Tracked under the volume id; partNumber and limitLeaseExpiration go to ReadAccountingValue.
     */
    public void cleanupFileIdIndex(ByteString volumeId, int partNumber, long limitLeaseExpiration, Callback callback) {
        dispatcher.submit(new ReadAccountingValue(this, volumeName, taskPriority,
                        transport.startOperation(MetadataTaskType.CLEANUP_FILE_ID_INDEX.toString(), volumeId,
                                VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, partNumber, limitLeaseExpiration), callback);
    }

    /**
     * limit, continuationToken and amendMirrored go to UpdateFlagsRecord; the token is not checked
     * here.
     */
    public void cleanupDirTreeIndex(ByteString volumeId, boolean amendMirrored, int limit,
                                    byte[] continuationToken, Callback callback) {
        dispatcher.submit(new UpdateFlagsRecord(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.CLEANUP_DIR_TREE_INDEX.toString(), volumeId,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, amendMirrored, limit, continuationToken), callback);
    }

    /**
     * errorCode and errorMessage are forwarded as given; tracking uses the volume id, not fileId.
     */
    public void setFileError(ByteString volumeId, long fileId,
                             MRCDATAMODEL.FileErrorDetails.ErrorCode errorCode, String errorMessage, Callback callback) {
        dispatcher.submit(new SetFileErrorRequest(this, volumeName, taskPriority,
                        transport.startOperation(MetadataTaskType.SET_FILE_ERROR.toString(), volumeId,
                                VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, fileId, errorCode, errorMessage), callback);
    }

    /**
     * Counterpart of setFileError: DeleteRecord gets the volume id and the file id.
     */
    public void clearFileError(ByteString volumeId, long fileId, Callback callback) {
        dispatcher.submit(new DeleteRecord(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.CLEAR_FILE_ERROR.toString(), volumeId,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                volumeId, fileId), callback);
    }

    /**
     * volumeFilter is used as the volume id for both the tracked id and the target, and limitDate
     * goes to CountRecords.
     */
    public void updateConvertedEncrEcBlocksTime(ByteString volumeFilter, long limitDate, Callback callback) {
        dispatcher.submit(new CountRecords(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.UPDATE_CONVERTED_ENCR_EC_BLOCKS_TIME.toString(),
                        volumeFilter, VolumeId.toPrefixedString(volumeFilter.toStringUtf8())),
                volumeFilter, limitDate), callback);
    }



    /**
     * mappingType serves as the tracked id and, decoded as UTF-8, as the target; the request is
     * queued through dispatch with true.
     */
    public void resolveExternalLocation(ByteString mappingType, ByteString mappingId, Callback callback) {
        dispatcher.dispatch(new ResolveMapping(this, volumeName, taskPriority,
                transport.startOperation(MetadataTaskType.RESOLVE_EXTERNAL_LOCATION.toString(),
                        mappingType, VolumeId.toPrefixedString(mappingType.toStringUtf8())),
                mappingType, mappingId), callback, true);
    }

    /**
     * A volume subscribed to an update stream here (see {@link #subscribeToUpdateStream}) is left
     * alone by the tasks that change its files.
     */
    public boolean shouldSkipVolume(ByteString volumeId) throws ErrorResponseException {
        return store.isSubscribed(volumeId);
    }

    /**
     * @return true if currently subscribed to this volume
     */
    public boolean isSubscribed(ByteString volumeId) {
        // Reads the store directly, without queuing or tracking, and declares no checked
        // exception.
        return store.isSubscribed(volumeId);
    }
}
