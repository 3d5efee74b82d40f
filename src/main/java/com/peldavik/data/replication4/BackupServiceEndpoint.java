/*
 * Declares the operations a backup replica runs on behalf of a remote primary; BackupServiceProxy
 * implements it against a local StorageDevice. Every file operation is keyed by a ReplicatedFile
 * and reports through a Callback, and most also take a Task. The three query methods return their
 * answer directly, with no callback.
 */
package com.peldavik.data.replication4;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.STORAGESERVICEREPLICATION;

import java.util.List;

/**
 * Operations a backup replica performs for a remote primary. Results always arrive through the
 * callback, including access and lease failures.
 */
public interface BackupServiceEndpoint {
    boolean isBackupAllowed();

    boolean isReplicaOwner();

    /**
     * This is the identity of the serving device; the proxy asserts that each request's file has a
     * different device target.
     */
    DeviceTarget getServiceUuid();

    /**
     * localParticipant must be positive; PoliciesHandle is taken but this proxy does not read it.
     */
    void backupWrite(
            ReplicatedFile file,
            ObjectWrite objectWrite,
            long associatedCommitId,
            long minObjectGeneration,
            long writeOffsetBytes,
            boolean writeCreatesJournalMark,
            boolean writeClearsJournalMark,
            boolean firstObjectWrite,
            boolean replaceFuture,
            boolean syncImmediately,
            ReusableBuffer dataBuffer,
            EcCommitOptions options,
            int localParticipant,
            PoliciesHandle policies,
            Callback completion,
            Task task);

    void backupWriteWithTruncate(
            ReplicatedFile file,
            long objectId,
            long associatedCommitId,
            long minObjectGeneration,
            List truncateList,
            ObjectWrite objectWrite,
            ReusableBuffer dataBuffer,
            EcCommitOptions options,
            int localParticipant,
            PoliciesHandle policies,
            Callback completion,
            Task task);

    /**
     * versionBound is an inclusive minimum: in the proxy, a whole-object read that finds local
     * version 3 against a bound of 4 fails with OBJECT_VERSION_MISMATCH.
     */
    void readObject(ReplicatedFile file, long objectId, long versionBound,
            Callback responseHandler);

    void getReplicaStatus(ReplicatedFile file, boolean includeDiskInfo, PoliciesHandle policies,
            Callback responseHandler);

    void backupResetState(ReplicatedFile file, STORAGESERVICEREPLICATION.ReplicaState replicaState,
            Callback responseHandler, Task task);

    void forceBackupReset(ReplicatedFile file,
            STORAGESERVICEREPLICATION.BackupResetState resetState,
            Callback responseHandler, Task task);

    void initializeBackup(ReplicatedFile file,
            STORAGESERVICEREPLICATION.BackupInitializationState initializationState,
            Callback responseHandler, Task task);

    /**
     * One of the four operations that take no Task; the proxy runs these with a deferred
     * ExecutionPolicy and skips the background-task assertion.
     */
    void initialFastWrite(
            ReplicatedFile file,
            ObjectWrite objectWrite,
            boolean createMark,
            boolean replaceFuture,
            ReusableBuffer dataBuffer,
            EcCommitOptions options,
            PoliciesHandle policies,
            Callback callback);

    void getTruncateLog(ReplicatedFile file, long objectId, Callback callback, Task task);

    /**
     * The proxy binds these arguments by position, so deleteMark arrives in a parameter it names
     * replaceFuture, and localParticipant in one it names objectIndex.
     */
    void backupECCommit(
            ReplicatedFile file,
            long objectId,
            boolean createMark,
            boolean deleteMark,
            int localParticipant,
            PoliciesHandle policies,
            Callback callback,
            Task task);

    /**
     * Both commitId and oldCommitId are passed, so the replica receives the previous value
     * alongside the new one.
     */
    void backupUpdateEcObjectCommitId(
            ReplicatedFile file,
            long objectId,
            long commitId,
            long oldCommitId,
            long minObjectSize,
            long writeOffsetBytes,
            int localParticipant,
            Callback callback,
            Task task);

    void setFileLockList(ReplicatedFile file, STORAGESERVICEREPLICATION.ReplicatedFileLockList fileLockList,
            PoliciesHandle policies, Callback callback, Task task);

    /**
     * The proxy asserts that truncateIndex is positive, as it also does for backupFreezeFile.
     */
    void setTruncateLog(ReplicatedFile file, int truncateIndex, List log,
            PoliciesHandle policies, Callback callback, Task task);

    /**
     * The proxy asserts that truncateMetadata is non-empty and that objectIndex is positive.
     */
    void backupTruncateShrink(ReplicatedFile file, List truncateMetadata,
            EcCommitOptions options, int objectIndex, PoliciesHandle policies,
            Callback callback, Task task);

    void backupSyncFile(ReplicatedFile file, PoliciesHandle policies, Callback callback);

    void backupFreezeFile(ReplicatedFile file, int truncateIndex, PoliciesHandle policies,
            Callback callback, Task task);
}
