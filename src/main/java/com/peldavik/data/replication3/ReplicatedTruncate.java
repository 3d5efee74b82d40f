/*
 * Sends truncate-family requests for a replicated file either straight to the file's replica
 * operations handler or, when there is no handler yet, into replicate() as a queued job whose
 * performOperation later calls the same execute method with the job's handler. Every public method
 * checks the role first: truncate and getTruncateLog need PRIMARY, and the three backup methods
 * need BACKUP. All but truncate also queue background tasks even when a handler exists. Each
 * execute method except executeGetTruncateLog acquires a replication ref and passes it to the
 * callback or sink given to the replica.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.data.replication2.ReplicaRole;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;

import java.util.List;

/**
 * Truncate-related entry points for both the primary and the backup roles.
 */
public class ReplicatedTruncate extends ReplicationBase {

    public ReplicatedTruncate(ReplicationStage stage) {
        super(stage);
    }

    /**
     * Like replicateStatus, this ignores task.isBackground(). Whenever a replica handle exists the
     * truncate runs right away.
     */
    public void truncate(ReplicatedFile file, long fileVersion, long truncateOffset,
                    EcCommitOptions ecOpt,
                    Callback completion, Task task) {
        // Logged before the handler lookup, so a request is logged whether it later runs, is
        // queued or is rejected by the role check.
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "replicated truncate received (f:%s)", file.getFileId());
        
        // The handler is read once, so the role check and the truncate both use this same
        // instance.
        ReplicaOperations replica = file.getOperationsHandler();
        if (replica != null) {
            // A failed role check ends the request here, and the replica is never called.
            if (rejectIfWrongRole(file, replica, ReplicaRole.PRIMARY, completion)) {
                return;
            }
            // The whole Task is passed on, not just its context, because syncObject takes a Task.
            executeTruncate(replica, file, fileVersion,
                    truncateOffset, ecOpt, completion, task);
        } else {
            // The job keeps every argument so that the call can be replayed unchanged once a
            // handler exists.
            replicate(file, new TruncateTask(this, file, task, completion, fileVersion,
                    truncateOffset, ecOpt));
        }

    }

    private void executeTruncate(ReplicaOperations replica, ReplicatedFile file,
            long fileVersion, long truncateOffset,
            EcCommitOptions ecOpt,
            Callback completion, Task task) {
        // The ref is acquired first because the replica set version is read from the file behind
        // it.
        ReplicationFileRef dirhandle = file.acquireReplicationRef(true);
        // This value is fixed at dispatch and handed to the forwarder, so later errors are judged
        // against the set the truncate went to.
        long replicaSetVersion = dirhandle.getFile().getReplicaSetVersion();

        // TruncateForwarder maps device errors using the replica set version captured just above.
        replica.syncObject(dirhandle, fileVersion, truncateOffset, ecOpt,
                new TruncateForwarder(this, dirhandle, completion, file, replicaSetVersion, replica),
                task);
    }
    
    /**
     * Requires the PRIMARY role. Note that no replication ref is acquired on the direct execution
     * path.
     */
    public void getTruncateLog(ReplicatedFile file, long fileVersion,
            Callback completion, Task task) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "getTruncateLog received (f:%s)", file.getFileId());
        // Background tasks skip the direct path even when a handler is present, and they are
        // always queued.
        if (!task.isBackground()) {
            ReplicaOperations replica = file.getOperationsHandler();
            if (replica != null) {
                if (rejectIfWrongRole(file, replica, ReplicaRole.PRIMARY, completion)) {
                    return;
                }
                // Only the task's context is passed as the policy, and the file is not passed
                // because this path takes no ref.
                executeGetTruncateLog(replica, fileVersion, completion, task.getContext());
                return;
            }
        }
            
        // Reached when the task is in the background or the file has no handler yet.
        replicate(file, new GetTruncateLogTask(this, file, task, completion, fileVersion));
    }

    /**
     * fileVersion is the only request data that reaches the replica. The file itself is not used.
     */
    private void executeGetTruncateLog(ReplicaOperations replica, long fileVersion,
            Callback completion, ExecutionPolicy policy) {
        // There is no ref to close, so a plain ofCallback sink is used instead of a closing one.
        replica.removeObject(fileVersion, ResponseSink.ofCallback(completion), policy);
    }

    /**
     * The buffer must be non-null because its remaining size is logged and counted before the
     * write.
     */
    public void backupWriteAndTruncate(ReplicatedFile file, long truncateVersion, long offsetBeforeTruncate,
            long writeEndOffset, List writeMap, ObjectWrite write,
            ReusableBuffer buffer, EcCommitOptions ecOpt, int dataIdx, Callback completion, Task task) {
        // The assert only runs when assertions are enabled. The null rule matters because the log
        // line and addBytesReceived both call buffer.remaining().
        assert buffer != null;
        // The message shows the object number and version from the write, the buffer's remaining
        // byte count, and truncateVersion as the expected version.
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "backup truncate and write received (f:%s o:%d size:%d v:%d expected:%d)", file.getFileId(), write.getObjectNumber(), buffer.remaining(), write.getObjectVersion(), truncateVersion);
        if (!task.isBackground()) {
            ReplicaOperations replica = file.getOperationsHandler();
            if (replica != null) {
                if (rejectIfWrongRole(file, replica, ReplicaRole.BACKUP, completion)) {
                    return;
                }
                // The direct path passes task.getContext() as the policy, and the queued path
                // passes the job's getContext().
                executeBackupTruncateAndWrite(replica, file,
                        truncateVersion, offsetBeforeTruncate,
                        writeEndOffset, writeMap, write, buffer,
                        ecOpt, dataIdx, completion, task.getContext());
                return;
            }
        }
        // The buffer is carried in the queued task and is consumed only when that task runs.
        ExecutionContext.logTraced("ReplSt:backupTruncateAndWrite:enqueue");
        // Unlike the nested job classes, TruncateWriteTask is a separate package-level class, but
        // it follows the same pattern.
        replicate(file, new TruncateWriteTask(this, file, task, completion, truncateVersion,
                offsetBeforeTruncate, writeEndOffset, writeMap, write,
                buffer, ecOpt, dataIdx));
    }

    /**
     * Package-private and final so that TruncateWriteTask can call it from another class in the
     * package.
     */
    final void executeBackupTruncateAndWrite(ReplicaOperations replica, ReplicatedFile file,
            long truncateVersion, long offsetBeforeTruncate,
            long writeEndOffset, List writeMap, ObjectWrite write,
            ReusableBuffer buffer, EcCommitOptions ecOpt, int dataIdx,
            Callback completion, ExecutionPolicy policy) {
        // The execute trace point pairs with the enqueue one, so a queued run logs both and a
        // direct run logs only this one.
        ExecutionContext.logTraced("ReplSt:backupTruncateAndWrite:execute");
        // Received bytes are counted before the write is issued, so they are counted even if the
        // write later fails.
        file.addBytesReceived(buffer.remaining());
        // Acquired after the byte count is added, so the count is updated even before any ref
        // exists.
        ReplicationFileRef dirhandle = file.acquireReplicationRef(true);
        // WriteResponseCallback closes the ref and processes pending ops after either outcome.
        replica.writeStripe(dirhandle, truncateVersion, offsetBeforeTruncate,
                writeEndOffset, writeMap, write, buffer, ecOpt, dataIdx,
                new WriteResponseCallback(this, completion, file, replica, dirhandle),
                policy);
    }

    /**
     * Backup truncate replays the write map on the replica.
     */
    public void truncateShrink(ReplicatedFile file, List writeMap,
            EcCommitOptions ecOpt, int dataIdx, Callback completion, Task task) {
        // Logged on every call, before the background and role checks.
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "backup truncate received (f:%s)", file.getFileId());
        if (!task.isBackground()) {
            ReplicaOperations replica = file.getOperationsHandler();
            if (replica != null) {
                if (rejectIfWrongRole(file, replica, ReplicaRole.BACKUP, completion)) {
                    return;
                }
                // The write map, erasure-coding options and data index are passed through
                // unchanged.
                executeBackupTruncate(replica, file, writeMap, ecOpt, dataIdx, completion, task.getContext());
                return;
            }
        }
        // Same queuing rule as the other backup entry points: a background task or a missing
        // handler.
        replicate(file, new BackupTruncateTask(this, file,
                task, completion, writeMap, ecOpt,
                dataIdx));
    }

    private void executeBackupTruncate(ReplicaOperations replica, ReplicatedFile file,
            List writeMap, EcCommitOptions ecOpt, int dataIdx,
            Callback completion, ExecutionPolicy policy) {
        // The closing sink passed to replayOperations releases this ref when the request
        // completes.
        ReplicationFileRef dirhandle = file.acquireReplicationRef(true);
        replica.replayOperations(dirhandle, writeMap, ecOpt, dataIdx,
                ResponseSink.ofClosingCallback(dirhandle, completion), policy);
    }

    /**
     * Applies removeList for dataIdx on the backup and closes the ref when the request completes.
     */
    public void setTruncateLog(ReplicatedFile file, int dataIdx,
            List removeList, Callback completion, Task task) {
        // Logged for every request, including those that are later rejected or queued.
        Logging.logMessage(Logging.LEVEL_DEBUG, this ,"backup evict truncate log received (f:%s)", file.getFileId());
        if (!task.isBackground()) {
            ReplicaOperations replica = file.getOperationsHandler();
            if (replica != null) {
                if (rejectIfWrongRole(file, replica, ReplicaRole.BACKUP, completion)) {
                    return;
                }
                // removeList is passed after dataIdx, which matches updateReplicaList's argument
                // order.
                executeBackupEvictTruncateLog(replica, file, dataIdx, removeList, completion, task.getContext());
                return;
            }
        }
        // The job keeps removeList itself, so the list is read only when the job runs.
        replicate(file, new BackupEvictTruncateLogTask(this, file, task, completion,
                dataIdx, removeList));
    }

    private void executeBackupEvictTruncateLog(ReplicaOperations replica,
            ReplicatedFile file, int dataIdx, List removeList,
            Callback completion, ExecutionPolicy policy) {
        // The ref is owned by the closing sink from this point on.
        ReplicationFileRef dirhandle = file.acquireReplicationRef(true);
        replica.updateReplicaList(dirhandle, dataIdx, removeList,
                ResponseSink.ofClosingCallback(dirhandle, completion), policy);
    }

    /** Queued {@link #truncate}; runs once the file has a primary handler. */
    static final class TruncateTask extends PrimaryReplicationJob {
        private final ReplicatedTruncate owner;
        private final long fileVersion;
        private final long truncateOffset;
        private final EcCommitOptions ecOpt;

        TruncateTask(ReplicatedTruncate owner, ReplicatedFile file, Task task, Callback completion,
                long fileVersion, long truncateOffset, EcCommitOptions ecOpt) {
            super(owner, file, task, completion);
            this.owner = owner;
            this.fileVersion = fileVersion;
            this.truncateOffset = truncateOffset;
            this.ecOpt = ecOpt;
        }

        @Override
        void performOperation() {
            // This job passes itself as the Task, because executeTruncate needs a Task and not
            // just a policy.
            owner.executeTruncate(getHandler(), file, fileVersion, truncateOffset, ecOpt, getCallback(), this);
        }
    }

    /** Queued {@link #getTruncateLog}. */
    static final class GetTruncateLogTask extends PrimaryReplicationJob {
        private final ReplicatedTruncate owner;
        private final long fileVersion;

        GetTruncateLogTask(ReplicatedTruncate owner, ReplicatedFile file, Task task, Callback completion,
                long fileVersion) {
            super(owner, file, task, completion);
            this.owner = owner;
            this.fileVersion = fileVersion;
        }

        @Override
        void performOperation() {
            // Only the context is needed here, because executeGetTruncateLog takes a policy and no
            // file.
            owner.executeGetTruncateLog(getHandler(), fileVersion, getCallback(), getContext());
        }
    }

    /** Queued {@link #truncateShrink}. */
    static final class BackupTruncateTask extends BackupReplicationJob {
        private final ReplicatedTruncate owner;
        private final List writeMap;
        private final EcCommitOptions ecOpt;
        private final int dataIdx;

        BackupTruncateTask(ReplicatedTruncate owner, ReplicatedFile file, Task task, Callback completion,
                List writeMap, EcCommitOptions ecOpt, int dataIdx) {
            super(owner, file, task, completion);
            this.owner = owner;
            this.writeMap = writeMap;
            this.ecOpt = ecOpt;
            this.dataIdx = dataIdx;
        }

        @Override
        void performOperation() {
            // Runs with the handler supplied by the job, which BackupReplicationJob provides for
            // the backup role.
            owner.executeBackupTruncate(getHandler(), file, writeMap, ecOpt, dataIdx, getCallback(), getContext());
        }
    }

    /** Queued {@link #setTruncateLog}. */
    static final class BackupEvictTruncateLogTask extends BackupReplicationJob {
        private final ReplicatedTruncate owner;
        private final int dataIdx;
        private final List removeList;

        BackupEvictTruncateLogTask(ReplicatedTruncate owner, ReplicatedFile file, Task task, Callback completion,
                int dataIdx, List removeList) {
            super(owner, file, task, completion);
            this.owner = owner;
            this.dataIdx = dataIdx;
            this.removeList = removeList;
        }

        @Override
        void performOperation() {
            // The stored dataIdx and removeList are used as they were when the request was queued.
            owner.executeBackupEvictTruncateLog(getHandler(), file, dataIdx, removeList, getCallback(), getContext());
        }
    }
}
