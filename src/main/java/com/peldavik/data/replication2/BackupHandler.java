/*
 * Implements the backup side of replica operations. Requests that only a primary may serve are
 * answered at once with primaryOperationError, which asks the caller to retry elsewhere. Writes,
 * stripe updates, resets, replays and commit updates are forwarded to the BackupServiceClient, and
 * callback objects in this package receive its answers. Two volatile flags are shared with those
 * callbacks. replayInProgress is checked before each replica write, stripe write and range
 * truncate, and is cleared by the replay callbacks when a replay fails. stateInvalidated, set by
 * shutdown, makes callbacks answer with a terminated error instead of their result.
 * handleReplicaError reloads an object from the backup store when a version mismatch is reported.
 */
package com.peldavik.data.replication2;

import com.google.common.base.Preconditions;
import com.google.protobuf.TextFormat;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ClosingCallback;
import com.peldavik.data.capability.FileLockHandle;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.metadata.StorageOperations;
import com.peldavik.data.dispatch.ExecutionPriority;
import com.peldavik.data.dispatch.ObjectLoader;
import com.peldavik.data.dispatch.ObjectVersionKey;
import com.peldavik.data.replication4.BackupServiceClient;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.Counter2;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.rpc.ErrorResponses;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Operations on backup replicas. */
class BackupHandler implements ReplicaOperations {

    /**
     * Latency of stripe writes that carry truncate entries, chosen in writeStripe when the ects
     * list is non-empty.
     */
    private final static LatencyHistogramMetric truncateLatencyMetric =
            new LatencyHistogramMetric("/osd/backup/truncate",
                    "total latency of backup truncate operations",
                    LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
    /**
     * Latency of writeReplicaObject calls and of stripe writes with an empty ects list.
     */
    private final static LatencyHistogramMetric writeLatencyMetric =
            new LatencyHistogramMetric("/osd/backup/write",
                    "total latency of backup write operations", LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
    /**
     * Incremented in handleReplicaError once for each version mismatch on a file whose peer list
     * is still non-null, even if that list is empty.
     */
    private final static Counter2 versionMismatchMetric =
            new Counter2("/osd/backup/version_mismatch", Metrics.MetricDescription.Unit.NO_UNIT,
                    "number of failed requests due to object version mismatches");
    /**
     * Incremented on every resetToVersion call, including resets whose state is empty and that
     * finish without an RPC.
     */
    private final static Counter2 resetCountMetric =
            new Counter2("/osd/backup/reset_count", Metrics.MetricDescription.Unit.NO_UNIT,
                    "number of reset operations");

    // We should never receive operations meant for the primary replica
    private final static RPCHeader.ErrorResponse primaryOperationError =
            ErrorResponses.getErrorResponse(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                    "Primary operation not allowed on backup.");

    /**
     * Sent by updateReplicaSet when getPeers returns null, which the code treats as this replica
     * having been removed from the set.
     */
    static final RPCHeader.ErrorResponse replicaDeletedError =
            ErrorResponses.getErrorResponse(RPC.ErrorType.REPLICA_SET_OUTDATED,
                    "Backup replica has just been deleted from the set.");

    static final RPCHeader.ErrorResponse replicaLastRemainingError =
            ErrorResponses.getErrorResponse(RPC.ErrorType.REPLICA_SET_OUTDATED,
                    "Backup replica has just became the last remaining replica of the set.");

    static final RPCHeader.ErrorResponse truncateLogOutdatedError =
            ErrorResponses.internalError(
                    "Truncate log still outdated after successful replay. Please contact Acmeware support.");

    static final RPCHeader.ErrorResponse noReplicaAccessibleError = ErrorResponses.getErrorResponse(
            RPC.ErrorType.MAJORITY_INACCESSIBLE, "No other replica accessible.");

    /**
     * Object store that loadTruncateLog and handleReplicaError read object versions from, keyed by
     * object number and version.
     */
    final ObjectLoader backupStore;
    /**
     * Client that every forwarded backup request goes through; callbacks reach it through their
     * owner or handler field to send follow-up requests.
     */
    final BackupServiceClient logReplayer;

    // set while a truncate log replay request is outstanding
    volatile boolean replayInProgress;

    /**
     * Set only by shutdown and never cleared in this code; callbacks read it when they complete
     * and turn a late result into replicaTerminatedError.
     */
    volatile boolean stateInvalidated;

    BackupHandler(BackupServiceClient logReplayer, ObjectLoader backupStore) {
        this.logReplayer = logReplayer;
        this.backupStore = backupStore;
    }

    @Override
    public ReplicaRole getReplicaState() {
        return ReplicaRole.BACKUP;
    }

    @Override
    public void sendDeviceClassRequest(GlobalTypes.DeviceClass deviceClass,
            final ReplicationFileRef fileRef, CompletionHandler done, Task task) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Backup:Start init (f:%s d:%s)",
                    fileRef.getFile().getFileId(), fileRef.getFile().getDeviceTarget());
        }
        // The lock reference is closed by try-with-resources before completion is submitted, so
        // the write lock is held only around the upgrade call.
        try (FileLockHandle lock = fileRef.getFile().createReference()) {
            lock.upgradeToWriteLock(false);
        }
        done.submit(null, task.getContext());
    }

    @Override
    public void initializeBackup(ReplicationFileRef fileRef,
            STORAGESERVICEREPLICATION.BackupInitializationState state, ResponseSink handler,
            ExecutionPolicy context) {
        // Replicated lock state is applied locally before the initialization request is sent, so
        // the local locks match the state even while the request is outstanding.
        if (state.hasLocks()) {
            fileRef.getFile().getFileData().applyReplicatedState(state.getLocks());
        }
        logReplayer.sendBackupInitialization(fileRef.getFile(), state, handler, context);
    }

    @Override
    public boolean isReady() {
        // After shutdown this stays false for good; during a replay it becomes true again once a
        // replay callback clears replayInProgress.
        return !stateInvalidated && !replayInProgress;
    }

    @Override
    public void writeObject(ReplicationFileRef fileRef, long objectNumber, boolean isCreate,
            boolean isAppend, boolean isInline, boolean isDelete, boolean isReleased,
            List ects, ReusableBuffer data, EcCommitOptions commitOptions,
            final GlobalTypes.OSDWriteResponse writeResponse,
            STORAGESERVICE.WriteRequest.TruncateParameter truncate, CompletionHandler cb,
            Task task) {
        // The same pattern applies to every primary-only entry point below: the callback fails
        // immediately on the caller's context and no client request is made.
        cb.submitError(primaryOperationError, task.getContext());
    }

    @Override
    public void writeReplicaObject(ReplicationFileRef fileRef, final ObjectWrite write,
            long commitId, long firstVersion, long lastVersion, boolean isCreate, boolean isAppend,
            boolean isInline, boolean isDelete, ReusableBuffer data, EcCommitOptions commitOptions,
            int resetIndex, ResponseSink responseSink, Task task) {
        // Inline writes may come without a buffer; every other replica write must carry data.
        assert data != null || isInline;
        // A new write is rejected with IllegalStateException while a truncate log replay is
        // outstanding, rather than being queued.
        Preconditions.checkState(!replayInProgress);
        // The timer travels with ReplicaWriteCallback so that it measures the whole asynchronous
        // write; TruncateLogReplayCallback stops it on the failure path.
        final BucketedTimer timer = writeLatencyMetric.startTimer();
        // The callback keeps every write argument so that TruncateLogReplayCallback can resend the
        // same write with the loaded truncate log.
        ReplicaWriteCallback cb = new ReplicaWriteCallback(this, fileRef, responseSink, timer, write,
                commitId, isCreate, isAppend, isInline, isDelete, lastVersion, data, commitOptions,
                resetIndex, firstVersion, task);
        logReplayer.sendWrite(fileRef.getFile(), write, commitId, isCreate, isAppend,
                isInline, isDelete, resetIndex, firstVersion, lastVersion, data, commitOptions, cb,
                task.getContext());
    }

    @Override
    public void writeStripe(ReplicationFileRef fileRef, long commitId, long firstVersion,
            long lastVersion, List ects, ObjectWrite object, ReusableBuffer data,
            EcCommitOptions commitOptions, int resetIndex, ResponseSink responseSink,
            ExecutionPolicy policy) {

        assert data != null;
        Preconditions.checkState(!replayInProgress);
        // For example, a stripe with no truncate entries is timed in the write histogram, and one
        // with any entries in the truncate histogram.
        final BucketedTimer timer =
                ects.isEmpty() ? writeLatencyMetric.startTimer() : truncateLatencyMetric.startTimer();
        StripeWriteCallback cb =
                new StripeWriteCallback(this, timer, responseSink, fileRef, object);
        logReplayer.sendObjectUpdate(fileRef.getFile(), commitId, firstVersion, lastVersion, ects, object,
                data, commitOptions, resetIndex, cb, policy);
    }

    /**
     * A two-stage write. loadTruncateLog runs first, and its WriteCallback then reissues sendWrite
     * with the saved arguments. The StripeWriteCallback becomes the sink of that second write,
     * while a load failure goes straight to responseSink after the timer stops.
     */
    private void writeObjectWithMetrics(ReplicationFileRef fileRef, ObjectWrite newObject,
            long commitId, long firstVersion, long lastVersion, int resetIndex, boolean isCreate,
            boolean isAppend, boolean isInline, boolean isDelete, ReusableBuffer data,
            EcCommitOptions commitOptions, BucketedTimer timer, ResponseSink responseSink) {
        StripeWriteCallback cb =
                new StripeWriteCallback(this, timer, responseSink, fileRef, newObject);
        loadTruncateLog(fileRef.getFile(), newObject.getObjectNumber(), commitId, newObject.getObjectVersion(),
                new WriteCallback(this, fileRef, newObject, commitId,
                        isCreate, isAppend, isInline, isDelete,
                        resetIndex, firstVersion, lastVersion, data, commitOptions,
                        cb, timer, responseSink));
    }

    /** Load truncate log for an object and apply updates after that */
    private void loadTruncateLog(ReplicatedFile f, long objNo, long firstVersion, long lastVersion, ResponseSink handler) {
        // The priority is read from the current execution context, so the load runs at the
        // priority of the thread issuing it.
        ExecutionPriority priority = ExecutionPriority.fromExecutionContext();
        // Only one key, the object number with firstVersion, is requested; lastVersion is kept in
        // the callback for the later stage.
        TruncateLogLoadCallback callback =
                new TruncateLogLoadCallback(this, handler, f, objNo, lastVersion);
        backupStore.loadObjects(f, callback, priority,
                List.of(new ObjectVersionKey(objNo, firstVersion)));
    }

    @Override
    public void deleteObject(ReplicationFileRef fileRef, ResponseSink cb, ExecutionPolicy ctx) {
        cb.submitError(primaryOperationError, ctx);
    }

    @Override
    public void fetchObject(ReplicationFileRef fileRef, ResponseSink cb, Task task) {
        // The backup flag is sent with the value false, and FetchObjectCallback handles the answer
        // together with the file reference and task.
        logReplayer.sendBackupFlag(fileRef.getFile(), false,
                new FetchObjectCallback(this, fileRef, cb, task),
                task.getContext());
    }

    /**
     * These immutable static sets classify error types by membership: EnumSet makes lookups cheap,
     * and unmodifiableSet stops any holder from altering the shared instance.
     */
    static final Set<RPC.ErrorType> outdatedErrorTypes = Collections.unmodifiableSet(EnumSet.of(
            RPC.ErrorType.MAJORITY_INACCESSIBLE,
            RPC.ErrorType.REPLICA_SET_OUTDATED));

    static final Set<RPC.ErrorType> retryErrorTypes = Collections.unmodifiableSet(EnumSet.of(
            RPC.ErrorType.RETRY,
            RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
            RPC.ErrorType.REDIRECT));

    static final Set<RPC.ErrorType> targetMissingErrorTypes = Collections.unmodifiableSet(
            EnumSet.of(RPC.ErrorType.RPC_TARGET_DOES_NOT_EXIST));

    /**
     * There are three outcomes. A null peer list fails with replicaDeletedError, and an empty list
     * succeeds without any RPC. Otherwise the new state is pushed to the peers, and
     * BackupStateCallback receives the replica set version read before the push.
     */
    private void updateReplicaSet(ReplicationFileRef fileRef, STORAGESERVICEREPLICATION.ReplicaState newState,
                ResponseSink handler, Task task) {
        long replicaSetVersion = fileRef.getFile().getReplicaSetVersion();
        final List otherReplicas = fileRef.getFile().getPeers();
        if (otherReplicas == null) {
            // we have already been deleted
            handler.submitError(replicaDeletedError, task.getContext());
            return;
        }
        if (otherReplicas.isEmpty()) {
            // no remote replicas left
            handler.submit(null, task.getContext());
            return;
        }
        logReplayer.pushReplicaState(fileRef.getFile(), otherReplicas, newState,
                new BackupStateCallback(this, fileRef, handler, replicaSetVersion, newState, task), task);
    }

    @Override
    public void resetBackup(ReplicationFileRef fileRef, STORAGESERVICEREPLICATION.BackupResetState state,
            ExecutionPriority priority, ResponseSink callback, ExecutionPolicy ctx) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "local reset (f:%s uuid:%s)",
                    fileRef.getFile().getFileId(), fileRef.getFile().getDeviceTarget());
        }
        // The reset target is the file's current replica set version, read at the time of the
        // call.
        resetToVersion(fileRef, fileRef.getFile().getReplicaSetVersion(), state, priority, callback, ctx);
    }

    private void resetToVersion(ReplicationFileRef fileRef, long newConfigVersion, STORAGESERVICEREPLICATION.BackupResetState state,
            ExecutionPriority priority, ResponseSink cb, ExecutionPolicy ctx) {
        resetCountMetric.add(1.0);
        // An empty reset state is confirmed at once with no client request; it still counts in
        // resetCountMetric.
        if (PrimaryReplicaHandler.isEmptyState(state)) {
            fileRef.getFile().confirmReplicaSetVersion(newConfigVersion);
            cb.submit(null, ctx);
            return;
        }

        // Locks are reset before clearBackup is sent, so the lock state is already updated when
        // the clear completes.
        if (state.hasLocks()) {
            // reset locks
            fileRef.getFile().getFileData().applyReplicatedState(state.getLocks());
        }

        ResetCallback2 callback = new ResetCallback2(this, fileRef, cb, newConfigVersion);
        // When no objects are missing, clearBackup answers straight into ResetCallback2. Otherwise
        // ResetHandler is placed in front of it and holds ResetCallback2 for the final result. For
        // example, a state listing 0 missing objects takes the direct path.
        logReplayer.clearBackup(fileRef.getFile(), state,
                state.getMissingObjectsList().isEmpty() ? callback
                        : new ResetHandler(this, fileRef, cb, state, callback, priority),
                ctx);
    }

    @Override
    public void readObjectEc(ReplicationFileRef fileRef, long commitId, long lastVersion,
            int generation, boolean isDecodeReplica, boolean forceEncode,
            STORAGESERVICE.ReadEcOptions readOptions,
            GlobalTypes.OSDWriteResponse writeResponse,
            FILEDATAMODEL.FileAccessCapability.Mode capMode, ResponseSink responseSink,
            ExecutionPolicy ctx) {
        responseSink.submitError(primaryOperationError, ctx);
    }

    @Override
    public void syncObject(ReplicationFileRef fileRef, long objectNumber, long generation,
            EcCommitOptions ecCommitOptions, CompletionHandler cb, Task task) {
        cb.submitError(primaryOperationError, task.getContext());
    }

    @Override
    public void replayOperations(ReplicationFileRef fileRef, List replayLog,
            EcCommitOptions ecCommitOptions, int resetIndex, ResponseSink responseSink,
            ExecutionPolicy ctx) {
        // Without EC commit options the log is replayed at resetIndex only. With options, their
        // commit id and the repair and restore flags are sent along.
        if (ecCommitOptions == null) {
            logReplayer.sendBatchOperationAt(fileRef.getFile(), replayLog, resetIndex, responseSink, ctx);
        } else {
            logReplayer.sendBatchOperation(fileRef.getFile(), replayLog, ecCommitOptions.getCommitId(),
                    ecCommitOptions.isRepairOverwrite(), ecCommitOptions.isAllObjectsRestored(),
                    resetIndex, responseSink, ctx);
        }
    }

    @Override
    public void updateReplicaList(ReplicationFileRef fileRef, int resetIndex,
        List replayLog, ResponseSink callback, ExecutionPolicy ctx) {
        // The batch is sent the same way as a replay without commit options; only the result
        // passes through ReplicaListCallback first.
        logReplayer.sendBatchOperationAt(fileRef.getFile(), replayLog, resetIndex, new ReplicaListCallback(this, callback), ctx);
    }

    @Override
    public void setReplicaState(ReplicationFileRef fileRef, STORAGESERVICEREPLICATION.ReplicaState newState,
            ResponseSink handler, ExecutionPolicy ctx) {
        handler.submitError(primaryOperationError, ctx);
    }

    @Override
    public void lockObject(ReplicationFileRef fileRef, ResponseSink cb, ExecutionPolicy ctx) {
        cb.submitError(primaryOperationError, ctx);
    }

    @Override
    public void setObjectFlag(ReplicationFileRef fileRef, boolean isSet, ResponseSink handler, ExecutionPolicy ctx) {
        handler.submitError(primaryOperationError, ctx);
    }

    @Override
    public void queryObjects(ReplicationFileRef fileRef, Collection objectNumbers,
            CompletionHandler cb, Task task) {
        cb.submitError(primaryOperationError, task.getContext());
    }

    @Override
    public void removeObject(long objectNumber, ResponseSink cb, ExecutionPolicy ctx) {
        cb.submitError(primaryOperationError, ctx);
    }

    @Override
    public void copyObject(ReplicationFileRef fileRef, long fromObjectNumber, boolean isLinkCopy,
            boolean isHardLinkBreak, List chainList, long withinRevision,
            CompletionHandler callback, Task ctx) {
        callback.submitError(primaryOperationError, ctx.getContext());
    }

    @Override
    public void fetchObjectVersion(ReplicationFileRef fileRef, long objectNumber,
            CompletionHandler callback, Task ctx) {
        callback.submitError(primaryOperationError, ctx.getContext());
    }

    @Override
    public void verifyObjectVersion(ReplicationFileRef fileRef, long objectNumber,
            CompletionHandler callback, Task ctx) {
        callback.submitError(primaryOperationError, ctx.getContext());
    }

    @Override
    public void resizeQuorum(ReplicationFileRef fileRef, int resetIndex, ResponseSink responseSink,
            ExecutionPolicy ctx) {
        // The reset index is forwarded unchanged as an index request, and the sink gets the
        // client's answer directly.
        logReplayer.sendIndexRequest(fileRef.getFile(), resetIndex, responseSink, ctx);
    }

    @Override
    public void commitObject(ReplicationFileRef fileRef, long objectNumber, long firstVersion,
            long lastVersion, boolean isDelete, CompletionHandler callback, Task task) {
        callback.submitError(primaryOperationError, task.getContext());
    }

    @Override
    public void truncateRange(ReplicationFileRef fileRef, long objectNumber, long newObjectSize,
            long lastVersion, long commitId, long firstVersion, ResponseSink responseSink, Task task) {
        // Like the writes, a range truncate is refused while a replay is outstanding.
        Preconditions.checkState(!replayInProgress);
        ExecutionContext
                .logTraced("Backup:bUpdateEcObjectCommitId:start");
        // EcCommitIdHandler keeps the object, size, versions and commit id so that
        // EcCommitIdCallback can resend them as a multi-object commit if the truncate log has to
        // be replayed.
        EcCommitIdHandler handler = new EcCommitIdHandler(this, fileRef, responseSink, objectNumber,
                newObjectSize, commitId, firstVersion, lastVersion, task);
        logReplayer.sendObjectCommit(fileRef.getFile(), objectNumber,
                newObjectSize, lastVersion, commitId, firstVersion, handler, task.getContext());
    }

    /**
     * Loads the truncate log for the object, then continues in ChainedWriteCallback with the
     * commit arguments; failures are reported through CommitErrorCallback, which carries the
     * object number and commit id.
     */
    private void updateObjectCommitId(ReplicatedFile f, long objectNumber, long newObjectSize,
            long lastVersion, long commitId, long firstVersion, ResponseSink responseSink) {
        CommitErrorCallback errHandler =
                new CommitErrorCallback(this, f, responseSink, objectNumber, commitId);
        loadTruncateLog(f, objectNumber, newObjectSize, commitId, new ChainedWriteCallback(
                this, f, objectNumber, newObjectSize,
                lastVersion, commitId, firstVersion, errHandler,
                responseSink));
    }

    @Override
    public void truncateObject(ReplicationFileRef fileRef, long firstVersion, boolean isDelete,
            boolean doTransferChecksums, int resetIndex, ResponseSink responseSink, ExecutionPolicy ctx) {
        // Forwarded directly as a backup mark; the result goes to responseSink without any local
        // processing.
        logReplayer.sendBackupMark(fileRef.getFile(), firstVersion, isDelete,
                doTransferChecksums, resetIndex, responseSink, ctx);
    }

    @Override
    public void releaseObject(long objectNumber, ResponseSink responseSink, ExecutionPolicy ctx) {
        responseSink.submitError(primaryOperationError, ctx);
    }

    @Override
    public EpochCounter getQueue() {
        // Unlike the other primary-only calls, this one returns a value, so it fails by throwing
        // instead of through a callback.
        throw new IllegalStateException("Primary operation not allowed on backup.");
    }

    @Override
    public void shutdown() {
        // Only the flag is set; pending requests keep running, and their callbacks see the flag
        // when they complete.
        this.stateInvalidated = true;
    }

    /**
     * Handling depends on the error type. A version mismatch on a file with 2 peers adds 1 to the
     * metric and reloads that object and version from backupStore. With a null peer list it
     * returns silently, and with an empty list it only warns, since no peer can supply the object.
     * Any other error is logged as a warning, except the primary epoch outdated error, which is
     * dropped without logging.
     */
    void handleReplicaError(ReplicatedFile replicatedFile, long objectNumber,
            long version, RPCHeader.ErrorResponse error) {
        if (error.getErrorType() == RPC.ErrorType.OBJECT_VERSION_MISMATCH) {
            final List otherReplicas = replicatedFile.getPeers();
            if (otherReplicas == null) {
                return; // replica deleted
            }

            versionMismatchMetric.add(1.0);
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "object version mismatch, load full object (f:%s o#:%d v:%d)",
                        replicatedFile.getFileId(), objectNumber, version);
            }
            if (otherReplicas.isEmpty()) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Object o#:%d v:%d unrecoverable for unreplicated file f:%s", objectNumber,
                        version, replicatedFile.getFileId());
                return;
            }
            // reference is released by the callback
            ReplicationFileRef aux = replicatedFile.acquireReplicationRef(true);
            backupStore.loadObjects(replicatedFile, new ClosingCallback(aux), ExecutionPriority.DEFAULT,
                    List.of(new ObjectVersionKey(objectNumber, version)));
        } else if (error.getErrorType() != StorageOperations.PRIMARY_EPOCH_OUTDATED_ERROR.getErrorType()) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "local IO error (f:%s o#:%d v:%d): %s",
                    replicatedFile.getFileId(), objectNumber, version, TextFormat.shortDebugString(error));
        }
    }
}
