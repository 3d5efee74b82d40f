/*
 * Runs the primary side of a replicated file: it first brings the primary up through a reset, then
 * serves writes, truncates, EC commits, freezes and reads, and sends each change to the peer
 * backups with a majority quorum. A reset starts in sendDeviceClassRequest. That method either
 * takes the fast path in runFullReset for a new file, or queries the peers' replica state and lets
 * ReplicaStateCallback continue into runInitReset. Both reset paths fill primaryState,
 * replicationState and epochTracker, which every later operation reads and changes, and each such
 * operation asserts that the started flag is set. Operations that only a backup may perform are
 * answered with backupNotAllowedError, and shutdown sets stateInvalid, which stops repair, purge
 * and object-load handling.
 */
package com.peldavik.data.replication2;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.FileLockHandle;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.replication4.BackupServiceClient;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.data.replication4.WriteResult;
import com.peldavik.data.dispatch.ExecutionPriority;
import com.peldavik.data.dispatch.ObjectLoader;
import com.peldavik.data.metadata.FileHandle;
import com.peldavik.data.metadata.FileLoadException;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.metadata.StorageStage;
import com.peldavik.data.metadata.ops.DiskObjectWriter;
import com.peldavik.foundation.ArrayMap;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability.Mode;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICE.ReadEcOptions;
import com.peldavik.proto.STORAGESERVICE.WriteRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ObjectVersion;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicaState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicatedFileLockList;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.util.AclPrinter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Replica operations for a replica in the PRIMARY role.
 */
public class PrimaryReplicaHandler implements ReplicaOperations {

    /**
     * Read by sendBackupState to choose the callback for the backup reset reply; it defaults to
     * false, so MissingObjectsLoadCallback is used unless the setting is turned on.
     */
    private static final BooleanConstant loadObjectsOnDemand =
            new BooleanConstant("data.replication.loadObjectsOnDemand", false);

    /**
     * Incremented in writeObject each time a non-free write past the last object number of a
     * non-appendable file is refused with the quota error.
     */
    private static final Counter primaryQuotaExceededMetric = new Counter("/osd/storage/primary_quota_limit_exceeded",
            Metrics.MetricDescription.Unit.NO_UNIT, "An append write failed because the users quota limit has been exceeded.");

    /**
     * Covers the whole primary reset; its timer is started at the top of sendDeviceClassRequest
     * and kept in resetTimer.
     */
    private static final LatencyHistogramMetric primaryResetLatency = new LatencyHistogramMetric(
            "/osd/replication/primary_reset", "total latency for the primary reset operation",
                LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
    /**
     * Its timer is started just before the peer state query and handed to ReplicaStateCallback.
     */
    private static final LatencyHistogramMetric primaryResetStateLatency = new LatencyHistogramMetric(
            "/osd/replication/primary_reset/get_state", "total latency for the primary reset operation get replica state step",
                LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
    /**
     * Its timer is started in runFullReset and handed to FastResetCallback along with the
     * completion handler.
     */
    static final LatencyHistogramMetric primaryResetInitBackupLatency = new LatencyHistogramMetric(
            "/osd/replication/primary_reset/init_backup", "total latency for the primary reset operation init backup step",
                LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
    final static LatencyHistogramMetric primaryResetFetchObjectsLatency = new LatencyHistogramMetric(
            "/osd/replication/primary_reset/fetch_objects", "total latency for the primary reset operation fetch object step",
                LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    /**
     * Incremented when sendDeviceClassRequest treats the file as new and goes straight to
     * runFullReset instead of querying the peers.
     */
    private static final Counter fastResetCount = new Counter("/osd/replication/primary_fast_reset_initialization",
    Metrics.MetricDescription.Unit.NO_UNIT, "Number of times the a primary reset took the fast path.");

    /**
     * Incremented when a standalone or piggy-backed truncate carries a truncate epoch older than
     * the primary's; such a request is answered with the current write response, not an error.
     */
    private static final Counter reorderedTruncatesMetric = new Counter("/osd/replication/reordered_truncates",
    Metrics.MetricDescription.Unit.NO_UNIT, "Number of reorderings seen on concurrent truncate operations");
    /**
     * Incremented by ignoreRepeatedTruncate for each truncate whose epoch equals the current one.
     */
    private static final Counter retriedTruncatesMetric = new Counter("/osd/replication/retried_truncates",
    Metrics.MetricDescription.Unit.NO_UNIT, "Number of retried truncate operations");

    /**
     * Returned by resetBackup, writeReplicaObject, writeStripe, replayOperations,
     * updateReplicaList, initializeBackup, resizeQuorum, truncateRange and truncateObject, which a
     * primary refuses.
     */
    private static final ErrorResponse backupNotAllowedError = ErrorResponses.getErrorResponse(ErrorType.RETRY_OTHER_IMMEDIATELY, "Backup operation not allowed on primary.");
    /**
     * Sent by removeObject when primaryState cannot supply truncate log entries since the
     * requested commit id.
     */
    private static final ErrorResponse truncateLogUnavailableError = ErrorResponses.getErrorResponse(ErrorType.RETRY_OTHER_IMMEDIATELY, "Truncate log version not available locally.");
    /**
     * Sent by runInitReset when the collected responses hold no entry for this device.
     */
    private static final ErrorResponse noLocalResponseError = ErrorResponses.getErrorResponse(ErrorType.RETRY_OTHER_IMMEDIATELY, "No local response available.");
    final static ErrorResponse checksumMismatchError = ErrorResponses.getErrorResponse(ErrorType.OBJECT_CHECKSUM_MISMATCH, "object has persistent CRC errors and cannot be recovered from other replicas");
    /**
     * Used by writeObject when a free request's truncate epoch differs from the primary's in
     * either direction.
     */
    private final static ErrorResponse truncateEpochMismatchError = ErrorResponses.getErrorResponse(ErrorType.CONCURRENT_MODIFICATION, "Truncate epoch does not meet the expectation.");

    /**
     * Passed by queryObjects as the required acknowledgement count of its forced backup reset.
     */
    private static final int zeroValue = 0;
    private static final int oneValue = 1;

    final static ImmutableSet recoverableErrorTypes = ImmutableSet.of(ErrorType.OUT_OF_QUOTA,
            ErrorType.OBJECT_VERSION_MISMATCH,
            ErrorType.DEVICE_FULL,
            ErrorType.COMMIT_ID_MISMATCH,
            ErrorType.QUEUE_FULL,
            ErrorType.BLOCK_VERSION_MISMATCH,
            ErrorType.INVALID_ARGUMENTS,
            ErrorType.INCONSISTENT_FILESIZE,
            ErrorType.INTERNAL_SERVER_ERROR);

    /**
     * Receives replica errors through reportFileError, which reportError and thus every
     * epochTracker failure path use.
     */
    private final ReplicationStage replicaSetManager;
    /**
     * Fetches objects listed in replicationState before partial writes, reads, commits and
     * extending truncates can use them, and is told the new last object after every shrinking
     * truncate.
     */
    final ObjectLoader objectRepairer;
    /**
     * Carries every message to the peers: state queries, backup initialization, updates,
     * truncates, EC commits, freezes and forced resets.
     */
    final BackupServiceClient backupSender;
    /**
     * Incremented by readObjectEc each time a read hits a locally missing object and is served
     * through objectRepairer.
     */
    private final Counter3 localRepairCounter;
    /**
     * Asserted false by the reset methods and true by the operational methods; isReady also
     * requires it.
     */
    volatile boolean started;
    /**
     * Replicated file state built during a reset: epochs, file size, object versions, commit ids,
     * truncate log and frozen flag. It stays null until runFullReset or runInitReset runs;
     * getPrimaryEpoch maps null to 0 and onObjectLoaded rejects loads with RETRY.
     */
    volatile ReplicatedFileState primaryState;
    /**
     * Objects the primary still lacks locally. It is EMPTY after the fast reset, built from the
     * local response in runInitReset, shrunk by onObjectLoaded and cut back by discardMissingAbove
     * after truncates.
     */
    volatile MissingObjectsState replicationState;

    /**
     * Hands out versions for writes (reserveRange) and for truncates and commits (nextVersion),
     * and is seeded from the primary epoch. Its ErrorResponseException of type
     * RETRY_OTHER_IMMEDIATELY is also reported to the replica set manager.
     */
    private EpochCounter epochTracker;
    /**
     * Timer for the whole reset, started when sendDeviceClassRequest begins.
     */
    BucketedTimer resetTimer;

    /**
     * Set by shutdown. It makes isReady false and makes repairObject, purgeTruncateLog and
     * onObjectLoaded stop early.
     */
    volatile boolean stateInvalid;

    /**
     * Stores only the collaborators; the state fields stay null until one of the reset paths runs.
     */
    PrimaryReplicaHandler(ReplicationStage replicaSetManager,
            BackupServiceClient backupSender,
            ObjectLoader objectRepairer,
            Counter3 localRepairCounter) {
        this.replicaSetManager = replicaSetManager;
        this.backupSender = backupSender;
        this.objectRepairer = objectRepairer;
        this.localRepairCounter = localRepairCounter;
    }

    @Override
    public ReplicaRole getReplicaState() {
        return ReplicaRole.PRIMARY;
    }

    /**
     * Entry point of the reset. If upgradeToWriteLock(true) succeeds, the file is treated as new
     * and runFullReset takes the fast path. Otherwise the peers are asked for their replica state
     * and ReplicaStateCallback continues the reset with the replica set version captured here.
     */
    @Override
    public void sendDeviceClassRequest(GlobalTypes.DeviceClass deviceClass,
            ReplicationFileRef fileRef, CompletionHandler handler, Task task) {
        // A reset must run before the handler starts, because both reset paths assert that the
        // state fields are still null.
        assert !started;

        long replicaSetVersion = fileRef.getFile().getReplicaSetVersion();
        resetTimer = primaryResetLatency.startTimer();

        ExecutionContext.logTraced("ReplSt:PrimOpH:loadState");
        // The try-with-resources closes the file reference on both the fast-path return and the
        // fall-through to the peer query.
        try (FileLockHandle fileLock = fileRef.getFile().createReference()) {
            if (fileLock.upgradeToWriteLock(true)) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "New file, skip full reset (f:%s)",
                        fileRef.getFile().getFileId());
                fastResetCount.increment();
                runFullReset(deviceClass, fileRef, replicaSetVersion, handler, task);
                return;
            }
        }

        List<DeviceTarget> replicas = fileRef.getFile().getPeers();
        // A null peer list marks a deleted file throughout this class and is answered with
        // primaryDeletedError.
        if (replicas == null) {
            handler.submitError(primaryDeletedError, task.getContext());
            return;
        }

        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Request replica state (f:%s)",
                fileRef.getFile().getFileId());

        BucketedTimer getStateLatencyTimer = primaryResetStateLatency.startTimer();
        // getPeers excludes this device, so one is added; with two peers the set has 3 members and
        // quorumSize(3) = 2 responses are required.
        int replicaSetSize = replicas.size() + 1; // include self
        backupSender.queryReplicaState(fileRef.getFile(), replicas, quorumSize(replicaSetSize),
                true, new ReplicaStateCallback(this, getStateLatencyTimer, fileRef,
                        handler, deviceClass, replicaSetVersion, replicaSetSize, task), task);
    }

    /**
     * Fast reset for a new file: it builds a fresh state with nothing missing, sends the new
     * primary epoch to each peer, and completes the local share through sendIndexedRetry.
     * FastResetCallback runs once the EpochInitializer has the acknowledgements it needs.
     */
    private void runFullReset(GlobalTypes.DeviceClass deviceClass, ReplicationFileRef fileRef,
            long replicaSetVersion, CompletionHandler handler, Task task) {
        assert !started;
        assert epochTracker == null;
        assert primaryState == null;

        // primaryState must exist before epochTracker, which is seeded from its primary epoch.
        primaryState = new ReplicatedFileState(deviceClass, fileRef.getFile().getLockManager(), 1);
        replicationState = MissingObjectsState.EMPTY;
        epochTracker = new EpochCounter(primaryState.getPrimaryEpoch());

        // This path checks deletion with its own call to getPeers before any message is sent.
        List<DeviceTarget> replicas = fileRef.getFile().getPeers();
        if (replicas == null) {
            handler.submitError(primaryDeletedError, task.getContext());
            return;
        }

        BucketedTimer completeInitLatencyTimer = primaryResetInitBackupLatency.startTimer();
        int numReplicas = replicas.size();

        // Required acks exclude the local primary: with 2 peers quorumSize(3) - 1 = 1 peer ack is
        // needed, and with none quorumSize(1) - 1 = 0.
        EpochInitializer initializer = new EpochInitializer(fileRef.getFile().getFileId(),
                numReplicas, quorumSize(numReplicas + 1) - 1 /* exclude local primary */,
                new FastResetCallback(this, completeInitLatencyTimer, fileRef, handler,
                        replicaSetVersion));

        ReplicationFileRef replFileRef = null;
        try {
            // A replication reference is taken only when there is a peer to message; with no peers
            // the loop below does not run and replFileRef stays null.
            if (!replicas.isEmpty()) {
                replFileRef = fileRef.getFile().acquireReplicationRef(false);
            }

            // Every peer gets the same message, carrying only the new primary epoch.
            BackupInitializationState initMessage = BackupInitializationState.newBuilder()
                    .setPrimaryEpoch(primaryState.getPrimaryEpoch())
                    .build();
            for (DeviceTarget replica : replicas) {
                backupSender.sendBackupInitializationTo(replFileRef.getFile(), initMessage, replica,
                        initializer.createReplicaCallback(replica), task);
            }
        } finally {
            // The finally block releases the replication reference even if a send throws.
            if (replFileRef != null) {
                replFileRef.close();
            }
        }

        // Local completion goes through sendIndexedRetry even with zero peers, so the callback fires
        // without any remote acks.
        backupSender.sendIndexedRetry(fileRef.getFile(), primaryState.getPrimaryEpoch(),
                initializer.getLocalPrimary(), task.getContext());
    }

    /**
     * Full reset driven by the ReplicaState responses, keyed by device. It merges them into
     * primaryState and fails if no primary epoch can be recovered. It then applies the replicated
     * lock list, sends each peer a backup initialization state built from that peer's response,
     * builds the missing-object view from the local response, and resets the backups through
     * sendBackupState.
     */
    void runInitReset(GlobalTypes.DeviceClass deviceClass, ReplicationFileRef fileRef,
            long replicaSetVersion, CompletionHandler handler, ArrayMap responses,
            int totalReplicaCount, Task task) {
        assert !started;
        assert epochTracker == null;
        assert primaryState == null;

        ExecutionContext.logTraced("ReplSt:PrimOpH:initReset");
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Primary initiated local reset (f:%s responses:%d)", fileRef.getFile().getFileId(), responses.size());
        }

        // The local response is required because replicationState is later built from it by
        // buildResetView.
        ReplicaState myResponse = (ReplicaState) responses.get(fileRef.getFile().getDeviceTarget());
        if (myResponse == null) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "No local response available: %s", fileRef.getFile());
            handler.submitError(noLocalResponseError, task.getContext());
            return;
        }

        // The last argument is true only when every member answered, i.e. responses.size() equals
        // totalReplicaCount.
        primaryState = new ReplicatedFileState(deviceClass, fileRef.getFile().getFileId(), fileRef.getFile().getLockManager(),
                responses.values(), responses.size() == totalReplicaCount);
        if (!primaryState.hasPrimaryEpoch()) {
            // no primary epoch on the local replica and no epoch record on other replicas
            List<DeviceTarget> remoteReplicas = new ArrayList<>(responses.size() - 1);
            for (DeviceTarget remoteReplica : (Iterable<DeviceTarget>) responses.keys()) {
                if (!remoteReplica.equals(fileRef.getFile().getDeviceTarget())) {
                     assert !remoteReplicas.contains(remoteReplica) : "duplicate response from " + remoteReplica;
                    remoteReplicas.add(remoteReplica);
                }
            }

            ErrorResponse msg;
            // With no remote answers the loss is in local metadata and is reported as a checksum
            // mismatch; otherwise no answering replica had an epoch, which is reported as
            // MAJORITY_INACCESSIBLE.
            if (remoteReplicas.isEmpty()) {
                msg = ErrorResponses.getErrorResponse(ErrorType.OBJECT_CHECKSUM_MISMATCH, "UNRECOVERABLE DATA CORRUPTION. Metadata was corrupted for file %s on device %s.",
                        fileRef.getFile().getFileId(), fileRef.getFile().getDeviceTarget());
            } else {
                msg = ErrorResponses.getErrorResponse(ErrorType.MAJORITY_INACCESSIBLE,
                        "UNRECOVERABLE DATA CORRUPTION. Master epoch was corrupted on all replicas! Please " +
                        "fix by recovering primary epoch from object versions. " +
                        "Affected fileId: %s, device: %s, remote devices: %s",
                        fileRef.getFile().getFileId(), fileRef.getFile().getDeviceTarget(),
                        remoteReplicas);
            }
            Logging.logMessage(Logging.LEVEL_ERROR, this, msg.getErrorMessage());
            handler.submitError(msg, task.getContext());
            return;
        }

        // The tracker is seeded only after a primary epoch is known to exist.
        epochTracker = new EpochCounter(primaryState.getPrimaryEpoch());

        ReplicatedFileLockList lockList = primaryState.getLocks();
        if (lockList != null) {
            // The lock list is applied to the local file data before the assertion compares its
            // version's primary epoch with the new one.
            fileRef.getFile().getFileData().applyReplicatedState(lockList);
            assert EpochCounter.primaryEpochOf(lockList.getVersion()) < primaryState.getPrimaryEpoch() :
                    String.format("Primary epoch (%d) too low for lock list (version %d, epoch %d)",
                            primaryState.getPrimaryEpoch(), lockList.getVersion(),
                            EpochCounter.primaryEpochOf(lockList.getVersion()));
        }

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "New primary epoch (f:%s primary_epoch:%d count:%d)",
                    fileRef.getFile().getFileId(), primaryState.getPrimaryEpoch(), primaryState.getPrimaryEpochCount());
        }

        List<DeviceTarget> replicas = fileRef.getFile().getPeers();
        if (replicas == null) {
            handler.submitError(primaryDeletedError, task.getContext());
            return;
        }

        int numReplicas = replicas.size();
        int requiredAcks = 0;

        // Acks are awaited only while fewer members than a majority hold the epoch: with 4 peers
        // quorumSize(5) = 3, so a count of 2 needs 3 - 1 = 2 peer acks and a count of 3 needs
        // none.
        if (primaryState.getPrimaryEpochCount() < quorumSize(numReplicas + 1)) {
            // wait for replica acks if the new primary epoch has not yet reached a majority
            requiredAcks = quorumSize(numReplicas + 1) - 1 /* exclude local primary */;
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Master epoch requires quorum ack (f:%s up-to-date:%d)",
                        fileRef.getFile().getFileId(), primaryState.getPrimaryEpochCount());
            }
        }

        // Here the completion handler itself is given to the initializer, while runFullReset wraps
        // it in FastResetCallback.
        EpochInitializer initializer = new EpochInitializer(fileRef.getFile().getFileId(),
                numReplicas, requiredAcks, handler);

        ReplicationFileRef replFileRef = null;
        try {
            ArrayMap<DeviceTarget, BackupInitializationState> replicaStates;
            // With no peers an empty map is used and no replication reference is acquired, so
            // replFileRef stays null and the loop does not run.
            if (replicas.isEmpty()) {
                replicaStates = ArrayMap.empty();
            } else {
                replFileRef = fileRef.getFile().acquireReplicationRef(false);
                replicaStates = new ArrayMap<>(replicas.size());
                for (DeviceTarget replica : replicas) {
                    // A peer with no response gets a state built from the default ReplicaState
                    // instance.
                    replicaStates.put(replica, primaryState.createBackupInitState(
                            (ReplicaState) responses.getOrDefault(replica,
                                    ReplicaState.getDefaultInstance())));
                }
            }

            for (Map.Entry<DeviceTarget, BackupInitializationState> state : replicaStates) {
                backupSender.sendBackupInitializationTo(replFileRef.getFile(), state.getValue(),
                        state.getKey(), initializer.createReplicaCallback(state.getKey()), task);
            }
        } finally {
            if (replFileRef != null) {
                replFileRef.close();
            }
        }

        // This must be set before sendBackupState, which reads replicationState.getBackupState().
        replicationState = primaryState.buildResetView(myResponse);
        // PrimaryInitCallback receives the initializer, the peer list and the replica set version
        // to continue the reset once the local backup reset replies.
        sendBackupState(fileRef, new PrimaryInitCallback(this, fileRef, initializer,
                replicas, task, replicaSetVersion), task.getContext());
    }

    /**
     * Sends the computed backup state through resetBackup. The branches differ only in the
     * callback: LocalResetCallback when objects load on demand, and MissingObjectsLoadCallback
     * otherwise.
     */
    private void sendBackupState(ReplicationFileRef fileRef, ResponseSink handler,
            ExecutionPolicy policy) {
        assert !started;

        if (loadObjectsOnDemand.get()) {
            backupSender.resetBackup(fileRef.getFile(), replicationState.getBackupState(),
                    new LocalResetCallback(this, fileRef, handler),
                    policy);
        } else {
            backupSender.resetBackup(fileRef.getFile(), replicationState.getBackupState(),
                    new MissingObjectsLoadCallback(this, fileRef, handler), policy);
        }
    }

    /**
     * Primary write path. Checks run in a fixed order: truncate epoch for free writes, frozen
     * state, client version, deletion, quota and EC commit id. Piggy-backed truncates go to
     * writeWithTruncate. An ObjectWrite is then built with versions from epochTracker, and
     * unaligned or deallocate-past-EOF writes are rejected. A missing object is fetched first for
     * partial writes, and only then is primaryState updated and the update sent with a majority
     * quorum.
     */
    @Override
    public void writeObject(ReplicationFileRef fileRef,
            long objNo,
            boolean tailWrite,
            boolean repair,
            boolean isAppendMode,
            boolean lease,
            boolean free,
            List commitAcl,
            ReusableBuffer dataBuffer,
            EcCommitOptions ecCommitOptions,
            OSDWriteResponse curVersion,
            WriteRequest.TruncateParameter truncateParam,
            CompletionHandler handler,
            Task task) {
        assert started;
        assert objNo >= 0;

        if (free && (primaryState.getTruncateEpoch() != curVersion.getTruncateEpoch())) {
        	handler.submitError(truncateEpochMismatchError, task.getContext());
        	return;
        }

        // repair writes are allowed on frozen files
        boolean isRepairWrite = (ecCommitOptions != null && ecCommitOptions.isRepairOverwrite());
        // Free writes and EC repair overwrites pass on frozen files; every other write is refused.
        if (!free && !isRepairWrite && primaryState.isFrozen()) {
            handler.submitError(ErrorResponses.getErrorResponse(ErrorType.FILE_IS_FROZEN,
                    "File %s is frozen and must not be written.", fileRef.getFile().getFileId()),
                    task.getContext());
            return;
        }

        // A null result means the client's version is accepted; any error is returned to the
        // client unchanged.
        ErrorResponse errorResponse = primaryState.validateWriteResponse(curVersion);
        if (errorResponse != null) {
            handler.submitError(errorResponse, task.getContext());
            return;
        }

        List<DeviceTarget> replicas = fileRef.getFile().getPeers();
        if (replicas == null) {
            handler.submitError(primaryDeletedError, task.getContext());
            return;
        }

        // On a non-appendable file a non-free write to an object beyond the last one is refused;
        // writes within the existing objects still pass.
        if (!free && fileRef.getFile().isNotAppendable() && objNo > primaryState.getLastObjectNumber()) {
            primaryQuotaExceededMetric.increment();
            handler.submitError(StorageStage.quotaExceededError, task.getContext());
            return;
        }

        boolean isEcRepairOverwriteWrite = (ecCommitOptions != null && ecCommitOptions.isRepairOverwrite());
        // Commit id staleness is checked per object, and repair overwrites skip the check.
        if (ecCommitOptions != null && !isEcRepairOverwriteWrite
                && primaryState.isCommitIdStale(objNo, ecCommitOptions.getCommitId())) {
            handler.submitError(ErrorResponses.getErrorResponse(ErrorType.CONCURRENT_MODIFICATION,
                            "Received outdated EC object commit ID %d during write for file '%s' (o:%d)",
                            ecCommitOptions.getCommitId(), fileRef.getFile().getFileId(), objNo),
                            task.getContext());
            return;
        }

        // A true result means writeWithTruncate has already answered the handler, so this method
        // must stop.
        if (writeWithTruncate(fileRef, objNo, commitAcl, dataBuffer, truncateParam, ecCommitOptions,
                isAppendMode, replicas, handler, task)) {
            return;
        }

        ObjectWrite obj;
        try {
            // reserveRange takes one version per entry of commitAcl; any ErrorResponseException
            // from the tracker or from ObjectWrite lands in the catch below.
            obj = new ObjectWrite(objNo, commitAcl,
                    fileRef.getFile().getLockManager(), epochTracker.reserveRange(commitAcl.size()),
                    dataBuffer, lease);
        } catch (ErrorResponseException e) {
            // Only RETRY_OTHER_IMMEDIATELY errors are also reported to the replica set manager;
            // every error is still returned to the client.
            if (e.getErrorType() == ErrorType.RETRY_OTHER_IMMEDIATELY) {
                reportError(fileRef, e.getErrorResponse(), task.getContext());
            }

            handler.submitError(e.getErrorResponse(), task.getContext());
            return;
        }

        // The alignment check uses the current file size; free requests are asserted never to
        // reach this branch.
        if (primaryState.isWriteUnaligned(obj)) {
            assert !free : "unexpected unaligned merge write";

            handler.submitError(ErrorResponses.getErrorResponse(ErrorType.CONCURRENT_MODIFICATION,
                    "Received non-aligned block write for file '%s' (s:%d o:%d b#:%d bs:%d byte_count:%d): %s",
                    fileRef.getFile().getFileId(), primaryState.getFileSize(), obj.getObjectNumber(),
                    obj.getLastBlock().getNumber(), obj.getLastBlock().getLength(),
                    dataBuffer.remaining(), AclPrinter.format(commitAcl)), task.getContext());
            return;
        }

        // A write that deallocates any block may not extend the file.
        if (obj.isAnyDeallocated() && primaryState.isWriteExtendingFile(obj)) {
            handler.submitError(ErrorResponses.getErrorResponse(ErrorType.CONCURRENT_MODIFICATION,
                    "Deallocate behind EoF is not supported for file %s with current size of %d bytes.",
                    fileRef.getFile().getFileId(), primaryState.getFileSize()), task.getContext());
            return;
        }

        // -1 is recorded for a full-object write; a partial write records the current version,
        // used both for fetching and by the backups.
        final long objVersion = obj.isFullObject() ? -1L
                : primaryState.getObjectVersion(objNo);

        // a partial write of a locally missing object needs the object first
        if (!obj.isFullObject() && replicationState.containsObject(objNo)) {
            // An object listed as missing has a recorded version, so -1 is asserted impossible
            // here.
            assert objVersion != -1L;
            // FetchedWriteCallback receives every argument of the request so the write can
            // continue once the object has been fetched.
            objectRepairer.fetchObject(fileRef.getFile(), objNo, objVersion,
                    new FetchedWriteCallback(this, fileRef, handler, objNo, tailWrite,
                            repair, isAppendMode, lease, free, commitAcl, dataBuffer,
                            ecCommitOptions, curVersion, truncateParam, task), task.getContext());
            return;
        }

        // now propose changes to local state for real: the object's version and the size written
        if (ecCommitOptions != null && !isEcRepairOverwriteWrite) {
            // Only non-repair EC writes mark the file dirty, and verifyObjectVersion refuses to
            // freeze a dirty file.
            primaryState.markDirty();
        }
        // Non-EC writes record commit id 0.
        primaryState.writeObjectVersion(objNo, obj.getObjectVersion(),
                (ecCommitOptions == null) ? 0 : ecCommitOptions.getCommitId(), isEcRepairOverwriteWrite);
        // The size grows only when the write carries data; an empty or fully deallocated write
        // leaves it unchanged.
        if (!obj.isEmpty() && !obj.isAllDeallocated()) {
            primaryState.advanceFileSize(objNo, obj.getWrittenSize());
        }

        // primaryState already holds the new version and size before any peer acknowledges;
        // WriteReplicationCallback completes the request.
        backupSender.sendUpdate(fileRef.getFile(), true, replicas, quorumSize(replicas.size() + 1),
                obj, objVersion, primaryState.getTruncateLogVersion(), -1L,
                tailWrite, repair, isAppendMode, lease, free,
                dataBuffer, ecCommitOptions, primaryState.getPrimaryEpoch(),
                new WriteReplicationCallback(this, ecCommitOptions, obj, free,
                isEcRepairOverwriteWrite, handler, task, fileRef), task);
    }

    // returns true if the write + truncate operation is completed, whether success or failure
    private boolean writeWithTruncate(ReplicationFileRef fileRef, long objNo,
            List commitAcl, ReusableBuffer dataBuffer,
            WriteRequest.TruncateParameter truncateParam,
            EcCommitOptions ecCommitOptions,
            boolean isAppendMode,
            List<DeviceTarget> backups,
            CompletionHandler handler,
            Task task) {
        // no piggy-backed truncate
        if (truncateParam == null) {
            return false;
        }

        // The truncate size must map, through objectNumberForSize, to the object being written.
        final long truncateSize = truncateParam.getNewFileSize();

        // Zero is refused for the combined form; the request ends here with the error.
        if (truncateSize == 0) {
            handler.submitError(ErrorResponses.getErrorResponse(ErrorType.INVALID_ARGUMENTS, "Invalid file size for write and truncate \'0\'."),
                    task.getContext());
            return true;
        }

        // the piggy-backed truncate must target the written object
        if (objNo != primaryState.objectNumberForSize(truncateSize)) {
            handler.submitError(ErrorResponses.getErrorResponse(ErrorType.INVALID_ARGUMENTS, "Invalid piggy-back truncate not targeted at the updated object (o: %d, size: %d", objNo, truncateSize),
                    task.getContext());
            return true;
        }

        // The truncate epoch is compared with the primary's: older is answered as reordered, equal
        // is treated as a retry, and newer proceeds.
        final long truncateEpoch = truncateParam.getTruncateEpoch();

        // client truncate epoch out of date
        if (truncateEpoch < primaryState.getTruncateEpoch()) {
            reorderedTruncatesMetric.increment();
            handler.handleObject(primaryState.buildWriteResponse(), task.getContext());
            return true;
        }

        // repeated truncate; repair calls are not exempted
        if (truncateEpoch == primaryState.getTruncateEpoch() && !(ecCommitOptions != null && ecCommitOptions.isRepairOverwrite())) {
            ignoreRepeatedTruncate(fileRef, truncateEpoch, truncateSize, objNo, backups, handler,
                    task);
            return true;
        }

        final long truncateVersion;
        try {
            // A failure to draw a version ends the request, and RETRY_OTHER_IMMEDIATELY is also
            // reported.
            truncateVersion = epochTracker.nextVersion();
        } catch (ErrorResponseException e) {
            if (e.getErrorType() == ErrorType.RETRY_OTHER_IMMEDIATELY) {
                reportError(fileRef, e.getErrorResponse(), task.getContext());
            }
            handler.submitError(e.getErrorResponse(), task.getContext());
            return true;
        }

        final ObjectWrite obj;
        try {
            // Unlike writeObject, this ObjectWrite receives epochTracker itself rather than a
            // reserved range, and its lease flag is false.
            obj = new ObjectWrite(objNo, commitAcl, fileRef.getFile().getLockManager(), epochTracker, dataBuffer, false);
        } catch (ErrorResponseException e) {
            if (e.getErrorType() == ErrorType.RETRY_OTHER_IMMEDIATELY) {
                reportError(fileRef, e.getErrorResponse(), task.getContext());
            }
            handler.submitError(e.getErrorResponse(), task.getContext());
            return true;
        }

        // A non-EC write+truncate without an expected block version is refused.
        if (!obj.hasExpectedBlockVersion() && ecCommitOptions == null) {
            handler.submitError(ErrorResponses.getErrorResponse(ErrorType.INVALID_ARGUMENTS,
                    "Unconditional write + truncate combination is not supported."), task.getContext());
            return true;
        }

        if (obj.isAnyDeallocated() && primaryState.isWriteExtendingFile(obj)) {
            handler.submitError(ErrorResponses.getErrorResponse(ErrorType.INVALID_ARGUMENTS,
                    "Deallocate behind EoF is not supported for file %s with size %d.",
                    fileRef.getFile().getFileId(), primaryState.getFileSize()), task.getContext());
            return true;
        }

        // now propose changes to local state for real
        if (ecCommitOptions != null && !ecCommitOptions.isRepairOverwrite()) {
            // As in writeObject, only non-repair EC requests mark the file dirty.
            primaryState.markDirty();
        }

        final long oldObjVersion = obj.isFullObject() ? -1L : primaryState.getObjectVersion(objNo);
        // Three cases: at or above the current size the truncate log is extended; below it,
        // isSameBlock selects appendTruncateExtend; otherwise the file is cut back to an object.
        if (truncateSize >= primaryState.getFileSize()) {
            primaryState.extendTruncateLog(objNo, obj.getObjectVersion(),
                    (ecCommitOptions == null) ? 0 : ecCommitOptions.getCommitId(),
                    truncateSize, truncateEpoch, ecCommitOptions != null && ecCommitOptions.isRepairOverwrite());
        } else {
            if (primaryState.isSameBlock(truncateSize)) {
                primaryState.appendTruncateExtend(objNo, obj.getObjectVersion(),
                        (ecCommitOptions == null) ? 0 : ecCommitOptions.getCommitId(),
                         truncateSize, truncateEpoch, ecCommitOptions != null && ecCommitOptions.isRepairOverwrite());
            } else {
                assert truncateSize < primaryState.getFileSize();
                long lastObjectNumber = primaryState.truncateToObject(truncateVersion,
                        truncateSize, truncateEpoch, obj, (ecCommitOptions == null) ? 0 : ecCommitOptions.getCommitId(), ecCommitOptions != null && ecCommitOptions.isRepairOverwrite());
                // Objects above the new last object leave the missing set, and objectRepairer is
                // told the new last object.
                replicationState.discardMissingAbove(lastObjectNumber);
                objectRepairer.updateFileVersion(fileRef.getFile(), lastObjectNumber);
            }
        }

        // This send takes no peer list; the peers go to WriteTruncateCallback together with the
        // old version and truncate values.
        backupSender.sendObjectWrite(fileRef.getFile(), oldObjVersion, truncateSize, truncateEpoch,
                primaryState.getTruncateLog(), obj, dataBuffer, ecCommitOptions,
                isAppendMode, primaryState.getPrimaryEpoch(),
                new WriteTruncateCallback(this, backups, handler, fileRef, oldObjVersion,
                        truncateSize, truncateEpoch, obj, dataBuffer, ecCommitOptions, objNo, task),
                task.getContext());

        return true;
    }

    /**
     * The primary refuses forced backup resets; the request is only logged at debug level before
     * the error is returned.
     */
    @Override
    public void resetBackup(ReplicationFileRef fileRef,
            BackupResetState resetState,
            ExecutionPriority priority,
            ResponseSink handler,
            ExecutionPolicy task) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "primary received backup force reset request (f:%s)",
                    fileRef.getFile().getFileId());
        }

        handler.submitError(backupNotAllowedError, task);
    }

    /**
     * Writes addressed to a backup replica are refused on the primary.
     */
    @Override
    public void writeReplicaObject(ReplicationFileRef fileRef,
            ObjectWrite obj,
            long bufferChecksum,
            long expectedObjectVersion,
            long expectedCommitId,
            boolean isRepair,
            boolean isTailWrite,
            boolean isAppendMode,
            boolean isLease,
            ReusableBuffer dataBuffer,
            EcCommitOptions ecCommitOptions,
            int primarEpoch,
            ResponseSink handler,
            Task task) {
        handler.submitError(backupNotAllowedError, task.getContext());
    }

    /**
     * Stripe writes are a backup operation and are refused here.
     */
    @Override
    public void writeStripe(ReplicationFileRef fileRef,
            long stripeOffset,
            long lastObjectNumber,
            long stripeSize,
            List devices,
            ObjectWrite obj,
            ReusableBuffer stripeBuffer,
            EcCommitOptions commitOptions,
            int primaryEpoch,
            ResponseSink handler,
            ExecutionPolicy task) {
        handler.submitError(backupNotAllowedError, task);
    }

    /**
     * On a frozen file the current write response is returned as success without contacting the
     * peers; otherwise a sync is sent with a majority quorum.
     */
    @Override
    public void deleteObject(ReplicationFileRef fileRef, ResponseSink handler,
            ExecutionPolicy policy) {
        assert started;

        if (primaryState.isFrozen()) {
            handler.submit(primaryState.buildWriteResponse(), policy);
            return;
        }

        List<DeviceTarget> replicas = fileRef.getFile().getPeers();
        if (replicas == null) {
            handler.submitError(primaryDeletedError, policy);
            return;
        }

        backupSender.sendSyncFile(fileRef.getFile(), replicas, quorumSize(replicas.size() + 1),
                new WriteReplicationCallback(this, handler), policy);
    }

    /**
     * True only after the handler has started and before shutdown has run.
     */
    @Override
    public boolean isReady() {
        return !stateInvalid && started;
    }


    /**
     * EC read path. The capability mode must match the frozen state both ways, and the client
     * version must be accepted. A locally missing object is served through objectRepairer;
     * otherwise sendEcRead reads it with the primary epoch.
     */
    @Override
    public void readObjectEc(ReplicationFileRef fileRef, long objNo,
            long objectVersion, int version, boolean updateReadStats,
            boolean lease, ReadEcOptions readOptions,
            OSDWriteResponse currentVersion, Mode mode,
            ResponseSink responseSink, ExecutionPolicy execCtx) {
        assert started;

        // A frozen file accepts only READ_ONLY_FROZEN, and the next check refuses that mode on a
        // file that is not frozen.
        if (primaryState.isFrozen() && (mode != Mode.READ_ONLY_FROZEN)) {
            ErrorResponse error = ErrorResponses.getErrorResponse(ErrorType.FILE_IS_FROZEN,
                    "File %s is frozen and can only be accessed using a capability of mode %s (got: %s).",
                    fileRef.getFile().getFileId(), Mode.READ_ONLY_FROZEN, mode);
            responseSink.submitError(error, execCtx);
            return;
        }

        if (!primaryState.isFrozen() && (mode == Mode.READ_ONLY_FROZEN)) {
            ErrorResponse error = ErrorResponses.getErrorResponse(ErrorType.FILE_IS_NOT_FROZEN,
                    "File %s is not frozen, but assumed frozen by the client.",
                    fileRef.getFile().getFileId());
            responseSink.submitError(error, execCtx);
            return;
        }

        ErrorResponse errorResponse = primaryState.validateWriteResponse(currentVersion);
        if (errorResponse != null) {
            responseSink.submitError(errorResponse, execCtx);
            return;
        }

        // The missing object is fetched at the primary's recorded version, and the caller's
        // version arguments are passed along.
        if (replicationState.containsObject(objNo)) {
            localRepairCounter.increment();
            objectRepairer.fetchObjectVersioned(fileRef.getFile(), objNo,
                    primaryState.getObjectVersion(objNo),
                    objectVersion, version, responseSink, execCtx);
            return;
        }

        backupSender.sendEcRead(fileRef.getFile(), objNo, objectVersion,
                version, updateReadStats, lease, readOptions,
                primaryState.getPrimaryEpoch(),
                new ReadEcCallback(this, responseSink, fileRef, objNo, objectVersion, version),
                execCtx);
    }

    /**
     * Recovers a local object from the peers at its recorded version through CrcRecoveryCallback.
     * A recorded version of 0 cannot be fetched: a deleted file returns primaryDeletedError, a
     * file without peers returns ENTITY_UNREADABLE, and otherwise a storage error is reported and
     * returned.
     */
    private void repairObject(ReplicationFileRef fileRef,
            long objNo,
            long objectVersion,
            int objectChecksum,
            ResponseSink responseSink,
            ExecutionPolicy policy) {
        if (stateInvalid) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Primary:Repair object aborted, replicated file state is invalid (f:%s d:%s)",
                    fileRef.getFile().getFileId(), fileRef.getFile().getDeviceTarget());
            responseSink.submitError(replicaTerminatedError, policy);
            return;
        }

        final long version = primaryState.getObjectVersion(objNo);
        if (version == 0) {
            Collection<DeviceTarget> replicaSet = fileRef.getFile().getPeers();
            if (replicaSet == null) {
                if (Logging.isDebug()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "Error on deleted object, ignore (f:%s)",
                            fileRef.getFile().getFileId());
                }
                responseSink.submitError(primaryDeletedError, policy);
                return;
            } else if (replicaSet.isEmpty()) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "local object cannot be recovered from other replicas (f:%s o#:%d)",
                        fileRef.getFile().getFileId(), objNo);
                responseSink.submitError(ErrorResponses.getErrorResponse(ErrorType.ENTITY_UNREADABLE, "Object number %d with unknown version is not replicated.", objNo),
                        policy);
                return;
            }
            ErrorResponse errorResponse = ErrorResponses.getErrorResponse(ErrorType.STORAGE_ERROR, "local object number %d cannot be recovered on the flight because its version is unknown", objNo);
            reportError(fileRef, errorResponse, policy);
            responseSink.submitError(errorResponse, policy);
            return;
        }

        objectRepairer.fetchObjectVersioned(fileRef.getFile(), objNo, version,
                objectVersion, objectChecksum, new CrcRecoveryCallback(this, responseSink, fileRef, objNo), policy);
    }

    /**
     * Standalone truncate for system tasks. A shrinking truncate, or one to size 0, updates the
     * truncate log at once and sends it to the peers. An extending truncate first makes sure the
     * object holding the new EOF is present locally, then extends the log and sends a replica
     * action.
     */
    @Override
    public void syncObject(ReplicationFileRef fileRef,
            long newFileSize,
            long truncateEpoch,
            EcCommitOptions commitOptions,
            CompletionHandler handler,
            Task task) {
        assert started;
        assert newFileSize >= 0;
        assert truncateEpoch >= 0;
        assert task.isSystem();

        // repair overwrites may modify frozen files
        if ((commitOptions == null || !commitOptions.isRepairOverwrite()) && primaryState.isFrozen()) {
            handler.submitError(
                    ErrorResponses.getErrorResponse(ErrorType.FILE_IS_FROZEN, "File %s is frozen and must not be truncated.",
                            fileRef.getFile().getFileId()), task.getContext());
            return;
        }

        // An older truncate epoch means the request was overtaken; the current write response is
        // returned.
        if (truncateEpoch < primaryState.getTruncateEpoch()) {
            reorderedTruncatesMetric.increment();
            handler.handleObject(primaryState.buildWriteResponse(), task.getContext());
            return;
        }

        List<DeviceTarget> backups = fileRef.getFile().getPeers();
        if (backups == null) {
            handler.submitError(primaryDeletedError, task.getContext());
            return;
        }
        // The new file size is mapped to the object number that contains the new end of file.
        final long objectNumber = primaryState.objectNumberForSize(newFileSize);

        // The same epoch means a retried truncate, which is resent through ignoreRepeatedTruncate
        // unless it is a repair overwrite.
        if (truncateEpoch == primaryState.getTruncateEpoch() && !(commitOptions != null && commitOptions.isRepairOverwrite())) {
            ignoreRepeatedTruncate(fileRef, truncateEpoch, newFileSize, objectNumber, backups, handler,
                    task);
            return;
        }

        final long replicaSetVersion = fileRef.getFile().getReplicaSetVersion();

        final long truncateVersion;
        try {
            // A version is drawn for every truncate that reaches this point, whether it shrinks or
            // extends the file.
            truncateVersion = epochTracker.nextVersion();
        } catch (ErrorResponseException e) {
            if (e.getErrorType() == ErrorType.RETRY_OTHER_IMMEDIATELY) {
                reportError(fileRef, e.getErrorResponse(), task.getContext());
            }
            handler.submitError(e.getErrorResponse(), task.getContext());
            return;
        }

        final long oldFileSize = primaryState.getFileSize();
        // Size 0 is named explicitly, so truncating an empty file to 0 takes the shrink path; with
        // oldFileSize 0, 0 < 0 is false but newFileSize == 0 is true.
        if (newFileSize == 0 || newFileSize < oldFileSize) {
            // shrinking truncate: update the truncate log directly
            if (commitOptions != null && !commitOptions.isRepairOverwrite()) {
                primaryState.markDirty();
            }
            primaryState.truncateTo(truncateVersion, newFileSize, truncateEpoch, commitOptions);
            // After the shrink, objects above the EOF object stop counting as missing and
            // objectRepairer learns the new last object.
            replicationState.discardMissingAbove(objectNumber);
            objectRepairer.updateFileVersion(fileRef.getFile(), objectNumber);

            backupSender.sendTruncateShrink(fileRef.getFile(), backups,
                    quorumSize(backups.size() + 1), primaryState.getTruncateLog(), commitOptions,
                    primaryState.getPrimaryEpoch(),
                    new TruncateCallback(this, fileRef, backups, truncateVersion,
                            task, handler, replicaSetVersion), task);
            return;
        }

        // extending truncate
        assert newFileSize >= oldFileSize : "Not an extend truncate size " + newFileSize;
        // The old EOF object version and old truncate log version are captured before the log
        // changes and passed to ExtendTruncateCallback.
        long oldEofObjVersion = primaryState.getObjectVersion(objectNumber);
        long oldTruncateVersion = primaryState.getTruncateLogVersion();
        // A file of size 0 has no EOF object yet.
        boolean lastObjectExists = (oldFileSize != 0);

        // WriteCompletionCallback carries the truncate arguments so the extend can continue after
        // the fetch.
        if (replicationState.containsObject(objectNumber)) {
            objectRepairer.fetchObject(fileRef.getFile(), objectNumber, oldEofObjVersion,
                    new WriteCompletionCallback(this, fileRef, newFileSize, truncateEpoch,
                            commitOptions, handler, task), task.getContext());
            return;
        }

        // now propose changes to local state for real
        if (commitOptions != null && !commitOptions.isRepairOverwrite()) {
            primaryState.markDirty();
        }
        primaryState.extendTruncateLog(objectNumber, truncateVersion,
                (commitOptions == null) ? 0 : commitOptions.getCommitId(),
                 newFileSize, truncateEpoch, commitOptions != null && commitOptions.isRepairOverwrite());

        backupSender.sendReplicaAction(fileRef.getFile(), oldEofObjVersion, truncateVersion,
                truncateEpoch, newFileSize, commitOptions,
                primaryState.getPrimaryEpoch(),
                new ExtendTruncateCallback(this, fileRef, handler, objectNumber,
                        truncateVersion, oldEofObjVersion, oldTruncateVersion,
                        truncateEpoch, lastObjectExists, commitOptions, task), task.getContext());
    }

    /**
     * Handles a truncate with the current epoch without applying it. A different size is only
     * logged as a warning. Without peers the current write response is returned; otherwise the
     * peers get a forced backup reset carrying the truncate log and, when known, the EOF object's
     * version.
     */
    private void ignoreRepeatedTruncate(ReplicationFileRef fileRef, long truncateEpoch, long newFileSize, long objectNumber,
            List<DeviceTarget> backups, CompletionHandler handler, Task task) {
        assert truncateEpoch == primaryState.getTruncateEpoch();
        retriedTruncatesMetric.increment();

        if (newFileSize != primaryState.getFileSize()) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Repeated truncate on file %s with tr:%d and size:%d, " +
                    "which is different from current size %d; truncate operation is ignored.",
                    fileRef.getFile().getFileId(), truncateEpoch, newFileSize,
                    primaryState.getFileSize());
        } else if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Repeated truncate on file %s with tr:%d and size:%d",
                    fileRef.getFile().getFileId(), truncateEpoch, newFileSize);
        }

        if (backups.isEmpty()) {
            handler.handleObject(primaryState.buildWriteResponse(), task.getContext());
        } else {
            // resend the truncate log and, if known, the EoF object version to the backups
            BackupResetState.Builder backupResetState =
                BackupResetState.newBuilder()
                    .setTruncateEpoch(truncateEpoch)
                    .addAllTruncateLog(primaryState.getTruncateLog());

            // An object number of -1 leaves the EOF object out of the reset; otherwise
            // checkArgument throws IllegalArgumentException if that object has no positive
            // version.
            if (objectNumber != -1L) {
                Preconditions.checkArgument(primaryState.getObjectVersion(objectNumber) > 0,
                        "File %s has an inconsistent truncate history. The latest truncates EoF object does not exist anymore: %s",
                        fileRef.getFile().getFileId(), primaryState.getTruncateLog());

                backupResetState.addMissingObjects(
                        ObjectVersion.newBuilder()
                            .setObjectNumber(objectNumber)
                            .setObjectVersion(primaryState.getObjectVersion(objectNumber)));
            }

            // The ack count excludes the primary: with 2 backups quorumSize(3) - 1 = 1.
            backupSender.sendForceBackupReset(fileRef.getFile(), backups, quorumSize(backups.size() + 1) - 1,
                    backupResetState.build(), new TruncateRetryCallback(this, handler, fileRef, objectNumber), task);
        }
    }

    /**
     * Trims the truncate log only once a result shows every member acknowledged: getIndex must
     * reach replicas.size() + 1, e.g. 3 with two peers. Non-system tasks never purge.
     */
    void purgeTruncateLog(ReplicatedFile file, WriteResult result,
            List<DeviceTarget> replicas,
            long expectedVersion, Task handler) {
        if (stateInvalid) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Primary:Purge truncate log aborted, replicated file state is invalid (f:%s d:%s)",
                    file.getFileId(), file.getDeviceTarget());
            return;
        }

        // purge only when all replicas have acknowledged
        if (result.getIndex() < replicas.size() + 1) {
            return;
        }

        if (!handler.isSystem()) {
            return;
        }

        purgeTruncateLogTo(file, replicas, expectedVersion, handler);
    }

    private void purgeTruncateLogTo(ReplicatedFile file, List<DeviceTarget> replicas,
            long expectedVersion, Task handler) {
        // A null result means there is nothing to trim, so no message is sent.
        List truncateHistory = primaryState.trimTruncateLog(expectedVersion);
        if (truncateHistory == null) {
            return;
        }

        // The replication reference acquired here is handed to ClosingCallback rather than closed
        // in this method.
        ReplicationFileRef purgeRef = file.acquireReplicationRef(true);
        backupSender.sendTruncateLog(file, replicas, primaryState.getPrimaryEpoch(),
                truncateHistory, new ClosingCallback(purgeRef),
                handler);
    }


    @Override
    public void replayOperations(ReplicationFileRef fileRef, List replicas,
            EcCommitOptions ecCommitOptions, int primaryEpoch, ResponseSink handler,
            ExecutionPolicy ctx) {
        handler.submitError(backupNotAllowedError, ctx);
    }

    @Override
    public void updateReplicaList(ReplicationFileRef fileRef,
            int version,
            List replicas,
            ResponseSink handler,
            ExecutionPolicy ctx) {
        handler.submitError(backupNotAllowedError, ctx);
    }

    /**
     * Answers a peer with the reset state it needs, including the file's current replicated lock
     * list.
     */
    @Override
    public void setReplicaState(ReplicationFileRef fileRef, ReplicaState remoteState,
            ResponseSink handler, ExecutionPolicy task) {
        assert started;

        BackupResetState fileState =
                primaryState.createBackupResetState(remoteState, fileRef.getFile().getReplicatedLockList());
        handler.submit(fileState, task);
    }


    /**
     * Fetches missing objects one per call, always the first one. A negative first missing object
     * means none remain: the replica set version is confirmed and null is returned. Otherwise that
     * object is fetched at its recorded version through PrimaryResetCallback.
     */
    @Override
    public void fetchObject(ReplicationFileRef fileRef, ResponseSink handler, Task task) {
        assert started;

        // A locked file is answered the same way as a deleted one.
        if (fileRef.getFile().isLocked()) {
            handler.submitError(primaryDeletedError, task.getContext());
            return;
        }

        long objectNumber = replicationState.firstMissingObject();
        if (objectNumber < 0) {
            fileRef.getFile().confirmReplicaSetVersion(fileRef.getFile().getReplicaSetVersion());
            handler.submit(null, task.getContext());
            return;
        }

        objectRepairer.fetchObject(fileRef.getFile(), objectNumber,
                primaryState.getObjectVersion(objectNumber),
                new PrimaryResetCallback(this,
                        fileRef, handler), task.getContext());
    }

    @Override
    public void lockObject(ReplicationFileRef fileRef, ResponseSink handler, ExecutionPolicy task) {
        assert started;
        // Returns a snapshot of the current write response taken from primaryState.
        handler.submit(primaryState.snapshotWriteResponse(), task);
    }

    @Override
    public void setObjectFlag(ReplicationFileRef fileRef, boolean enable,
            ResponseSink handler, ExecutionPolicy ctx) {
    	assert started;
    	// The flag chooses the kind of snapshot that primaryState creates.
    	handler.submit(primaryState.createSnapshot(enable), ctx);
    }

    /**
     * Majority of n members, ceil((1 + n) / 2): n = 1 gives 1, n = 3 gives 2, n = 4 gives
     * ceil(2.5) = 3 and n = 5 gives 3.
     */
    public static int quorumSize(int n) {
        assert n > 0;

        // resulting quorum 'minimum' size
        return (int) Math.ceil(((double) (1 + n)) / 2d);
    }

    /**
     * Forces a backup reset onto the given devices using a state built from the default
     * ReplicaState, with zeroValue as the required ack count.
     */
    @Override
    public void queryObjects(ReplicationFileRef fileRef, Collection localObjects,
            CompletionHandler handler, Task task) {
        assert started;

        BackupResetState backupResetState = primaryState.createBackupResetState(
                ReplicaState.getDefaultInstance(), fileRef.getFile().getReplicatedLockList());
        // The assertion refuses a reset state that has none of the fields isEmptyState checks.
        assert !isEmptyState(backupResetState) : "Invalid auth state for new backup reset: " + primaryState;

        // The send happens inside a scope entered with priority -2, which try-with-resources
        // closes when the call returns.
        try (ContextScope ignored = ExecutionContext.enterWithPriority(-2)) {
            backupSender.sendForceBackupReset(fileRef.getFile(), localObjects, zeroValue,
                    backupResetState, handler, task);
        }
    }


    /**
     * Called when an object was loaded. Clears the missing state of the
     * object if the load was handled and the version still matches.
     */
    @Override
    public void onObjectLoaded(ReplicatedFile file, ObjectWrite obj,
            long crc, DiskObjectWriter callback)
            throws FileLoadException, ErrorResponseException, IOException {
        if (stateInvalid) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Object loaded for replica that is not initialized: %s",
                        file);
            }
            // writeToDisk is called even while the state is invalid; its result is ignored and
            // nothing else changes.
            callback.writeToDisk();
            return;
        }

        // A load that arrives while the reset is still building state is rejected with RETRY.
        if (primaryState == null || replicationState == null) {
            throw new ErrorResponseException(ErrorType.RETRY,
                    "Object cannot be loaded during replica primary state initialization");
        }

        final long objNo = obj.getObjectNumber();
        final long objVersion = obj.getObjectVersion();

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Primary:Object loaded, writing to disk (f:%s d:%s o:%d v:%d ocid:%d)",
                    file.getFileId(), file.getDeviceTarget(), objNo, objVersion, crc);
        }

        // writeToDisk always runs first because it is the left operand of the conjunction. The
        // object leaves the missing set only if that write returns true, the object is still
        // listed, and its version equals the primary's; a stale load is written but stays missing.
        if (callback.writeToDisk()
                && replicationState.containsObject(objNo)
                && primaryState.getObjectVersion(objNo) == objVersion) {
            replicationState.removeMissingObject(objNo);
        }
    }

    @Override
    public void initializeBackup(ReplicationFileRef fileRef, BackupInitializationState newState, ResponseSink handler,
            ExecutionPolicy task) {
        // Backup initialization is a backup operation and is refused here.
        handler.submitError(backupNotAllowedError, task);
    }

    @Override
    public void removeObject(long commitId, ResponseSink handler, ExecutionPolicy ctx) {
        assert started;

        // A null result means the log no longer reaches back to commitId; otherwise the entries
        // since then are returned.
        List missingLog = primaryState.getTruncateLogSince(commitId);
        if (missingLog == null) {
            handler.submitError(truncateLogUnavailableError, ctx);
        } else {
            handler.submit(missingLog, ctx);
        }
    }

    /**
     * EC commit with objNo as the proposed commit id. It is refused on a frozen file unless it is
     * a repair, refused if older than the current commit id, refused on a locked file, and retried
     * while any object is missing. Otherwise the commit is applied locally and sent to the peers
     * with a majority quorum.
     */
    @Override
    public void copyObject(ReplicationFileRef fileRef, long objNo, boolean repair,
            boolean repairDelete, List replicas, long opId,
            CompletionHandler handler, Task task) {
        assert started;
        // A commit id must be positive, except for a repair with an empty replica list.
        assert (objNo > 0 || (repair && replicas.isEmpty())) : "Invalid EC commit id " + objNo;

        if (!repair && primaryState.isFrozen()) {
            handler.submitError(
                    ErrorResponses.getErrorResponse(ErrorType.FILE_IS_FROZEN, "File %s is frozen and must not be committed modified except for repairs.",
                            fileRef.getFile().getFileId()), task.getContext());
            return;
        }

        if (objNo < primaryState.getEcCommitId()) {
            handler.submitError(ErrorResponses.getErrorResponse(ErrorType.COMMIT_ID_MISMATCH,
                    "The current commit id (%d) is newer than the proposed one (%d).", primaryState.getEcCommitId(),
                    objNo), task.getContext());
            return;
        }

        if (fileRef.getFile().isLocked()) {
            handler.submitError(primaryDeletedError, task.getContext());
            return;
        }

        int missingObjects;
        // An EC commit needs every object present locally; a missing count above 0, e.g. 2, yields
        // RETRY.
        if ((missingObjects = replicationState.getMissingObjectsCount()) > 0) {
            handler.submitError(ErrorResponses.getErrorResponse(ErrorType.RETRY,
                    "EC Commit request for file %s needs to be retried, because %d objects are out of " +
                    "sync accross the replica set.", fileRef.getFile().getFileId(), missingObjects), task.getContext());
            return;
        }

        try {
            // primaryState is changed here, before the peer list is read and the commit is sent.
            primaryState.verifyAndApplyCommit(objNo, repairDelete, replicas, opId);
        } catch (ErrorResponseException e) {
            handler.submitError(e.getErrorResponse(), task.getContext());
            return;
        }

        final long replicaSetVersion = fileRef.getFile().getReplicaSetVersion();
        List<DeviceTarget> replicaSet = fileRef.getFile().getPeers();
        if (replicaSet == null) {
            handler.submitError(primaryDeletedError, task.getContext());
            return;
        }

        backupSender.sendEcCommit(fileRef.getFile(), objNo, repair, repairDelete,
                replicaSet, quorumSize(replicaSet.size() + 1),
                primaryState.getPrimaryEpoch(),
                new EcCommitCallback(this, handler, fileRef,
                replicaSetVersion, objNo), task);
    }

    /**
     * Commit options passed to truncateTo by fetchObjectVersion.
     */
    private static final EcCommitOptions placeholderCommitId = new EcCommitOptions(-2L);

	/**
	 * Resets the file to empty. It draws a truncate version, resets the EC commit id to 0,
	 * truncates to size 0 and sends the shrink to the peers with a majority quorum;
	 * ForceResetCallback answers the caller.
	 */
	@Override
	public void fetchObjectVersion(ReplicationFileRef fileRef, long size,
            CompletionHandler handler,Task ctx) {
		assert started;

		final long replicaSetVersion = fileRef.getFile().getReplicaSetVersion();
		List<DeviceTarget> replicaSet = fileRef.getFile().getPeers();
		if (replicaSet == null) {
			handler.submitError(primaryDeletedError, ctx.getContext());
			return;
	    }

        final long truncateVersion;
        try {
            truncateVersion = epochTracker.nextVersion();
        } catch (ErrorResponseException e) {
            if (e.getErrorType() == ErrorType.RETRY_OTHER_IMMEDIATELY) {
                reportError(fileRef, e.getErrorResponse(), ctx.getContext());
            }
            handler.submitError(e.getErrorResponse(), ctx.getContext());
            return;
        }

        primaryState.resetEcCommitId(0);

        // truncate to size 0 with the given truncate epoch
        final long objectNumber = primaryState.objectNumberForSize(0);
        // The size parameter is passed where the other truncate calls pass the truncate epoch.
        primaryState.truncateTo(truncateVersion, 0, size, placeholderCommitId);
        replicationState.discardMissingAbove(objectNumber);
        objectRepairer.updateFileVersion(fileRef.getFile(), objectNumber);

        backupSender.sendTruncateShrink(fileRef.getFile(), replicaSet, quorumSize(replicaSet.size() + 1),
                primaryState.getTruncateLog(), null, primaryState.getPrimaryEpoch(),
                new ForceResetCallback(this, handler, fileRef, replicaSetVersion), ctx);
	}

    /**
     * Freeze operation. An already frozen file returns the current write response. Otherwise the
     * file must not be repair-only, opId must equal the current EC commit id and the file must not
     * be dirty; it is then frozen locally and the freeze is sent to the peers.
     */
    @Override
    public void verifyObjectVersion(ReplicationFileRef fileRef, long opId, CompletionHandler handler, Task ctx) {
        assert started;

        if (primaryState.isFrozen()) {
            handler.handleObject(primaryState.buildWriteResponse(), ctx.getContext());
            return;
        }

        if (primaryState.isAllowRepairOnly()) {
            handler.submitError(FileHandle.repairOnlyError, ctx.getContext());
            return;
        }

        if (opId != primaryState.getEcCommitId()) {
            handler.submitError(ErrorResponses.getErrorResponse(ErrorType.COMMIT_ID_MISMATCH,
                    "The current commit id (%d) does not match the expected one (%d).", primaryState.getEcCommitId(),
                    opId), ctx.getContext());
            return;
        }

        if (primaryState.isDirty()) {
            handler.submitError(ErrorResponses.getErrorResponse(ErrorType.COMMIT_ID_MISMATCH,
                    "This EC file currently dirty and may not be frozen until it was committed."),
                    ctx.getContext());
            return;
        }

        final long replicaSetVersion = fileRef.getFile().getReplicaSetVersion();
        List<DeviceTarget> replicaSet = fileRef.getFile().getPeers();
        if (replicaSet == null) {
            handler.submitError(primaryDeletedError, ctx.getContext());
            return;
        }

        primaryState.freeze();
        backupSender.sendFreezeFile(fileRef.getFile(), replicaSet,
                quorumSize(replicaSet.size() + 1),
                primaryState.getPrimaryEpoch(),
                new VerifyCallback(this, handler,
                        fileRef, replicaSetVersion), ctx);
    }

    @Override
    public void resizeQuorum(ReplicationFileRef fileRef, int primaryEpoch, ResponseSink handler,
            ExecutionPolicy ctx) {
        handler.submitError(backupNotAllowedError, ctx);
    }


    /**
     * Moves one object's commit id from objectVersion, the expected current id, to versionNumber,
     * the new id. Example: if the current id is 7, the expected 7 and the new 8, the commit
     * proceeds; a current id of 8 counts as already committed and returns null; a current id of 5
     * is a mismatch.
     */
    @Override
    public void commitObject(ReplicationFileRef fileRef, long objectId,
            long versionNumber, long objectVersion, boolean forceCommit,
            CompletionHandler handler, Task task) {
        assert started;

        List<DeviceTarget> replicas = fileRef.getFile().getPeers();
        if (replicas == null) {
            handler.submitError(primaryDeletedError, task.getContext());
            return;
        }

        long currentCommitId = primaryState.getObjectCommitId(objectId);

        if (currentCommitId != objectVersion) {
            if (currentCommitId == versionNumber) {
                // object was already committed
                handler.handleObject(null, task.getContext());
            } else {
                String errorMessage = "Current object commit id %d "
                        + "does not match the expected object commit id %d for object number %d "
                        + "[file: %s]";
                handler.submitError(
                        ErrorResponses.getErrorResponse(ErrorType.COMMIT_ID_MISMATCH, errorMessage, currentCommitId, objectVersion,
                                objectId, fileRef.getFile().getFileId()),
                        task.getContext());
            }
            return;
        }

        // forceCommit lets the commit pass on a frozen file.
        if (!forceCommit && primaryState.isFrozen()) {
            handler.submitError(
                    ErrorResponses.getErrorResponse(ErrorType.FILE_IS_FROZEN, "File %s is frozen and must not be modified except for repairs.",
                            fileRef.getFile().getFileId()), task.getContext());
            return;
        }

        final long epoch;
        try {
            // The drawn version is sent to the peers and handed to CommitObjectLoadCallback.
            epoch = epochTracker.nextVersion();
        } catch (ErrorResponseException e) {
            if (e.getErrorType() == ErrorType.RETRY_OTHER_IMMEDIATELY) {
                reportError(fileRef, e.getErrorResponse(), task.getContext());
            }
            handler.submitError(e.getErrorResponse(), task.getContext());
            return;
        }

        long oldObjectVersion = primaryState.getObjectVersion(objectId);
        // A missing object is fetched first, and CommitObjectCallback carries the commit arguments
        // to continue afterwards.
        if (replicationState.containsObject(objectId)) {
            objectRepairer.fetchObject(fileRef.getFile(), objectId, oldObjectVersion,
                    new CommitObjectCallback(this, fileRef, handler,
                            objectId, versionNumber, objectVersion, forceCommit, task), task.getContext());
            return;
        }

        backupSender.sendUpdateEcCommitId(fileRef.getFile(), objectId, replicas,
                quorumSize(replicas.size() + 1), oldObjectVersion,
                primaryState.getTruncateLogVersion(), epoch,
                versionNumber, primaryState.getPrimaryEpoch(),
                new CommitObjectLoadCallback(this, forceCommit,
                        objectId, epoch, versionNumber, objectVersion, handler, fileRef), task);
    }

    @Override
    public void truncateRange(ReplicationFileRef fileRef,
            long previousCommitId, long objectNumber, long lastObjectNumber,
            long firstDirtyObject, long eof, ResponseSink handler,
            Task task) {
        // Range truncates are a backup operation and are refused here.
        handler.submitError(backupNotAllowedError, task.getContext());
    }

    @Override
    public void truncateObject(ReplicationFileRef fileRef, long objectNumber,
            boolean repair, boolean force,
            int primaryEpoch, ResponseSink handler, ExecutionPolicy ctx) {
        // Object truncates are a backup operation and are refused here.
        handler.submitError(backupNotAllowedError, ctx);
    }

	@Override
    public void releaseObject(long commitId, ResponseSink handler, ExecutionPolicy ctx) {
		assert started;
        // Returns the object versions that primaryState lists as newer than commitId.
        handler.submit(primaryState.listNewerObjectVersions(commitId),
                ctx);
	}

    ReplicatedFileState getPrimaryState() {
        return primaryState;
	}

	@Override
    public EpochCounter getQueue() {
		// Returns epochTracker, which is null until a reset has run.
		return epochTracker;
	}

    @Override
    public void shutdown() {
        // Sets only the flag; the state fields are kept as they are.
        stateInvalid = true;
    }

    public int getPrimaryEpoch() {
        // Returns 0 before a reset has built primaryState.
        return primaryState == null ? 0 : primaryState.getPrimaryEpoch();
    }

    /**
     * Reports a file-level error through reportFileError with object number -1;
     * REPLICA_SET_OUTDATED is asserted never to be passed here.
     */
    private void reportError(ReplicationFileRef fileRef, ErrorResponse errorResponse,
            ExecutionPolicy policy) {
        assert errorResponse.getErrorType() != ErrorType.REPLICA_SET_OUTDATED;

        reportFileError(fileRef, -1L, errorResponse, policy);
    }

    private void reportFileError(ReplicationFileRef fileRef, long objectNumber,
            ErrorResponse errorResponse, ExecutionPolicy policy) {
        // Passes the file, object number, error and this handler to the replica set manager, with
        // the boolean argument false.
        replicaSetManager.reportReplicaError(fileRef.getFile(),
                objectNumber, errorResponse, false, this, policy);
    }

    /**
     * True only when none of freeze, locks, primary epoch, EC state or truncate epoch is set and
     * both the missing-object list and the truncate log list are empty.
     */
    static boolean isEmptyState(BackupResetState resetState) {
        return !resetState.hasFreeze()
                && !resetState.hasLocks()
                && !resetState.hasPrimaryEpoch()
                && !resetState.hasReplicatedEcState()
                && !resetState.hasTruncateEpoch()
                && resetState.getMissingObjectsList().isEmpty()
                && resetState.getTruncateLogList().isEmpty();
    }
}
