/*
 * Routes erasure-coded object requests for a replicated file to its local replica handler, either
 * at once or through the replication queue. Each public entry point runs the operation directly
 * when the task is not a background task and the file already has an operations handler. Otherwise
 * it wraps every argument in a nested job and passes it to replicate, and the job's
 * performOperation later calls the same execute method with the job's handler and callback. Every
 * execute method acquires a replication ref before calling the replica and hands that ref to the
 * completion handler, or closes it itself on early failure. Most primary-side execute methods also
 * read the replica set version from that ref for their callbacks.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.filelock.FileLockManager;
import com.peldavik.data.filelock.LockState;
import com.peldavik.data.filelock.SetLock;
import com.peldavik.data.replication2.ClosingCallback;
import com.peldavik.data.replication2.CompletionHandler;
import com.peldavik.data.replication2.EpochCounter;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.data.replication2.ReplicaRole;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.proto.RPC.ErrorType;

import java.util.List;

public class ReplicatedRequests extends ReplicationBase {

    public ReplicatedRequests(ReplicationStage stage) {
        super(stage);
    }

    /**
     * Primary-side object write. A non-null lockState selects the locked path in executeWrite,
     * while a null one uses the plain replica-set write callback.
     */
    public void commitEcState(ReplicatedFile file, long version, boolean append,
            boolean resize, List writeMap, long objectVersionAfter,
            final LockState lockState, Callback completion,
            Task task) {
        // The background check comes first, so a background task always goes through the queue,
        // even when the file already has a handler.
        if (!task.isBackground()) {
            ReplicaOperations replica = file.getOperationsHandler();
            if (replica != null) {
                // When rejectIfWrongRole returns true the request stops here, without touching the
                // replica or the queue.
                if (rejectIfWrongRole(file, replica, ReplicaRole.PRIMARY, completion)) {
                    return;
                }
                executeWrite(replica, file, version, append, resize, writeMap,
                        objectVersionAfter, lockState, completion, task);
                return;
            }
        }
        // Reached when the task is background or the file has no handler yet; the job keeps every
        // argument so the queued run sees the same values.
        replicate(file, new ReplicateWriteTask(this, file, task, completion, version,
                append, resize, writeMap, objectVersionAfter, lockState));
    }

    /**
     * Shared by the direct path and ReplicateWriteTask. The replica set version is read from the
     * freshly acquired ref, so each callback receives the version in force when this write
     * started.
     */
    private void executeWrite(ReplicaOperations replica, ReplicatedFile file, long version,
            boolean append, boolean resize, List writeMap, long objectVersionAfter,
            LockState lockState,
            Callback completion, Task task) {
        CompletionHandler handler;
        ReplicationFileRef dirhandle = file.acquireReplicationRef(true);
        long replicaSetVersion = dirhandle.getFile().getReplicaSetVersion();
        // Without lock state the write needs no epoch values and goes straight to a replica-set
        // write callback that takes the ref.
        if (lockState == null) {
            handler = new ReplicaSetWriteCallback(this, dirhandle, completion, file,
                    replicaSetVersion, replica);
        } else {
            try {
                final EpochCounter epochCounter = replica.getQueue();
                // Gives the lock state the next version from the replica's epoch counter and a
                // reserved range sized by the set-lock queue limit; either call may throw before
                // anything is sent to the replica.
                lockState.assign(epochCounter.nextVersion(),
                        epochCounter.reserveRange(FileLockManager.getSetLockQueueLimit()));
            } catch (ErrorResponseException ex) {
                // Only RETRY_OTHER_IMMEDIATELY is also reported to the context as a replica error,
                // with -1 as the version and false passed along; every other error skips the
                // report but still closes the ref and fails completion.
                if (ex.getErrorType() == ErrorType.RETRY_OTHER_IMMEDIATELY) {
                    context.reportReplicaError(file,
                            -1L, ex.getErrorResponse(), false, replica,
                            task.getContext());
                }
                // No handler owns the ref yet, so it must be closed here, and the return keeps
                // copyObject from running on a failed lock assignment.
                dirhandle.close();
                completion.onFailure(ex.getErrorResponse());
                return;
            }
            // ClosingCallback wraps VersionCheckCallback so that the ref is released after the
            // locked-write completion.
            handler = new ClosingCallback(dirhandle, createReplicaCallback(replica, file,
                    replicaSetVersion, lockState, completion, task));
        }
        // Both branches meet here, and in either one handler now holds the ref, so nothing below
        // closes it.
        replica.copyObject(dirhandle, version, append, resize, writeMap, objectVersionAfter,
                handler, task);
    }

    /**
     * Primary-side request that asks the replica for the object version at fileVersion, through
     * executeCommit or a queued CommitTask.
     */
    public void resetEcFile(ReplicatedFile file, long fileVersion,
            Callback completion, Task task) {

        if (!task.isBackground()) {
            ReplicaOperations replica = file.getOperationsHandler();
            if (replica != null) {
                if (rejectIfWrongRole(file, replica, ReplicaRole.PRIMARY, completion)) {
                    return;
                }
                executeCommit(replica, file, fileVersion, completion, task);
                return;
            }
        }
        replicate(file, new CommitTask(this, file, task, completion, fileVersion));
    }

    private void executeCommit(ReplicaOperations replica, ReplicatedFile file,
            long fileVersion, Callback completion, Task task) {

        ReplicationFileRef dirhandle = file.acquireReplicationRef(true);
        long replicaSetVersion = dirhandle.getFile().getReplicaSetVersion();
        // ReplicaBackupCallback receives the ref, the replica set version and the handler, and it
        // alone finishes the request.
        replica.fetchObjectVersion(dirhandle, fileVersion,
                new ReplicaBackupCallback(this, dirhandle, completion, file, replicaSetVersion, replica), task);
    }

    /**
     * Primary-side commit of a file version. currentFileVersion, newFileVersion, writeEndOffset
     * and needsCompleteCommit reach replica.commitObject unchanged on both paths.
     */
    public void updateEcObjectCommitId(ReplicatedFile file, long currentFileVersion,
            long newFileVersion, long writeEndOffset, boolean needsCompleteCommit,
            Callback completion, Task task) {
        if (!task.isBackground()) {
            ReplicaOperations replica = file.getOperationsHandler();
            if (replica != null) {
                if (rejectIfWrongRole(file, replica, ReplicaRole.PRIMARY, completion)) {
                    return;
                }
                executeUpdateEcObjectCommitId(replica, file, currentFileVersion, newFileVersion,
                        writeEndOffset, needsCompleteCommit, completion, task);
                return;
            }
        }
        // The enqueue and execute trace markers let a trace show whether a request ran at once or
        // waited in the queue.
        ExecutionContext.logTraced("ReplSt:updateEcObjectCommitId:enqueue");
        replicate(file, new UpdateEcCommitIdTask(this, file, task, completion, currentFileVersion,
                newFileVersion, writeEndOffset, needsCompleteCommit));
    }

    private void executeUpdateEcObjectCommitId(ReplicaOperations replica, ReplicatedFile file,
            long currentFileVersion, long newFileVersion, long writeEndOffset,
            boolean needsCompleteCommit, Callback completion, Task task) {

        ExecutionContext.logTraced("ReplSt:updateEcObjectCommitId:execute");
        final ReplicationFileRef dirhandle = file.acquireReplicationRef(true);
        long replicaSetVersion = dirhandle.getFile().getReplicaSetVersion();
        // ReplicaForwardCallback takes the ref, so this method never closes it.
        replica.commitObject(dirhandle, currentFileVersion, newFileVersion,
                writeEndOffset, needsCompleteCommit,
                new ReplicaForwardCallback(this, dirhandle, completion, file, replicaSetVersion, replica), task);

    }

    /**
     * Backup-side counterpart, checked against ReplicaRole.BACKUP; the three write-end offsets and
     * dataIdx are passed on to replica.truncateRange.
     */
    public void backupUpdateEcObjectCommitId(ReplicatedFile file, long currentFileVersion,
            long newFileVersion, long newWriteEndOffset, long writeEndOffsetBefore,
            long writeEndOffsetAfter, int dataIdx,
            Callback completion, Task task) {
        if (!task.isBackground()) {
            ReplicaOperations replica = file.getOperationsHandler();
            if(replica != null) {
                if (rejectIfWrongRole(file, replica, ReplicaRole.BACKUP, completion)) {
                    return;
                }
                executeBackupUpdateEcObjectCommitId(replica, file, currentFileVersion,
                        newFileVersion, newWriteEndOffset, writeEndOffsetBefore,
                        writeEndOffsetAfter, dataIdx, completion, task);
                return;
            }
        }
        ExecutionContext.logTraced("ReplSt:bUpdateEcObjectCommitId:enqueue");
        replicate(file, new BackupUpdateEcCommitIdTask(this, file, task, completion, currentFileVersion,
                newFileVersion, newWriteEndOffset, writeEndOffsetBefore,
                writeEndOffsetAfter, dataIdx));
    }

    private void executeBackupUpdateEcObjectCommitId(ReplicaOperations replica,
            ReplicatedFile file, long currentFileVersion, long newFileVersion,
            long newWriteEndOffset, long writeEndOffsetBefore, long writeEndOffsetAfter,
            int dataIdx, Callback completion, Task task) {

        ExecutionContext.logTraced("ReplSt:bUpdateEcObjectCommitId:execute");
        // Unlike the primary paths no replica set version is read, so ReplicaCompletionCallback
        // gets only the ref, the handler and completion.
        ReplicationFileRef dirhandle = file.acquireReplicationRef(true);
        replica.truncateRange(dirhandle, currentFileVersion, newFileVersion, newWriteEndOffset,
                writeEndOffsetBefore, writeEndOffsetAfter,
                new ReplicaCompletionCallback(this, completion, file, replica, dirhandle), task);
    }

    /**
     * Primary-side flag update, in which the value of stopped is the value written by
     * setObjectFlag.
     */
    public void getEcState(ReplicatedFile file, boolean stopped, SetLock setFlag,
            Callback completion, Task task) {
        if (!task.isBackground()) {
            ReplicaOperations replica = file.getOperationsHandler();
            if (replica != null) {
                if (rejectIfWrongRole(file, replica, ReplicaRole.PRIMARY, completion)) {
                    return;
                }
                // With no SetLock the flag is written at once. With one, runPrimary gets the lock
                // and a ReplicaPrepareCallback that carries stopped and completion for the later
                // step.
                if (setFlag == null) {
                    executeFlag(replica, file, stopped, completion, task);
                    return;
                }
                runPrimary(setFlag, replica, file,
                        new ReplicaPrepareCallback(this, file, task, completion, stopped), task);
                return;
            }
        }
        // The queued path hands setFlag, which may be null, to the job's base class instead of to
        // runPrimary.
        replicate(file, new FlagTask(this, file, setFlag, task, completion, stopped));
    }

    /**
     * Has no lock handling. ResponseSink.ofClosingCallback combines the ref and completion into
     * one sink, and the task's context serves as the execution policy.
     */
    void executeFlag(ReplicaOperations replica, ReplicatedFile file,
            boolean setFlagValue, Callback completion, Task task) {
        ReplicationFileRef dirhandle = file.acquireReplicationRef(true);
        replica.setObjectFlag(dirhandle, setFlagValue,
                ResponseSink.ofClosingCallback(dirhandle, completion), task.getContext());
    }

    /**
     * Backup-side object truncate at writeEndOffset. Unlike the other entry points, its direct
     * path passes only task.getContext() to the execute method, not the task.
     */
    public void commitEc(ReplicatedFile file, long writeEndOffset, boolean stopped,
            boolean needsCompleteCommit, int dataIdx,
            Callback completion, Task task) {
        if (!task.isBackground()) {
            ReplicaOperations replica = file.getOperationsHandler();
            if (replica != null) {
                if (rejectIfWrongRole(file, replica, ReplicaRole.BACKUP, completion)) {
                    return;
                }
                executeBackupWrite(replica, file, writeEndOffset, stopped, needsCompleteCommit,
                        dataIdx, completion, task.getContext());
                return;
            }
        }
        replicate(file, new BackupWriteTask(this, file, task, completion,
                writeEndOffset, stopped, needsCompleteCommit, dataIdx));
    }

    /**
     * The ref goes into the closing sink together with completion, so it is not closed here on
     * either outcome.
     */
    private void executeBackupWrite(ReplicaOperations replica, ReplicatedFile file,
            long writeEndOffset, boolean stopped, boolean needsCompleteCommit, int dataIdx,
            Callback completion, ExecutionPolicy policy) {
        ReplicationFileRef dirhandle = file.acquireReplicationRef(true);
        replica.truncateObject(dirhandle, writeEndOffset, stopped, needsCompleteCommit, dataIdx,
                ResponseSink.ofClosingCallback(dirhandle, completion), policy);
    }

    /**
     * Only the locked branch of executeWrite calls this, so lockState is never null here;
     * VersionCheckCallback also receives the task and the replica set version.
     */
    private CompletionHandler createReplicaCallback(ReplicaOperations replica, ReplicatedFile file,
            long replicaSetVersion, LockState lockState,
            Callback completion, Task task) {
        assert lockState != null;
        return new VersionCheckCallback(this, completion, file, lockState, replica, task, replicaSetVersion);
    }

    /** Queued {@link #commitEcState}. */
    static final class ReplicateWriteTask extends PrimaryReplicationJob {
        /**
         * Kept because the nested class is static, and performOperation needs it to reach the
         * owner's private execute method.
         */
        private final ReplicatedRequests owner;
        private final long version;
        private final boolean append;
        private final boolean resize;
        private final List writeMap;
        private final long objectVersionAfter;
        private final LockState lockState;

        ReplicateWriteTask(ReplicatedRequests owner, ReplicatedFile file, Task task, Callback completion,
                long version, boolean append, boolean resize, List writeMap, long objectVersionAfter, LockState lockState) {
            super(owner, file, task, completion);
            this.owner = owner;
            this.version = version;
            this.append = append;
            this.resize = resize;
            this.writeMap = writeMap;
            this.objectVersionAfter = objectVersionAfter;
            this.lockState = lockState;
        }

        @Override
        void performOperation() {
            // The job itself is passed as the task, and getHandler and getCallback supply the
            // handler and callback held by the base job.
            owner.executeWrite(getHandler(), file, version, append, resize, writeMap, objectVersionAfter, lockState,
                    getCallback(), this);
        }
    }

    /** Queued {@link #resetEcFile}. */
    static final class CommitTask extends PrimaryReplicationJob {
        private final ReplicatedRequests owner;
        private final long fileVersion;

        CommitTask(ReplicatedRequests owner, ReplicatedFile file, Task task, Callback completion,
                long fileVersion) {
            super(owner, file, task, completion);
            this.owner = owner;
            this.fileVersion = fileVersion;
        }

        @Override
        void performOperation() {
            owner.executeCommit(getHandler(), file, fileVersion, getCallback(), this);
        }
    }

    /** Queued {@link #updateEcObjectCommitId}. */
    static final class UpdateEcCommitIdTask extends PrimaryReplicationJob {
        private final ReplicatedRequests owner;
        private final long currentFileVersion;
        private final long newFileVersion;
        private final long writeEndOffset;
        private final boolean needsCompleteCommit;

        UpdateEcCommitIdTask(ReplicatedRequests owner, ReplicatedFile file, Task task, Callback completion,
                long currentFileVersion, long newFileVersion, long writeEndOffset, boolean needsCompleteCommit) {
            super(owner, file, task, completion);
            this.owner = owner;
            this.currentFileVersion = currentFileVersion;
            this.newFileVersion = newFileVersion;
            this.writeEndOffset = writeEndOffset;
            this.needsCompleteCommit = needsCompleteCommit;
        }

        @Override
        void performOperation() {
            owner.executeUpdateEcObjectCommitId(getHandler(), file, currentFileVersion, newFileVersion, writeEndOffset,
                    needsCompleteCommit, getCallback(), this);
        }
    }

    /** Queued {@link #backupUpdateEcObjectCommitId}. */
    static final class BackupUpdateEcCommitIdTask extends BackupReplicationJob {
        private final ReplicatedRequests owner;
        private final long currentFileVersion;
        private final long newFileVersion;
        private final long newWriteEndOffset;
        private final long writeEndOffsetBefore;
        private final long writeEndOffsetAfter;
        private final int dataIdx;

        BackupUpdateEcCommitIdTask(ReplicatedRequests owner, ReplicatedFile file, Task task, Callback completion,
                long currentFileVersion, long newFileVersion, long newWriteEndOffset, long writeEndOffsetBefore, long writeEndOffsetAfter, int dataIdx) {
            super(owner, file, task, completion);
            this.owner = owner;
            this.currentFileVersion = currentFileVersion;
            this.newFileVersion = newFileVersion;
            this.newWriteEndOffset = newWriteEndOffset;
            this.writeEndOffsetBefore = writeEndOffsetBefore;
            this.writeEndOffsetAfter = writeEndOffsetAfter;
            this.dataIdx = dataIdx;
        }

        @Override
        void performOperation() {
            owner.executeBackupUpdateEcObjectCommitId(getHandler(), file, currentFileVersion, newFileVersion,
                    newWriteEndOffset, writeEndOffsetBefore, writeEndOffsetAfter, dataIdx, getCallback(), this);
        }
    }

    /** Queued {@link #getEcState}; the job sets the lock first when one is given. */
    static final class FlagTask extends PrimaryReplicationJob {
        private final ReplicatedRequests owner;
        private final boolean stopped;

        FlagTask(ReplicatedRequests owner, ReplicatedFile file, SetLock setFlag, Task task, Callback completion,
                boolean stopped) {
            // FlagTask is the only job here that passes a SetLock to its base class constructor.
            super(owner, file, setFlag, task, completion);
            this.owner = owner;
            this.stopped = stopped;
        }

        @Override
        void performOperation() {
            owner.executeFlag(getHandler(), file, stopped, getCallback(), this);
        }
    }

    /** Queued {@link #commitEc}. */
    static final class BackupWriteTask extends BackupReplicationJob {
        private final ReplicatedRequests owner;
        private final long writeEndOffset;
        private final boolean stopped;
        private final boolean needsCompleteCommit;
        private final int dataIdx;

        BackupWriteTask(ReplicatedRequests owner, ReplicatedFile file, Task task, Callback completion,
                long writeEndOffset, boolean stopped, boolean needsCompleteCommit, int dataIdx) {
            super(owner, file, task, completion);
            this.owner = owner;
            this.writeEndOffset = writeEndOffset;
            this.stopped = stopped;
            this.needsCompleteCommit = needsCompleteCommit;
            this.dataIdx = dataIdx;
        }

        @Override
        void performOperation() {
            // Passes getContext rather than the job, to match the ExecutionPolicy parameter of
            // executeBackupWrite.
            owner.executeBackupWrite(getHandler(), file, writeEndOffset, stopped, needsCompleteCommit, dataIdx,
                    getCallback(), getContext());
        }
    }
}
