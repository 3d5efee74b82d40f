/*
 * Coordinates replicated file operations between this storage server and its replica peers. Calls
 * that need no fan-out first check that the file targets localServer and then go straight to a
 * handler of the local StorageStage, which reports through the caller's sink. Fan-out calls build
 * a QuorumOperation and send the request to each remote replica through the endpoint that
 * replicaProxies returns for it. Several of them then run the same step locally through the
 * operation's primary callback, so remote requests are already in flight before local work starts.
 * Replica answers are merged by a ResultMapper; WriteMapper reduces them to the newest
 * OSDWriteResponse by way of selectNewerResponse. All endpoints of one call share a single
 * PoliciesHandle batch, but only when optimized serialization was on when this instance was built.
 */
package com.peldavik.data.replication4;

import com.peldavik.proto.RPC;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.data.BlockingSink;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.ResultHolder;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.replication2.AbstractCallback;
import com.peldavik.data.replication2.CompletionHandler;
import com.peldavik.data.replication2.QuorumCollector;
import com.peldavik.data.replication2.QuorumOperation;
import com.peldavik.data.replication2.QuorumOperationBuilder;
import com.peldavik.data.replication2.ResultMapper;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.metadata.StorageStage;
import com.peldavik.data.buffer.WriteResult;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.STORAGESERVICE.ReadEcOptions;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicaState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicatedFileLockList;
import com.peldavik.proto.STORAGESERVICEREPLICATION.TruncateRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds no mutable state after construction: the four fields are final, and each call builds its
 * own quorum operation, batch and callback task, so calls for different files do not share
 * per-call objects.
 */
public class ReplicationSender implements BackupServiceClient {
    /**
     * Setting that decides whether fan-out calls group their endpoint sends into a shared
     * PoliciesHandle. It defaults to false, and the constructor copies its value into
     * optimizedSerializationEnabled.
     */
    private static final BooleanConstant optimizedSerialization =
            new BooleanConstant("data.replication.enableOptimizedSerialization",false);

    /**
     * Package-visible shared mapper that reduces all replica answers to the newest write response.
     * sendTruncateAndWrite, sendEcCommit, sendSyncFile and sendFreezeFile use it.
     */
    static final ResultMapper writeMapper = new WriteMapper();
    /**
     * A separate WriteMapper instance that merges answers exactly as writeMapper does. Only
     * sendUpdate uses it, and only when the local server acts as primary.
     */
    private static final ResultMapper updateMapper = new WriteMapper();

    /* Returns the newer of two write responses, compared by truncate epoch,
     * size and allocated size. */
    private static GlobalTypes.OSDWriteResponse selectNewerResponse(GlobalTypes.OSDWriteResponse current,
            GlobalTypes.OSDWriteResponse candidate) {
        // A missing candidate never replaces the current response, so current must not be null.
        if (candidate == null) return current;
        // Ordering is lexicographic: truncate epoch first, then size, then allocated size. On a
        // full tie the candidate is returned.
        if (candidate.getTruncateEpoch() < current.getTruncateEpoch()) {
            // Example: current has epoch 5 and candidate has epoch 4. Current is kept whatever the
            // sizes are, because the epoch decides first.
            return current;
        }
        // Size is compared only when the epochs are equal. With both at epoch 3, sizes 100 and 80,
        // the 100-byte current is kept.
        if (candidate.getTruncateEpoch() == current.getTruncateEpoch()
                && candidate.getSizeInBytes() < current.getSizeInBytes()) {
            return current;
        }
        // Allocated size is the last tie-breaker. With equal epoch and size, allocated sizes 4096
        // (current) and 0 (candidate) keep current.
        if (candidate.getTruncateEpoch() == current.getTruncateEpoch()
                && candidate.getSizeInBytes() == current.getSizeInBytes()
                && candidate.getAllocatedSizeInBytes() < current.getAllocatedSizeInBytes()) {
            return current;
        }
        // Reached when the candidate is at least as new on every key checked. For example,
        // candidate epoch 4 with size 10 beats current epoch 3 with size 500.
        return candidate;
    }

    /**
     * Identity of this server. Each entry point asserts that the file's target equals it, and
     * fan-out lists must leave it out, because the quorum counts it separately as primary.
     */
    private final DeviceTarget localServer;

    /**
     * Local storage stage. Local-only calls delegate to its handlers, and fan-out calls use it for
     * the primary's share of the work.
     */
    private final StorageStage storage;
    /**
     * Maps each replica DeviceTarget to the BackupServiceEndpoint that carries requests to it. It
     * also answers isBackupAllowed and isReplicaOwner for that target.
     */
    private final DataPolicy replicaProxies;

    /**
     * Snapshot of optimizedSerialization. When true, each fan-out call creates one PoliciesHandle
     * and passes it to every endpoint; when false, each endpoint receives null.
     */
    private final boolean optimizedSerializationEnabled;

    /**
     * Only stores the collaborators and reads the setting. No endpoints are contacted until a send
     * method runs.
     */
    public ReplicationSender(DeviceTarget localServer,
                             StorageStage storage,
                             DataPolicy replicaProxies) {
        this.localServer = localServer;
        this.storage = storage;
        this.replicaProxies = replicaProxies;
        // The flag is read once at construction, so changing the setting later does not affect
        // this instance.
        this.optimizedSerializationEnabled = optimizedSerialization.get();
    }

    @Override
    public void resetBackup(ReplicatedFile file, STORAGESERVICEREPLICATION.BackupResetState resetInfo, ResponseSink sink, ExecutionPolicy policy) {
        // Each local entry point requires that the file's operation targets this server, so
        // requests for other devices are caught in debug builds.
        assert file.getDeviceTarget().equals(localServer);
        // Local-only reset request: the EC handler does the work and answers through sink on the
        // given policy, with no quorum involved.
        storage.getEcHandler().requestPrimaryReset(file, resetInfo, sink, policy);
    }

    @Override
    public void sendBackupResetAt(ReplicatedFile file,
                                  STORAGESERVICEREPLICATION.BackupResetState resetInfo,
                                  int position,
                                  ResponseSink sink,
                                  ExecutionPolicy policy) {
        assert file.getDeviceTarget().equals(localServer);
        // Same reset as resetBackup, but it also passes position, so the handler can complete the
        // reset at that point.
        storage.getEcHandler().requestCompletePrimaryReset(file, resetInfo, position, sink, policy);
    }

    @Override
    public void clearBackup(ReplicatedFile file, STORAGESERVICEREPLICATION.BackupResetState resetInfo, ResponseSink sink, ExecutionPolicy policy) {
        assert file.getDeviceTarget().equals(localServer);
        // Passes the reset state to the EC handler's backup-side reset. The outcome arrives
        // through sink.
        storage.getEcHandler().requestBackupReset(file, resetInfo, sink, policy);
    }

    @Override
    public void finishBackup(ReplicatedFile file, STORAGESERVICEREPLICATION.BackupResetState resetInfo, ResponseSink sink, ExecutionPolicy policy) {
        assert file.getDeviceTarget().equals(localServer);
        // Finishes a backup reset locally by handing the same reset state to the EC handler's
        // completion step.
        storage.getEcHandler().requestCompleteBackupReset(file, resetInfo, sink, policy);
    }

    @Override
    public void sendBackupInitialization(ReplicatedFile file, STORAGESERVICEREPLICATION.BackupInitializationState resetInfo, ResponseSink sink, ExecutionPolicy policy) {
        assert file.getDeviceTarget().equals(localServer);
        // Hands an initialization state to the local EC handler. sendBackupInitializationTo is the
        // variant that sends one to a remote replica.
        storage.getEcHandler().requestBackupInitialization(file, resetInfo, sink, policy);
    }

    @Override
    public void sendWrite(ReplicatedFile file,
                          ObjectWrite write,
                          long targetVersion,
                          boolean isOpen,
                          boolean isSnapshotNew,
                          boolean isTruncateNeccessary,
                          boolean emitWriteLock,
                          int truncateCount,
                          long truncateVersion,
                          long fileSizeInBytes,
                          ReusableBuffer data,
                          EcCommitOptions commitOptions,
                          ResponseSink sink,
                          ExecutionPolicy policy) {
        // This is the receiving side of a replicated write: the buffer goes to the sync handler
        // unchanged, without the view buffer that the primary-side paths create.
        assert file != null;
        assert write.getObjectNumber() >= 0;
        // Object versions start at 1, so a version of 0 is rejected here, while object numbers
        // start at 0.
        assert write.getObjectVersion() > 0;
        // Data may be omitted only when the write is purely a truncate.
        assert data != null || isTruncateNeccessary;
        assert file.getDeviceTarget().equals(localServer);

        // The sync handler owns ordering and truncation. This method only checks its preconditions
        // and forwards every argument in order.
        storage.getSyncHandler().backupWrite(file, write, targetVersion, isOpen, isSnapshotNew,
                isTruncateNeccessary, emitWriteLock, truncateCount, truncateVersion, fileSizeInBytes, data, commitOptions,
                sink, policy);
    }

    @Override
    public void sendWriteWithList(ReplicatedFile file,
                                  ObjectWrite write,
                                  long targetVersion,
                                  boolean isOpen,
                                  boolean isSnapshotNew,
                                  boolean isTruncateNecessary,
                                  boolean emitWriteLock,
                                  List<STORAGESERVICEREPLICATION.TruncateRecord> list,
                                  long fileSizeInBytes,
                                  ReusableBuffer data,
                                  EcCommitOptions commitOptions,
                                  int requestFlags,
                                  ResponseSink sink,
                                  ExecutionPolicy policy) {

        assert file != null;
        assert write.getObjectNumber() >= 0;
        assert write.getObjectVersion() > 0;
        // The same data-or-truncate rule as in sendWrite: a null buffer is allowed only when
        // isTruncateNecessary is true.
        assert data != null || isTruncateNecessary;
        assert file.getDeviceTarget().equals(localServer);

        // Differs from sendWrite by carrying a list of truncate records and request flags instead
        // of a single truncate count and version, so the handler can replay the truncates before
        // the write.
        storage.getSyncHandler().backupReplayTruncateAndWrite(file, write, targetVersion, isOpen, isSnapshotNew,
                isTruncateNecessary, emitWriteLock, list, fileSizeInBytes, data, commitOptions, requestFlags,
                sink, policy);
    }

    @Override
    public void sendObjectUpdate(ReplicatedFile file,
                                 long genSize,
                                 long start,
                                 long length,
                                 List<STORAGESERVICEREPLICATION.TruncateRecord> list,
                                 ObjectWrite dataWrite,
                                 ReusableBuffer data,
                                 EcCommitOptions commitOptions,
                                 int requestFlags,
                                 ResponseSink sink,
                                 ExecutionPolicy policy) {

        assert file != null;
        // Unlike the write paths, there is no check on data here, so a null buffer is passed on to
        // the truncate handler unchanged.
        assert dataWrite.getObjectNumber() >= 0;
        assert dataWrite.getObjectVersion() > 0;
        assert file.getDeviceTarget().equals(localServer);

        // The truncate handler applies the truncate records and then the data write, described by
        // genSize, start and length.
        storage.getTruncateHandler().backupTruncateAndWrite(file, genSize, start, length, list, dataWrite, data, commitOptions, requestFlags, sink, policy);
    }

    @Override
    public void sendBatchOperation(ReplicatedFile file, List opaque, long bareGenSize, boolean isWriteLockSet, boolean isFileOpen, int requestFlagsOnServer,
                                   ResponseSink sink, ExecutionPolicy policy) {
        // A batch must contain at least one element. The list is untyped and is passed through
        // without inspection.
        assert !opaque.isEmpty();
        assert file.getDeviceTarget().equals(localServer);
        // Commits a whole batch in one call, together with the generation size and the lock and
        // open state flags.
        storage.getTruncateHandler().backupTruncateAndCommit(file, opaque, bareGenSize, isWriteLockSet, isFileOpen, requestFlagsOnServer, sink, policy);
    }

    @Override
    public void sendBatchOperationAt(ReplicatedFile file, List opaque, int position, ResponseSink sink, ExecutionPolicy policy) {
        assert !opaque.isEmpty();
        assert file.getDeviceTarget().equals(localServer);
        // Position variant of sendBatchOperation: the batch is applied from that index without the
        // commit flags.
        storage.getTruncateHandler().backupTruncate(file, opaque, position, sink, policy);
    }

    @Override
    public void sendIndexRequest(ReplicatedFile file, int indexVersion, ResponseSink sink, ExecutionPolicy policy) {
        assert file.getDeviceTarget().equals(localServer);
        // Freezes the file locally at indexVersion. sendFreezeFile also routes its primary step
        // through this method.
        storage.getDeleteHandler().freeze(file, indexVersion, sink, policy);
    }

    @Override
    public void queryReplicaState(ReplicatedFile file, List<DeviceTarget> replicas,
                                  int quorumSize, boolean isOpen, CompletionHandler callback, Task task) {
        assert replicas != null;
        // A quorum of zero would let the operation finish with no answers, so at least one is
        // required.
        assert quorumSize > 0;
        assert file != null;
        assert callback != null;
        // The local server is queried separately as primary, so listing it among the replicas
        // would count it twice.
        assert !replicas.contains(localServer);
        assert file.getDeviceTarget().equals(localServer);

        // The replica count in the log adds one for the local primary. With 2 remote replicas it
        // logs replicas:3.
        if (Logging.isDebug())
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "getReplicaState: %s (quorum:%d replicas:%d)",
                    file, quorumSize, replicas.size() + 1);

        // The primary is registered, so the operation expects replicas.size() + 1 answers;
        // waitForAll keeps it open until each has replied or failed. The third result mapper
        // decides what the callback receives.
        final QuorumOperation operation =
                new QuorumOperationBuilder()
                    .setOperationName(ReplicationOp.GET_REPLICA_STATE.getName())
                    .setCallback(callback)
                    .setFileId(file.getFileId())
                    .setQuorumSize(quorumSize)
                    .setPrimaryReplica(localServer)
                    .setReplicaCount(replicas.size() + 1)
                    .setWaitForAll(true)
                    .setResultMapper(QuorumOperation.getThirdResultMapper())
                    .build();

        // A shared batch is created only when optimized serialization is enabled. Otherwise every
        // endpoint is handed null and sends on its own.
        PoliciesHandle batch = optimizedSerializationEnabled ? new PoliciesHandle() : null;
        // Remote queries go out before the local one, so network round trips overlap the local
        // status lookup.
        for (DeviceTarget replica : replicas) {
            final BackupServiceEndpoint endpoint = replicaProxies.getProxy(replica);
            // Each replica gets its own callback, keyed by its DeviceTarget, so the operation can
            // tell the answers apart.
            endpoint.getReplicaStatus(file, isOpen, batch, operation.createReplicaCallback(replica));
        }

        /* Finally, query the primary replica */
        storage.getEcHandler().requestReplicaStatus(file, isOpen, operation.createPrimaryCallback(), task.getContext());
    }

    @Override
    public void pushReplicaState(ReplicatedFile file,
                                 List<DeviceTarget> replicas,
                                 STORAGESERVICEREPLICATION.ReplicaState localFileState,
                                 AbstractCallback<Void> callback,
                                 Task task) {
        // Pushing state needs no quorum operation and no primary slot, so the local server must
        // not appear in the list.
        assert !replicas.contains(localServer);
        assert !replicas.isEmpty();
        assert file.getDeviceTarget().equals(localServer);

        // Every remote replica must answer, because the collector is sized to the full list. No
        // local state is pushed, so an empty list is ruled out.
        QuorumCollector<Void> collector = new QuorumCollector(replicas.size(), callback);
        // Callbacks run deferred rather than inline, so completions arriving on network threads do
        // not execute on the sender's stack.
        Task callbackTask = task.withContext(ExecutionPolicy.deferred());
        for (DeviceTarget replica : replicas) {
            final BackupServiceEndpoint endpoint = replicaProxies.getProxy(replica);
            // The same localFileState goes to every replica. The collector fires the callback once
            // it has an answer for each one.
            endpoint.backupResetState(file, localFileState, collector.createCallback(replica), callbackTask);
        }
    }

    @Override
    public void sendForceBackupReset(ReplicatedFile file, Collection<DeviceTarget> replicas, int quorumByteSize, STORAGESERVICEREPLICATION.BackupResetState writeInfo, CompletionHandler callback, Task task) {
        // The collection may be any kind, but only its size and iteration order are used.
        assert file != null;
        assert replicas != null;
        assert !replicas.isEmpty();
        assert writeInfo != null;
        assert callback != null;
        // This accepts zero as well as any positive quorum, so a zero quorum is allowed here,
        // unlike in other operations.
        assert quorumByteSize > 0 || quorumByteSize == 0;
        assert !replicas.contains(localServer);
        assert file.getDeviceTarget().equals(localServer);

        // No primary replica is set: the reset goes only to remote replicas, and replicas.size()
        // is the full answer count. The first result mapper shapes the outcome.
        QuorumOperation operation = new QuorumOperationBuilder()
                .setOperationName(ReplicationOp.SEND_FORCE_BACKUP_RESET.getName())
                .setFileId(file.getFileId())
                .setReplicaCount(replicas.size())
                .setQuorumSize(quorumByteSize)
                .setCallback(callback)
                .setWaitForAll(true)
                .setResultMapper(QuorumOperation.getFirstResultMapper())
                .build();

        // Every replica callback of this operation runs on the same deferred task.
        Task callbackTask = task.withContext(ExecutionPolicy.deferred());
        for (DeviceTarget replica : replicas) {
            final BackupServiceEndpoint endpoint = replicaProxies.getProxy(replica);
            // Each replica receives the same writeInfo and its own callback, keyed by its target.
            endpoint.forceBackupReset(file, writeInfo, operation.createReplicaCallback(replica), callbackTask);
        }
    }

    @Override
    public void sendInitialFastWrite(ReplicatedFile file,
                                     List<DeviceTarget> replicas,
                                     int quorumSize,
                                     ObjectWrite write,
                                     boolean isFileOpen,
                                     boolean isFinishOperation,
                                     ReusableBuffer data,
                                     EcCommitOptions commitOptions,
                                     CompletionHandler callback,
                                     ExecutionPolicy policy) {
        assert replicas != null;
        // A zero quorum is rejected here, unlike in sendForceBackupReset.
        assert quorumSize > 0;
        assert file != null;
        assert write.getObjectNumber() >= 0;
        assert write.getObjectVersion() > 0;
        assert callback != null;
        assert !replicas.contains(localServer);
        assert file.getDeviceTarget().equals(localServer);

        // The primary counts as one of replicas.size() + 1 voters. With 2 replicas and quorumSize
        // 2, the operation tracks 3 answers and needs 2 successes.
        final QuorumOperation operation = new QuorumOperationBuilder()
                .setOperationName(ReplicationOp.SEND_INITIAL_FAST_WRITE.getName())
                .setFileId(file.getFileId())
                .setPrimaryReplica(localServer)
                .setReplicaCount(replicas.size() + 1)
                .setQuorumSize(quorumSize)
                .setCallback(callback)
                .setWaitForAll(true)
                .setResultMapper(QuorumOperation.getSecondResultMapper())
                .build();
        // Logs the operation's string form with the file id and object number, so log lines can be
        // matched to later quorum results.
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Assigned quorum operation %s to f:%s o:%d",
                    operation.toString(), file.getFileId(), write.getObjectNumber());
        }

        // One batch is shared by the whole loop, so with optimization on, the replica sends in
        // this call can be grouped.
        PoliciesHandle batch = optimizedSerializationEnabled ? new PoliciesHandle() : null;
        /* Send to replicas first */
        for (DeviceTarget replica : replicas) {
            final BackupServiceEndpoint endpoint = replicaProxies.getProxy(replica);
            // The same data buffer object goes to every replica endpoint. Only the local write
            // below receives its own view of it.
            endpoint.initialFastWrite(file, write, isFileOpen, isFinishOperation, data, commitOptions, batch,
                    operation.createReplicaCallback(replica));
        }

        /* Finally, write on the primary replica */
        storage.writeBlockData(file, write, isFileOpen, isFinishOperation, true /* primary replica */,
                data.createViewBuffer(), commitOptions, operation.createPrimaryCallback(), policy);
    }

    @Override
    public void sendUpdate(ReplicatedFile file,
                           boolean isPrimaryReplica,
                           List<DeviceTarget> replicas,
                           int quorumSize,
                           ObjectWrite write,
                           long fileId,
                           long truncateEpoch,
                           long version,
                           boolean isSnapshotNew,
                           boolean isTruncateInProgress,
                           boolean isFileOpen,
                           boolean isFinishOperation,
                           boolean isStorageFull,
                           ReusableBuffer data,
                           EcCommitOptions commitOptions,
                           int requestFlags,
                           CompletionHandler callback,
                           Task task) {
        assert replicas != null;
        // With data allowed to be null for finish operations, the checks below guard the remaining
        // preconditions.
        assert quorumSize > 0;
        assert file != null;
        assert write.getObjectNumber() >= 0;
        assert write.getObjectVersion() > 0;
        assert callback != null;
        // A finish operation may carry no data. Only then may data be null, and the primary write
        // then receives a null buffer.
        assert (data != null) || isFinishOperation;
        assert !replicas.contains(localServer);
        assert file.getDeviceTarget().equals(localServer);

        // Settings shared by both roles. The replica count, primary and mapper depend on
        // isPrimaryReplica and are set just below.
        QuorumOperationBuilder b =  new QuorumOperationBuilder()
                .setOperationName(ReplicationOp.SEND_UPDATE.getName())
                .setFileId(file.getFileId())
                .setQuorumSize(quorumSize)
                .setCallback(callback)
                .setWaitForAll(true);
        // When acting as primary, the local write counts toward the quorum and results are merged
        // with the update mapper. Otherwise only remote replies count.
        if (isPrimaryReplica) {
            // Example: 2 remote replicas as primary give 3 tracked answers, merged to the newest
            // response by updateMapper.
            b.setPrimaryReplica(localServer)
                    .setReplicaCount(replicas.size() + 1)
                    .setResultMapper(updateMapper);
        } else {
            // As a non-primary, only the remote answers are tracked. With 2 replicas the operation
            // expects 2, reduced by the first result mapper.
            b.setReplicaCount(replicas.size())
                    .setResultMapper(QuorumOperation.getFirstResultMapper());
        }

        // Built only after the role-specific settings, so the count and mapper match the branch
        // that was taken.
        final QuorumOperation operation = b.build();
        // Debug-only record that ties the operation to the file and object.
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Assigned quorum operation %s to f:%s o:%d",
                    operation.toString(), file.getFileId(), write.getObjectNumber());
        }

        // With optimization off this is null, and every backupWrite below sends on its own.
        PoliciesHandle batch = optimizedSerializationEnabled ? new PoliciesHandle() : null;
        /* Send to replicas first */
        Task callbackTask = task.withContext(ExecutionPolicy.deferred());

        /* Endpoints that allow backup are sent to after all others */
        Collection<BackupServiceEndpoint> remoteReplicas = new ArrayList<>(replicas.size());
        // Endpoints that allow backup are held back and sent after all others. This ordering
        // decides which replicas see the update first.
        for (DeviceTarget replica : replicas) {
            // The endpoint lookup happens once per replica, and its isBackupAllowed result sorts
            // it into one of the two passes.
            final BackupServiceEndpoint endpoint = replicaProxies.getProxy(replica);
            // Endpoints that refuse backup are sent to right away in this first pass; the others
            // are collected for the second loop.
            if (endpoint.isBackupAllowed())
                remoteReplicas.add(endpoint);
            else
                endpoint.backupWrite(file, write, fileId, truncateEpoch, version, isSnapshotNew, isTruncateInProgress,
                        isFileOpen, isFinishOperation, isStorageFull, data, commitOptions, requestFlags, batch,
                        operation.createReplicaCallback(replica), callbackTask);
        }

        // Second pass over the held-back endpoints. Their callbacks are keyed by
        // endpoint.getServiceUuid() instead of the list entry.
        for (BackupServiceEndpoint endpoint : remoteReplicas) {
            endpoint.backupWrite(file, write, fileId, truncateEpoch, version, isSnapshotNew, isTruncateInProgress,
                    isFileOpen, isFinishOperation, isStorageFull, data, commitOptions, requestFlags, batch,
                    operation.createReplicaCallback(endpoint.getServiceUuid()), callbackTask);
        }

        // The local write happens only as primary. As a non-primary, the method returns once all
        // remote sends are issued.
        if (isPrimaryReplica) {
            // The local write blocks until done, and its outcome is then fed into the quorum as
            // the primary's answer. Remote requests are already in flight by this point.
            BlockingSink<WriteResult> sink = BlockingSink.create();
            // A view of the shared buffer is passed, so the local write's handling of the buffer
            // is separate from the remote sends. A null buffer stays null.
            ReusableBuffer buffer = (data == null) ? null : data.createViewBuffer();
            // The caller's context is used both to run the local write and to wait for it.
            ExecutionPolicy policy = task.getContext();
            // The literal true marks this as the primary replica's write. The other arguments
            // match what the replicas received.
            storage.writeBlock(file, write, fileId, isSnapshotNew, isTruncateInProgress, true, isFileOpen,
                    isFinishOperation, isStorageFull, version, buffer, commitOptions, requestFlags, sink, policy);
            // An error from the local write is reported through the primary callback rather than
            // thrown, so the quorum logic decides the overall result.
            ResultHolder<WriteResult> responses = sink.awaitResult(policy);
            // Whichever branch is taken, exactly one primary callback is created and submitted, so
            // the quorum receives the primary's answer once.
            if (responses.hasError())
                operation.createPrimaryCallback().submitError(responses.getError(), policy);
            else
                operation.createPrimaryCallback().submit(responses.getValue(), policy);
        }
    }

    @Override
    public void sendUpdateEcCommitId(ReplicatedFile file,
                                     long objectNumber,
                                     List<DeviceTarget> replicas,
                                     int writeQuorum,
                                     long fileId,
                                     long numberOfDataElements,
                                     long numberOfParityElements,
                                     long blockSizeInBytes,
                                     int ecCommitVersion,
                                     CompletionHandler callback,
                                     Task task) {
        assert replicas != null;
        // A write quorum below one would let the commit-id update finish with no acknowledgements.
        assert writeQuorum > 0;
        assert file != null;
        assert objectNumber >= 0;
        // Parity elements must be positive, while the data element count is not checked here.
        assert numberOfParityElements > 0;
        assert callback != null;
        assert !replicas.contains(localServer);
        assert file.getDeviceTarget().equals(localServer);

        // The primary is counted, so with 3 remote replicas the operation tracks 4 answers and
        // needs writeQuorum of them.
        final QuorumOperation operation = new QuorumOperationBuilder()
                .setOperationName(ReplicationOp.SEND_UPDATE_EC_OBJECT_COMMIT_ID.getName())
                .setFileId(file.getFileId())
                .setPrimaryReplica(localServer)
                .setReplicaCount(replicas.size() + 1)
                .setQuorumSize(writeQuorum)
                .setCallback(callback)
                .setWaitForAll(true)
                .setResultMapper(QuorumOperation.getFirstResultMapper())
                .build();

        // Logs the object number passed in, because there is no ObjectWrite in this method.
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Assigned quorum operation %s to f:%s o:%d",
                    operation, file.getFileId(), objectNumber);
        }

        /* Send to replicas first */
        Task callbackTask = task.withContext(ExecutionPolicy.deferred());

        /* Endpoints that allow backup are sent to after all others */
        Collection<BackupServiceEndpoint> remoteReplicas = new ArrayList<>(replicas.size());
        // Same two-pass order as sendUpdate: endpoints that refuse backup are sent to first, and
        // the rest after the loop.
        for (DeviceTarget replica : replicas) {
            final BackupServiceEndpoint endpoint = replicaProxies.getProxy(replica);
            // An endpoint that allows backup is only collected here; its request goes out in the
            // loop below.
            if (endpoint.isBackupAllowed())
                remoteReplicas.add(endpoint);
            else
                endpoint.backupUpdateEcObjectCommitId(
                        file,
                        objectNumber,
                        fileId,
                        numberOfDataElements,
                        numberOfParityElements,
                        blockSizeInBytes,
                        ecCommitVersion,
                        operation.createReplicaCallback(replica),
                        callbackTask);
        }
        // Held-back endpoints are keyed by their service id, as in sendUpdate.
        for (BackupServiceEndpoint endpoint : remoteReplicas) {
            endpoint.backupUpdateEcObjectCommitId(
                    file,
                    objectNumber,
                    fileId,
                    numberOfDataElements,
                    numberOfParityElements,
                    blockSizeInBytes,
                    ecCommitVersion,
                    operation.createReplicaCallback(endpoint.getServiceUuid()),
                    callbackTask);
        }

        // Space is reserved locally only after all remote commit-id updates are sent. This blocks
        // the calling task until the reservation finishes.
        final BlockingSink<Void> sink = BlockingSink.create();
        // The task's own context runs the local reservation and the wait, while replica callbacks
        // use the deferred task.
        final ExecutionPolicy policy = task.getContext();
        // Reserves local space for the object from the parity count and block size, stamped with
        // ecCommitVersion.
        storage.reserveSpace(file, objectNumber, fileId, numberOfParityElements, blockSizeInBytes, ecCommitVersion, sink, policy);
        // Blocks until the reservation reports back, so this method returns only after the
        // primary's result is submitted.
        final ResultHolder<Void> responses = sink.awaitResult(policy);
        // A failed reservation becomes the primary's error answer, and the quorum then decides
        // whether the whole update fails.
        if (responses.hasError()) {
            operation.createPrimaryCallback().submitError(responses.getError(), policy);
        } else {
            // The reservation has no value, so the primary's success answer carries whatever the
            // holder returns for Void.
            operation.createPrimaryCallback().submit(responses.getValue(), policy);
        }
    }

    @Override
    public void sendObjectCommit(ReplicatedFile file,
                                 long ecCommitVersion,
                                 long fileId,
                                 long numberOfDataElements,
                                 long numberOfParityElements,
                                 long blockSizeInBytes,
                                 ResponseSink sink,
                                 ExecutionPolicy policy) {
        assert file != null;
        // Unlike sendEcCommit, a commit version of zero is accepted here without any flag
        // condition.
        assert ecCommitVersion >= 0;
        assert fileId > 0;
        assert numberOfParityElements > 0;
        // Block size must be positive for the single-object update, while the multi-object variant
        // takes a list of sizes instead.
        assert blockSizeInBytes > 0;
        assert file.getDeviceTarget().equals(localServer);

        // The write handler records the commit id for one object and reports through sink. No
        // replicas are contacted.
        storage.getWriteHandler().updateEcCommitId(file, ecCommitVersion, fileId, numberOfDataElements,
                numberOfParityElements, blockSizeInBytes, sink, policy);
    }

    @Override
    public void sendMultiObjectCommit(ReplicatedFile file,
                                      long ecCommitVersion,
                                      long fileId,
                                      long numberOfDataElements,
                                      long numberOfParityElements,
                                      List<Long> blockSizes,
                                      ResponseSink sink,
                                      ExecutionPolicy policy) {
        assert file != null;
        assert ecCommitVersion >= 0;
        assert fileId > 0;
        // The multi-object variant also requires at least one data element, which sendObjectCommit
        // does not check.
        assert numberOfDataElements > 0;
        assert numberOfParityElements > 0;
        assert file.getDeviceTarget().equals(localServer);

        // Forwards the per-block sizes so the write handler can replay truncates before updating
        // the commit id.
        storage.getWriteHandler().replayTruncateAndUpdateEcCommitId(file, ecCommitVersion, fileId, numberOfDataElements,
                numberOfParityElements, blockSizes, sink, policy);
    }

    @Override
    public void sendObjectWrite(ReplicatedFile file,
                                long fileId,
                                long truncateEpoch,
                                long fileSizeInBytes,
                                List serializedOpaque,
                                ObjectWrite write,
                                ReusableBuffer data,
                                EcCommitOptions commitOptions,
                                boolean isOpen,
                                int requestFlags,
                                ResponseSink sink,
                                ExecutionPolicy policy) {
        // This is the only check: data must be non-null, because a view is taken of it below.
        assert file.getDeviceTarget().equals(localServer);

        // Always runs as primary (the literal true). The opaque truncate data goes through as
        // given, and the write is applied to a view of data.
        storage.truncateAndWrite(file, fileId, true /* primary replica */, truncateEpoch, fileSizeInBytes,
                serializedOpaque, write, data.createViewBuffer(), commitOptions, isOpen, requestFlags, sink, policy);
    }

    @Override
    public void sendTruncateAndWrite(ReplicatedFile file,
                                     List<DeviceTarget> replicas,
                                     int quorumSize,
                                     long fileId,
                                     long truncateEpoch,
                                     long lastCommitteedObject,
                                     List<STORAGESERVICEREPLICATION.TruncateRecord> list,
                                     ObjectWrite write,
                                     ReusableBuffer data,
                                     EcCommitOptions commitOptions,
                                     int requestFlags,
                                     CompletionHandler callback,
                                     Task task) {
        assert replicas != null;
        // At least one replica is required, because no primary is registered and an empty list
        // would give the operation no voters.
        assert !replicas.isEmpty();
        assert quorumSize > 0;
        assert file != null;
        assert write.getObjectNumber() >= 0;
        assert write.getObjectVersion() > 0;
        assert callback != null;
        // Data must be present, since every replica receives the same buffer.
        assert data != null;
        assert !replicas.contains(localServer);
        assert file.getDeviceTarget().equals(localServer);

        // No primary is set and no local write follows, so only the remote replies, merged by
        // writeMapper, complete this operation.
        final QuorumOperation operation = new QuorumOperationBuilder()
                .setOperationName(ReplicationOp.SEND_TRUNCATE_AND_WRITE.getName())
                .setFileId(file.getFileId())
                .setReplicaCount(replicas.size())
                .setQuorumSize(quorumSize)
                .setCallback(callback)
                .setWaitForAll(true)
                .setResultMapper(writeMapper)
                .build();
        // Debug log of the assigned operation with file and object number.
        if (Logging.isDebug())
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Assigned quorum operation %s to f:%s o:%d",
                    operation.toString(), file.getFileId(), write.getObjectNumber());

        PoliciesHandle batch = optimizedSerializationEnabled ? new PoliciesHandle() : null;
        // Replica callbacks run on a deferred copy of the task, not inline on network threads.
        Task callbackTask = task.withContext(ExecutionPolicy.deferred());
        for (DeviceTarget replica : replicas) {
            final BackupServiceEndpoint endpoint = replicaProxies.getProxy(replica);
            // Each replica receives the epoch, the last committed object, the truncate records and
            // the write, with its own callback.
            endpoint.backupWriteWithTruncate(file, fileId, truncateEpoch, lastCommitteedObject, list, write, data,
                    commitOptions, requestFlags, batch,
                    operation.createReplicaCallback(replica), callbackTask);
        }
    }

    /**
     * Separate instance of WriteMapper for sendTruncateShrink; it merges answers exactly as
     * writeMapper does.
     */
    private static final ResultMapper shrinkMapper = new WriteMapper();

    @Override
    public void sendTruncateShrink(
            ReplicatedFile file,
            List<DeviceTarget> replicas,
            int quorumSize,
            List<STORAGESERVICEREPLICATION.TruncateRecord> list,
            EcCommitOptions commitOptions,
            int requestFlags,
            CompletionHandler callback,
            Task task) {

        assert !replicas.contains(localServer);
        assert file.getDeviceTarget().equals(localServer);

        // The primary is counted, so with 2 replicas and quorumSize 2 the operation tracks 3
        // answers: two remote and the local replay.
        final QuorumOperation operation = new QuorumOperationBuilder()
                .setOperationName(ReplicationOp.SEND_TRUNCATE_SHRINK.getName())
                .setFileId(file.getFileId())
                .setPrimaryReplica(localServer)
                .setReplicaCount(replicas.size() + 1)
                .setQuorumSize(quorumSize)
                .setCallback(callback)
                .setWaitForAll(true)
                .setResultMapper(shrinkMapper)
                .build();

        PoliciesHandle batch = optimizedSerializationEnabled ? new PoliciesHandle() : null;
        Task callbackTask = task.withContext(ExecutionPolicy.deferred());
        // Every remote replica gets the whole truncate list. Only the local replay below singles
        // out the last record.
        for (final DeviceTarget replica : replicas) {
            final BackupServiceEndpoint endpoint = replicaProxies.getProxy(replica);
            // The shared batch and deferred callback task are passed along with the list and
            // commit options.
            endpoint.backupTruncateShrink(file, list, commitOptions, requestFlags, batch,
                    operation.createReplicaCallback(replica), callbackTask);
        }

        /* Replay last truncate record and commit on the primary replica
         * as well */
        final STORAGESERVICEREPLICATION.TruncateRecord last = list.get(list.size() - 1);
        // The list must not be empty: list.get(size - 1) on an empty list throws
        // IndexOutOfBoundsException after the replica sends have gone out.
        assert last.hasTruncateEpoch();
        assert last.hasVersion();
        assert last.hasFileSizeInBytes();
        // The replay needs epoch, version, size and last object number from the last record, so
        // all four must be present.
        assert last.hasLastObjectNumber();

        // The local replay answers through the primary callback, so its outcome counts in the same
        // quorum as the replicas.
        storage.replayTruncate(file, last, list, commitOptions, requestFlags,
                operation.createPrimaryCallback(), task.getContext());
    }

    @Override
    public void sendTruncateLog(
            ReplicatedFile file,
            List<DeviceTarget> replicas,
            int quorumSize,
            List<STORAGESERVICEREPLICATION.TruncateRecord> list,
            CompletionHandler callback,
            Task task) {
        // This method does not check that the local server is absent from the list.
        assert file.getDeviceTarget().equals(localServer);

        // The quorum equals the replica count, so every replica and the primary must succeed. With
        // 2 replicas, 3 of 3 are required.
        final QuorumOperation operation = new QuorumOperationBuilder()
                .setOperationName(ReplicationOp.SEND_TRUNCATE_LOG.getName())
                .setFileId(file.getFileId())
                .setPrimaryReplica(localServer)
                .setReplicaCount(replicas.size() + 1)
                .setQuorumSize(replicas.size() + 1)
                .setCallback(callback)
                .setWaitForAll(true)
                .setResultMapper(QuorumOperation.getFirstResultMapper())
                .build();

        // The batch is shared only when optimization is on.
        PoliciesHandle batch = optimizedSerializationEnabled ? new PoliciesHandle() : null;
        Task callbackTask = task.withContext(ExecutionPolicy.deferred());
        // Every replica receives the same list and the quorumSize value before the local replay
        // starts.
        for (DeviceTarget replica : replicas) {
            final BackupServiceEndpoint endpoint = replicaProxies.getProxy(replica);
            // quorumSize is passed through to the endpoints and to the local replay in the
            // request-flags position.
            endpoint.setTruncateLog(file, quorumSize, list, batch,
                    operation.createReplicaCallback(replica), callbackTask);
        }

        /* Apply the truncate log on the primary replica as well */
        storage.replayTruncate(file, null, list, null /* options */, quorumSize,
                operation.createPrimaryCallback(), task.getContext());
    }

    /**
     * Lock lists go only to remote replicas. No primary is registered and nothing is applied
     * locally.
     */
    @Override
    public void sendFileLockList(ReplicatedFile file,
                                 STORAGESERVICEREPLICATION.ReplicatedFileLockList lockList,
                                 List<DeviceTarget> replicas,
                                 int quorumSize,
                                 CompletionHandler callback,
                                 Task task) {
        assert !replicas.contains(localServer);
        assert file.getDeviceTarget().equals(localServer);

        // replicas.size() is the full count, so with 3 replicas and quorumSize 2, two successful
        // answers meet the quorum.
        final QuorumOperation operation = new QuorumOperationBuilder()
                .setOperationName(ReplicationOp.SEND_FILE_LOCK_LIST.getName())
                .setFileId(file.getFileId())
                .setReplicaCount(replicas.size())
                .setQuorumSize(quorumSize)
                .setCallback(callback)
                .setWaitForAll(true)
                .setResultMapper(QuorumOperation.getFirstResultMapper())
                .build();

        PoliciesHandle batch = optimizedSerializationEnabled ? new PoliciesHandle() : null;
        Task callbackTask = task.withContext(ExecutionPolicy.deferred());
        for (DeviceTarget replica : replicas) {
            final BackupServiceEndpoint endpoint = replicaProxies.getProxy(replica);
            // Each replica gets the same lockList with its own callback, keyed by its target.
            endpoint.setFileLockList(file, lockList, batch,
                    operation.createReplicaCallback(replica), callbackTask);
        }
    }

    @Override
    public void sendEcCommit(ReplicatedFile file,
                             long ecCommitVersion,
                             boolean setOpenFlag,
                             boolean setLockFlag,
                             List<DeviceTarget> replicas,
                             int quorumSize,
                             int requestFlags,
                             CompletionHandler callback,
                             Task task) {
        // A commit id of zero is accepted only when setting the open flag. Otherwise it must be
        // positive.
        assert ecCommitVersion > 0 || setOpenFlag && ecCommitVersion >= 0 : "Invalid EC commit id " + ecCommitVersion;
        assert replicas != null;
        assert quorumSize > 0;
        assert file != null;
        assert callback != null;
        assert !replicas.contains(localServer);
        assert file.getDeviceTarget().equals(localServer);

        // waitForAll is false here, so the operation may complete as soon as the quorum is
        // reached, without waiting for slower replicas.
        final QuorumOperationBuilder b = new QuorumOperationBuilder()
                .setOperationName(ReplicationOp.SEND_EC_COMMIT.getName())
                .setFileId(file.getFileId())
                .setPrimaryReplica(localServer)
                .setReplicaCount(replicas.size() + 1)
                .setQuorumSize(quorumSize)
                .setCallback(callback)
                .setWaitForAll(false)
                .setResultMapper(writeMapper);

        // Built before logging, so the log shows the final configuration.
        final QuorumOperation operation = b.build();

        if (Logging.isDebug())
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Assigned quorum operation %s to f:%s",
                    operation.toString(), file.getFileId());

        // Batch and deferred task follow the same pattern as the other fan-out calls.
        PoliciesHandle batch = optimizedSerializationEnabled ? new PoliciesHandle() : null;
        Task callbackTask = task.withContext(ExecutionPolicy.deferred());
        for (DeviceTarget replica : replicas) {
            final BackupServiceEndpoint endpoint = replicaProxies.getProxy(replica);
            // Each replica receives the commit id and both flags, so every copy applies the same
            // commit.
            endpoint.backupECCommit(file, ecCommitVersion, setOpenFlag, setLockFlag, requestFlags, batch,
                    operation.createReplicaCallback(replica), callbackTask);
        }

        // The local commit uses the same updateBlock call as sendBackupMark, reporting through the
        // primary callback.
        storage.updateBlock(file, ecCommitVersion, setOpenFlag, setLockFlag, requestFlags,
                operation.createPrimaryCallback(), task.getContext());
    }

    @Override
    public void sendToReplicasWithCallback(ReplicatedFile file,
                                           Collection<DeviceTarget> replicas,
                                           long fileId,
                                           ResponseSink sink,
                                           Task task) {
        // The local server must not be in the collection; only remote truncate logs are gathered.
        assert !replicas.contains(localServer);
        assert file.getDeviceTarget().equals(localServer);

        // One callback is shared across all replicas and is given the full collection, so it can
        // tell when every truncate-log reply has arrived.
        MultiResponseCallback callback = new MultiResponseCallback(this, sink, replicas);
        // The shared callback is invoked from the deferred task, not on the thread that delivers
        // each reply.
        Task callbackTask = task.withContext(ExecutionPolicy.deferred());
        for (DeviceTarget replica : replicas) {
            final BackupServiceEndpoint endpoint = replicaProxies.getProxy(replica);
            // Every replica gets the same callback object, so it can combine all their answers and
            // pass the result to sink.
            endpoint.getTruncateLog(file, fileId, callback, callbackTask);
        }
    }

    @Override
    public void sendBackupFlag(ReplicatedFile file, boolean isActive, ResponseSink sink, ExecutionPolicy policy) {
        assert file.getDeviceTarget().equals(localServer);
        // Passes isActive in the same position where queryReplicaState passes isOpen, and reports
        // through the caller's sink.
        storage.getEcHandler().requestReplicaStatus(file, isActive, sink, policy);
    }

    @Override
    public void sendIndexedRetry(ReplicatedFile file, int indexVersion, ResponseSink sink, ExecutionPolicy policy) {
        assert file.getDeviceTarget().equals(localServer);
        // Asks local storage to remove the file at indexVersion, with the result sent to sink.
        storage.removeFile(file, indexVersion, sink, policy);
    }

    @Override
    public void sendSyncFile(ReplicatedFile file,
                             List<DeviceTarget> replicas,
                             int quorumSize,
                             CompletionHandler callback,
                             ExecutionPolicy policy) {
        assert file != null;
        assert replicas != null;
        assert quorumSize > 0;
        assert callback != null;
        assert !replicas.contains(localServer);
        assert file.getDeviceTarget().equals(localServer);

        // The primary is counted; writeMapper reduces all flush answers to the newest write
        // response.
        final QuorumOperation operation =
                new QuorumOperationBuilder()
                        .setOperationName(ReplicationOp.SEND_SYNC_FILE.getName())
                        .setFileId(file.getFileId())
                        .setPrimaryReplica(localServer)
                        .setReplicaCount(replicas.size() + 1)
                        .setQuorumSize(quorumSize)
                        .setCallback(callback)
                        .setWaitForAll(true)
                        .setResultMapper(writeMapper)
                        .build();

        // One batch is shared by all replica sync requests when optimization is on.
        PoliciesHandle batch = optimizedSerializationEnabled ? new PoliciesHandle() : null;
        // Remote sync requests are issued before the local flush starts.
        for (DeviceTarget replica : replicas) {
            final BackupServiceEndpoint endpoint = replicaProxies.getProxy(replica);
            // No deferred task is passed, so replica callbacks run under the endpoint's default
            // context.
            endpoint.backupSyncFile(file, batch, operation.createReplicaCallback(replica));
        }

        // The local flush is started after all remote sync requests are sent.
        storage.flushFile(file, operation.createPrimaryCallback(), policy);
    }

    @Override
    public void sendFreezeFile(ReplicatedFile file,
                               List<DeviceTarget> replicas,
                               int quorumSize,
                               int requestFlags,
                               CompletionHandler callback,
                               Task task) {
        // Both checks are assertions, so they run only when assertions are enabled.
        assert file.getDeviceTarget().equals(localServer);
        assert !replicas.contains(localServer);

        // waitForAll is false, so the freeze can finish once quorumSize answers arrive.
        final QuorumOperation operation = new QuorumOperationBuilder()
                .setOperationName(ReplicationOp.SEND_FREEZE_FILE.getName())
                .setFileId(file.getFileId())
                .setPrimaryReplica(localServer)
                .setReplicaCount(replicas.size() + 1)
                .setQuorumSize(quorumSize)
                .setCallback(callback)
                .setWaitForAll(false)
                .setResultMapper(writeMapper)
                .build();

        // The batch and deferred task are shared across the replica loop.
        PoliciesHandle batch = optimizedSerializationEnabled ? new PoliciesHandle() : null;
        Task callbackTask = task.withContext(ExecutionPolicy.deferred());
        for (DeviceTarget replica : replicas) {
            final BackupServiceEndpoint endpoint = replicaProxies.getProxy(replica);
            // Each replica is asked to freeze with requestFlags and its own callback.
            endpoint.backupFreezeFile(file, requestFlags, batch, operation.createReplicaCallback(replica), callbackTask);
        }

        /* Apply to the primary replica as well */
        sendIndexRequest(file, requestFlags, operation.createPrimaryCallback(), task.getContext());
    }

    @Override
    public void sendEcRead(ReplicatedFile file, long fileId, long objectNumber, int blockLength,
                           boolean requireWriteLock, boolean isOpen,
                           STORAGESERVICE.ReadEcOptions options,
                           int requestFlags,
                           ResponseSink sink, ExecutionPolicy policy) {
        // Reads are served locally only, so none of these checks involve replicas.
        assert file != null;
        assert fileId >= 0;
        assert objectNumber >= 0;
        assert blockLength > 0;
        assert sink != null;
        assert file.getDeviceTarget().equals(localServer);

        // The EC read is delegated to storage, and its result goes directly to sink.
        storage.readEc(file, fileId, objectNumber, blockLength, requireWriteLock,
                isOpen, options, requestFlags, sink, policy);
    }

    @Override
    public void sendBackupInitializationTo(ReplicatedFile file,
                                   STORAGESERVICEREPLICATION.BackupInitializationState resetInfo,
                                   DeviceTarget replica,
                                   Callback<Void, RPC.RPCHeader.ErrorResponse> callback,
                                   Task task) {
        // The target must be a remote replica, because the request goes through its endpoint.
        assert !replica.equals(localServer);
        assert file.getDeviceTarget().equals(localServer);

        // No quorum is built for a single target; the caller's callback receives that replica's
        // answer.
        final BackupServiceEndpoint endpoint = replicaProxies.getProxy(replica);
        // The callback runs on a deferred copy of the task, as in the fan-out calls.
        endpoint.initializeBackup(file, resetInfo, callback, task.withContext(ExecutionPolicy.deferred()));
    }

    @Override
    public void sendReplicaAction(ReplicatedFile file, long targetTruncateEpoch, long targetVersion,
                                  long newLogicalSize, long lastObjectNumber,
                                  EcCommitOptions commitOptions, int requestFlags,
                                  ResponseSink sink, ExecutionPolicy policy) {
        assert file.getDeviceTarget().equals(localServer);

        // Applies the truncate locally with the target epoch, version, logical size and last
        // object number, and reports to sink.
        storage.truncateFile(file, targetTruncateEpoch, targetVersion, newLogicalSize,
                lastObjectNumber, commitOptions, requestFlags, sink, policy);
    }

    @Override
    public void sendBackupMark(ReplicatedFile file, long commitId, boolean intendToOpen, boolean intendToLock,
                               int requestFlags, ResponseSink sink, ExecutionPolicy policy) {
        assert file.getDeviceTarget().equals(localServer);

        // Same local updateBlock call as sendEcCommit's primary step, but it reports to a plain
        // sink.
        storage.updateBlock(file, commitId, intendToOpen, intendToLock, requestFlags, sink, policy);
    }

    @Override
    public boolean isBackupTarget(DeviceTarget target) {
        // Asks the endpoint for the target whether it owns a replica. This needs a proxy for every
        // target passed in.
        return replicaProxies.getProxy(target).isReplicaOwner();
    }

    @Override
    public boolean matchesBackup(int quorumSize, List<DeviceTarget> owners) {
        // Owners must be non-empty and exclude the local server, because the slack below adds one
        // for it.
        assert owners != null;
        assert !owners.isEmpty();
        assert quorumSize > 0;
        assert !owners.contains(localServer);

        // Counts the owners for which isBackupTarget is true.
        int count = 0;
        for (DeviceTarget owner : owners) {
            if (isBackupTarget(owner)) {
                count++;
            }
        }
        // Counts a majority of owners on backup targets against the slack a quorum leaves. With 4
        // owners plus the local server (5 replicas) and quorum 3, slack is 5 - 3 = 2, so at least
        // 3 backup targets are needed. With 2 owners and quorum 3, slack is 0 and one backup
        // target is enough.
        return count > owners.size() + 1 - quorumSize;
    }

    /** Newest of the write responses the replicas answered with. */
    private static GlobalTypes.OSDWriteResponse newestResponse(Iterable results) {
        // Stays null until a non-null response is found, so empty input or input of only nulls
        // returns null.
        GlobalTypes.OSDWriteResponse newest = null;
        for (Object result : results) {
            // Accepts either a WriteResult, which is unwrapped, or a raw response. A null entry
            // fails the instanceof test, casts to null and is skipped.
            GlobalTypes.OSDWriteResponse response = result instanceof WriteResult
                    ? ((WriteResult) result).getResponse() : (GlobalTypes.OSDWriteResponse) result;
            if (response != null) {
                // The first response found becomes the starting value; each later one is compared
                // with it, and the newer is kept.
                newest = newest == null ? response : selectNewerResponse(newest, response);
            }
        }
        return newest;
    }

    /** Completes a replicated write, update or truncate with the newest write response (null if none). */
    static final class WriteMapper implements ResultMapper {
        /**
         * Ignores the operation's other state and uses only its collected values.
         */
        @Override
        public Object map(QuorumOperation results) {
            // Returns the newest response among all answers, or null when none carried one.
            return newestResponse(results.values());
        }
    }

}
