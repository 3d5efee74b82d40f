/*
 * Entry points for replicated file locks on primaries and backups. Each public method takes a fast
 * path when the task is not a background one and the file has a ready handler: it checks the local
 * role and then runs the work at once. Otherwise it wraps the same request in a job and queues it
 * through replicate. On the fast path setLock hands off to runPrimary, checkLock answers from the
 * local lock manager, unlock updates local lock state and pushes the lock list to the backups, and
 * setFileLockList applies a received list on a backup.
 */
package com.peldavik.data.replication3;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.filelock.FileLock2;
import com.peldavik.data.filelock.FileLockManager;
import com.peldavik.data.filelock.LockState;
import com.peldavik.data.filelock.SetLock;
import com.peldavik.data.replication2.ChecksumProvider;
import com.peldavik.data.replication2.EpochCounter;
import com.peldavik.data.replication2.PrimaryReplicaHandler;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.data.replication2.ReplicaRole;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.rpc.ErrorResponses;

import java.util.List;

/**
 * Stage responsible for the following operations:
 * <ul>
 *     <li>Setting and renewing distributed locks</li>
 * </ul>
 */
public class LockReplicationStage extends ReplicationBase {

    public LockReplicationStage(com.peldavik.data.replication2.ReplicationStage context) {
        super(context);
    }

    /**
     * Start lock request with distributed lock replication.
     */
    public void setLock(ReplicatedFile file, SetLock request, Callback listener, Task task) {
        // Background tasks and files without a ready handler go through the queue; after a
        // fast-path role rejection the listener has already failed, so the method returns either
        // way.
        if (!task.isBackground()) {
            ReplicaOperations replicaOps = file.getReadyHandler();
            if (replicaOps != null) {
                if (!rejectIfWrongRole(file, replicaOps, ReplicaRole.PRIMARY, listener)) {
                    runPrimary(request, replicaOps, file, ResponseSink.ofCallback(listener), task);
                }
                return;
            }
        }

        replicate(file, new ReadOperation(this, file, request, task, listener));
    }

    /**
     * Start file lock operation on the primary.
     */
    public void checkLock(ReplicatedFile file, FileLock2 request, Callback listener, Task task) {
        if (!task.isBackground()) {
            ReplicaOperations replicaOps = file.getReadyHandler();
            if (replicaOps != null) {
                if (!rejectIfWrongRole(file, replicaOps, ReplicaRole.PRIMARY, listener)) {
                    applyOperation(file, request, listener);
                }
                return;
            }
        }

        replicate(file, new ApplyOperation(this, file, task, listener, request));
    }


    /**
     * Direct operation execution
     */
    final void applyOperation(ReplicatedFile file, FileLock2 request, Callback listener) {
        FileLockManager fileLockManager = file.getFileData();
        // The result of findConflictingLock is passed to onSuccess unchanged, with no replication
        // round trip and no failure path here.
        listener.onSuccess(fileLockManager.findConflictingLock(request));
    }

    /**
     * Apply a lock state update locally and replicate the lock list to the backups.
     */
    public void unlock(ReplicatedFile file, LockState request, Callback listener, Task task) {
        if (!task.isBackground()) {
            ReplicaOperations replicaOps = file.getReadyHandler();
            if (replicaOps != null) {
                if (!rejectIfWrongRole(file, replicaOps, ReplicaRole.PRIMARY, listener)) {
                    replicateToBackups(replicaOps, file, request, listener, task);
                }
                return;
            }
        }

        replicate(file, new ReadLocksOperation(this, file, task, listener, request));
    }

    private void replicateToBackups(ReplicaOperations replicaOps, ReplicatedFile file, LockState request, Callback listener, Task task) {
        // The version is read before any work so the reply callback can report errors against the
        // replica set this request started with.
        long rsVersion = file.getReplicaSetVersion();
        List<DeviceTarget> backups = file.getPeers();
        // Null peers mean the primary has been deleted; an empty list is handled further down as a
        // one-replica set.
        if (backups == null) {
            listener.onFailure(ReplicaOperations.primaryDeletedError);
            return;
        }
        try {
            EpochCounter count = replicaOps.getQueue();

            // A new queue version is taken and a range of getSetLockQueueLimit entries is reserved
            // from the epoch counter, and both are stamped on the request before the lock manager
            // sees it.
            long blockedVersion = count.nextVersion();
            ChecksumProvider assignedRange = count.reserveRange(FileLockManager.getSetLockQueueLimit());
            request.assign(blockedVersion, assignedRange);
        } catch (ErrorResponseException e) {
            // RETRY_OTHER_IMMEDIATELY is also reported to the stage with version -1; every error
            // fails the listener.
            if (e.getErrorType() == RPC.ErrorType.RETRY_OTHER_IMMEDIATELY) {
                context.reportReplicaError(file, -1L, e.getErrorResponse(), false, replicaOps, task.getContext());
            }
            listener.onFailure(e.getErrorResponse());
            return;
        }

        try {
            FileLockManager lockManager = file.getFileData();
            // The unlock is applied locally first; replication to backups starts only if this
            // succeeds.
            lockManager.handleUnlock(request, task.getContext());
        } catch (ErrorResponseException e) {
            // The version was assigned just above, so expiry is not expected here; the listener
            // still fails with the error.
            Logging.logError(Logging.LEVEL_ERROR, this, e, "Version number expiration should not be possible at this point, retry imminent.");
            assert false : "Version number expiration should not be possible at this point: " + e;
            listener.onFailure(e.getErrorResponse());
            return;
        }


        // With no backups the local change is the whole result.
        if (backups.isEmpty()) {
            // success!
            listener.onSuccess(null);
        } else {
            // The primary is a member of the set, so quorum minus one replies are needed from
            // backups; with two backups the set has 3, and if quorumSize(3) is 2 the send waits
            // for one backup.
            int replicaSetSize = backups.size() + 1;
            context.getDeviceHealth()
            .sendFileLockList(file, file.getFileData().getReplicatedState(), backups,
                               PrimaryReplicaHandler.quorumSize(replicaSetSize) - 1,
                               new LockReplicationCallback(this, listener, file, rsVersion, replicaOps), task);
        }
    }

    // run on backup devices
    public void setFileLockList(ReplicatedFile file, STORAGESERVICEREPLICATION.ReplicatedFileLockList lockList, Callback listener, Task task) {
        // Runs on a backup: the role check expects BACKUP, so a primary receiving this gets the
        // primary rejection error.
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "file lock list received (fid:%s v:%d)",
                           file.getFileId(), lockList.getVersion());
        if (!task.isBackground()) {
            ReplicaOperations replicaOps = file.getReadyHandler();
            if (replicaOps != null) {
                if (!rejectIfWrongRole(file, replicaOps, ReplicaRole.BACKUP, listener)) {
                    applyLockList(replicaOps, file, lockList, listener);
                }
                return;
            }
        }

        replicate(file, new SetLockListOperation(this, file, task, listener, lockList));
    }

    private void applyLockList(ReplicaOperations replicaOps, ReplicatedFile file,
                               STORAGESERVICEREPLICATION.ReplicatedFileLockList lockList, Callback listener) {
        FileLockManager lockManager = file.getFileData();
        // A false result is reported as the local lock list being newer than the incoming one, and
        // the listener fails with both versions in the message.
        if (lockManager.applyReplicatedState(lockList)) {
            listener.onSuccess(null);
        } else {
            listener.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.INTERNAL_SERVER_ERROR,
                                                               "local lock list version %d is newer than the lock list update version %d",
                                                               lockManager.getVersion(), lockList.getVersion()));
        }
    }

    /** Queued {@link #unlock}. */
    static final class ReadLocksOperation extends PrimaryReplicationJob {
        private final LockReplicationStage owner;
        private final LockState request;

        ReadLocksOperation(LockReplicationStage owner, ReplicatedFile file, Task task, Callback completion,
                LockState request) {
            super(owner, file, task, completion);
            this.owner = owner;
            this.request = request;
        }

        @Override
        void performOperation() {
            // Runs the same replicateToBackups path as the fast path, using the handler the job
            // resolved and the job itself as the task.
            owner.replicateToBackups(getHandler(), file, request, getCallback(), this);
        }
    }

    /** Queued {@link #setFileLockList}. */
    static final class SetLockListOperation extends BackupReplicationJob {
        private final LockReplicationStage owner;
        private final STORAGESERVICEREPLICATION.ReplicatedFileLockList lockList;

        SetLockListOperation(LockReplicationStage owner, ReplicatedFile file, Task task, Callback completion,
                STORAGESERVICEREPLICATION.ReplicatedFileLockList lockList) {
            super(owner, file, task, completion);
            this.owner = owner;
            this.lockList = lockList;
        }

        @Override
        void performOperation() {
            // Applies the list with the handler resolved when the job runs.
            owner.applyLockList(getHandler(), file, lockList, getCallback());
        }
    }
}
