/*
 * Declares the sending side of the backup protocol, in which every send method is scoped to one
 * ReplicatedFile. The methods come in two completion styles: a ResponseSink paired with an
 * ExecutionPolicy, or a CompletionHandler or callback paired with a Task. Targets are named by a
 * backupIndex, by an explicit replica list, or by both at once, and many calls also carry a
 * backupVersion so the receiver can tell which backup state the request belongs to.
 */
package com.peldavik.data.replication4;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.replication2.AbstractCallback;
import com.peldavik.data.replication2.CompletionHandler;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.proto.STORAGESERVICEREPLICATION.TruncateRecord;

import java.util.Collection;
import java.util.List;

/**
 * Client side of the backup protocol. Each send method addresses the replicas selected by
 * backupIndex or by an explicit replica list, and reports its outcome through the given sink or
 * completion handler.
 */
public interface BackupServiceClient {
    /**
     * Tests a single device with no file argument, unlike the send methods, which all take a
     * ReplicatedFile first.
     */
    public boolean isBackupTarget(DeviceTarget deviceId);

    /**
     * Relates the two addressing forms the send methods accept, an index and an explicit replica
     * list; several send methods take both at once, so callers can use this to check that the two
     * agree.
     */
    public boolean matchesBackup(int backupIndex, List<DeviceTarget> replicas);

    /**
     * Carries one boolean for the whole file and names neither an index nor a replica list, so
     * which replicas receive it is left to the implementation.
     */
    public void sendBackupFlag(ReplicatedFile file, boolean hasBackup, ResponseSink recipient, ExecutionPolicy policy);

    /**
     * Addresses a replica slot by backupIndex alone; the outcome reaches the recipient under the
     * given policy.
     */
    public void sendIndexedRetry(ReplicatedFile file, int backupIndex, ResponseSink recipient, ExecutionPolicy policy);

    /**
     * createMark and deleteMark are independent booleans, so the signature itself allows both,
     * either or neither to be set.
     */
    public void sendBackupMark(
            ReplicatedFile file,
            long objectId,
            boolean createMark,
            boolean deleteMark,
            int backupIndex,
            ResponseSink recipient,
            ExecutionPolicy policy);

    /**
     * The offset is a long but the length is an int, so one read covers at most Integer.MAX_VALUE
     * bytes of the object.
     */
    public void sendEcRead(
            ReplicatedFile file,
            long objectId,
            long offset,
            int length,
            boolean allowCached,
            boolean allowBufferFromCache,
            STORAGESERVICE.ReadEcOptions options,
            int backupIndex,
            ResponseSink recipient,
            ExecutionPolicy policy);

    /**
     * Both offset and length are long here, unlike sendEcRead, whose length is an int.
     */
    public void sendReplicaAction(
            ReplicatedFile file,
            long objectId,
            long generationId,
            long offset,
            long length,
            EcCommitOptions options,
            int backupIndex,
            ResponseSink recipient,
            ExecutionPolicy policy);

    /**
     * Carries the whole commit description, namely the new commit id, the written range given by
     * commitWriteOffset and commitWriteLength, and minObjectSize, together with both the replica
     * list and the index, and completes through a CompletionHandler driven by a Task.
     */
    public void sendUpdateEcCommitId(
            ReplicatedFile file,
            long objectId,
            List<DeviceTarget> backupReplicas,
            int backupIndex,
            long newCommitId,
            long commitWriteOffset,
            long commitWriteLength,
            long minObjectSize,
            int backupVersion,
            CompletionHandler completion,
            Task task);

    /**
     * One of only two methods that pair a CompletionHandler with an ExecutionPolicy instead of a
     * Task; sendInitialFastWrite is the other.
     */
    public void sendSyncFile(ReplicatedFile file, List<DeviceTarget> replicas, int backupIndex,
            CompletionHandler completion, ExecutionPolicy policy);

    /**
     * Uses the same addressing as sendSyncFile and adds a backupVersion, but completes on a Task.
     */
    public void sendFreezeFile(ReplicatedFile file, List<DeviceTarget> replicas, int backupIndex, int backupVersion,
            CompletionHandler completion, Task task);

    /**
     * replicas is a raw List, so the compiler does not check its element type, unlike the
     * List<DeviceTarget> that most other methods take.
     */
    public void sendObjectWrite(
            ReplicatedFile file,
            long objectId,
            long generationId,
            long commitId,
            List replicas,
            ObjectWrite objectWrite,
            ReusableBuffer dataBuffer,
            EcCommitOptions options,
            boolean sync,
            int backupIndex,
            ResponseSink sink,
            ExecutionPolicy policy);

    /**
     * Sends a truncate list together with an object write and its data buffer as one request,
     * along with associatedCommitId and minObjectGeneration.
     */
    public void sendTruncateAndWrite(
            ReplicatedFile file,
            List<DeviceTarget> replicas,
            int backupIndex,
            long objectId,
            long associatedCommitId,
            long minObjectGeneration,
            List<TruncateRecord> truncateList,
            ObjectWrite objectWrite,
            ReusableBuffer dataBuffer,
            EcCommitOptions options,
            int backupVersion,
            CompletionHandler completion,
            Task task);

    public void sendInitialFastWrite(
            ReplicatedFile file,
            List<DeviceTarget> replicas,
            int backupIndex,
            ObjectWrite objectWrite,
            boolean createMark,
            boolean replaceFuture,
            ReusableBuffer dataBuffer,
            EcCommitOptions options,
            CompletionHandler completion,
            ExecutionPolicy policy);

    /**
     * Addressed by objectIndex rather than backupIndex, with the truncate records supplied in
     * replicaTargetList.
     */
    public void sendTruncateShrink(
            ReplicatedFile file,
            List<DeviceTarget> replicas,
            int objectIndex,
            List<TruncateRecord> replicaTargetList,
            EcCommitOptions options,
            int backupVersion,
            CompletionHandler completion,
            Task task);

    public void sendTruncateLog(ReplicatedFile file, List<DeviceTarget> replicas, int truncateIndex,
            List<TruncateRecord> log, CompletionHandler completion, Task task);

    /**
     * fileLockListVersion is an int version number that travels with the lock list.
     */
    public void sendFileLockList(ReplicatedFile file, STORAGESERVICEREPLICATION.ReplicatedFileLockList fileLockList,
            List<DeviceTarget> replicas, int fileLockListVersion, CompletionHandler completion, Task task);

    /**
     * Selects the slot through replicaIndex, where most other methods use backupIndex.
     */
    public void sendEcCommit(ReplicatedFile file, long objectId, boolean create, boolean delete,
            List<DeviceTarget> replicaList, int replicaIndex, int backupVersion, CompletionHandler completion,
            Task task);

    /**
     * Takes no replica list and no index; requiredBackups is its only replica-related argument.
     */
    public void sendWrite(
            ReplicatedFile file,
            ObjectWrite objectWrite,
            long minObjectGeneration,
            boolean createTruncate,
            boolean createJournalMark,
            boolean firstInGeneration,
            boolean lastInGeneration,
            int requiredBackups,
            long leaseVersion,
            long associatedCommitId,
            ReusableBuffer dataBuffer,
            EcCommitOptions options,
            ResponseSink sink,
            ExecutionPolicy policy);

    /**
     * replicaList holds TruncateRecord entries, not DeviceTarget values.
     */
    public void sendObjectUpdate(
            ReplicatedFile file,
            long objectId,
            long minObjectGeneration,
            long minObjectSize,
            List<TruncateRecord> replicaList,
            ObjectWrite objectWrite,
            ReusableBuffer dataBuffer,
            EcCommitOptions options,
            int backupIndex,
            ResponseSink sink,
            ExecutionPolicy policy);

    /**
     * As in sendObjectUpdate, replicaList holds TruncateRecord entries; syncImmediately is a
     * separate flag from the three journal and generation flags.
     */
    public void sendWriteWithList(
            ReplicatedFile file,
            ObjectWrite objectWrite,
            long minObjectGeneration,
            boolean createJournalMark,
            boolean firstInGeneration,
            boolean lastInGeneration,
            boolean syncImmediately,
            List<TruncateRecord> replicaList,
            long leaseVersion,
            ReusableBuffer dataBuffer,
            EcCommitOptions options,
            int backupVersion,
            ResponseSink sink,
            ExecutionPolicy policy);

    /**
     * batchList is a raw List, and isExclusiveBatch and isLastBatch are independent flags given
     * for each batch.
     */
    public void sendBatchOperation(ReplicatedFile file, List batchList, long leaseVersion,
            boolean isExclusiveBatch, boolean isLastBatch, int backupVersion, ResponseSink sink, ExecutionPolicy policy);

    public void sendBatchOperationAt(ReplicatedFile file, List batchList, int backupVersion,
            ResponseSink sink, ExecutionPolicy policy);

    public void sendIndexRequest(ReplicatedFile file, int backupIndexVersion, ResponseSink sink, ExecutionPolicy policy);

    /**
     * operations is a Collection of DeviceTarget, so it holds destinations; backupVersion is a
     * long here and in sendObjectCommit, but an int in the other methods that take one.
     */
    public void sendToReplicasWithCallback(ReplicatedFile file, Collection<DeviceTarget> operations,
            long backupVersion, ResponseSink operationSink, Task task);

    /**
     * The only send method addressed to a single DeviceTarget; its callback is typed with Void, so
     * success carries no value.
     */
    public void sendBackupInitializationTo(ReplicatedFile file,
            STORAGESERVICEREPLICATION.BackupInitializationState backupState,
            DeviceTarget destination, Callback<Void, RPC.RPCHeader.ErrorResponse> callback, Task task);

    public void queryReplicaState(ReplicatedFile file, List<DeviceTarget> replicas, int backupIndexVersion, boolean includeDiskInfo,
            CompletionHandler completion, Task task);

    public void pushReplicaState(ReplicatedFile file, List<DeviceTarget> replicas,
            STORAGESERVICEREPLICATION.ReplicaState replicaState,
            AbstractCallback<Void> callback, Task task);

    public void sendForceBackupReset(ReplicatedFile file, Collection<DeviceTarget> replicas, int backupVersion,
            STORAGESERVICEREPLICATION.BackupResetState backupState, CompletionHandler completion, Task task);

    public void sendBackupResetAt(ReplicatedFile file, STORAGESERVICEREPLICATION.BackupResetState savedState,
            int backupVersion, ResponseSink sink, ExecutionPolicy policy);

    /**
     * resetBackup, clearBackup and finishBackup have identical parameters, so the action is chosen
     * only by which of the three is called.
     */
    public void resetBackup(ReplicatedFile file, STORAGESERVICEREPLICATION.BackupResetState resetState,
            ResponseSink sink, ExecutionPolicy policy);

    public void clearBackup(ReplicatedFile file, STORAGESERVICEREPLICATION.BackupResetState resetState,
            ResponseSink sink, ExecutionPolicy policy);

    public void finishBackup(ReplicatedFile file, STORAGESERVICEREPLICATION.BackupResetState resetState,
            ResponseSink sink, ExecutionPolicy policy);

    public void sendBackupInitialization(ReplicatedFile file,
            STORAGESERVICEREPLICATION.BackupInitializationState state,
            ResponseSink sink, ExecutionPolicy policy);

    public void sendObjectCommit(
            ReplicatedFile file,
            long objectId,
            long generationId,
            long commitId,
            long backupVersion,
            long writtenBytes,
            ResponseSink sink,
            ExecutionPolicy policy);

    /**
     * replicas is a List<Long>, the only replica list typed by number instead of by DeviceTarget.
     */
    public void sendMultiObjectCommit(
            ReplicatedFile file,
            long objectId,
            long minGenerationId,
            long commitId,
            long writtenBytes,
            List<Long> replicas,
            ResponseSink sink,
            ExecutionPolicy policy);

    /**
     * isReadOperation, isTruncate, replaceFuture and the journal and generation flags are all
     * independent booleans, so the signature does not rule out combinations that contradict each
     * other.
     */
    public void sendUpdate(
            ReplicatedFile file,
            boolean isReadOperation,
            List<DeviceTarget> replicaList,
            int backupIndex,
            ObjectWrite objectWrite,
            long generationId,
            long minObjectSize,
            long flagCommitOnDataAppendCommitId,
            boolean createJournalMark,
            boolean firstInGeneration,
            boolean lastInGeneration,
            boolean isTruncate,
            boolean replaceFuture,
            ReusableBuffer dataBuffer,
            EcCommitOptions options,
            int backupVersion,
            CompletionHandler completion,
            Task task);
}
