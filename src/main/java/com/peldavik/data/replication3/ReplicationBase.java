/*
 * Shared base of the replication stages. replicate checks that an operation belongs to this device
 * and file, enqueues it on the file's operation queue, then asks the replication stage to open the
 * file for it and turns a refusal into a failure notification on the file. The role checks used by
 * each stage's fast path live here: rejectIfWrongRole picks the primary or backup check and fails
 * the listener when that returns an error. runPrimary starts a set-lock request on a primary by
 * giving it a queue version and handing it to the file's lock manager with a LockListCallback as
 * handler.
 */
package com.peldavik.data.replication3;

import com.google.common.base.Preconditions;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.constants.TimeConstant;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.filelock.FileLockManager;
import com.peldavik.data.filelock.SetLock;
import com.peldavik.data.replication2.FailedOperationHandler;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.data.replication2.ReplicaRole;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.rpc.ErrorResponses;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Base class for replication stages
 *
 */
public abstract class ReplicationBase {

    /** Number of times an operation is rejected because the stage queue is full. */
    private static final Counter3 operationQueueFullCounter =
            new Counter3("/osd/replication/operation_queue_full",
                         Metrics.MetricDescription.Unit.NO_UNIT,
                         "Number of times a request is rejected due the operation queue being full");

    /** Threshold for a potential stuck WAIT_FOR_LEASE negotiation. */
    private static final TimeConstant stuckWaitForLeaseThreshold =
            new TimeConstant("data.replication.stuckInWaitForLeaseWarningThreashold", 2L, TimeUnit.SECONDS);

    /** Number of times an operation is rejected because the a lease negotiation seems to be stuck. */
    private static final Counter3 stuckWaitForLeaseCounter =
            new Counter3("/osd/replication/stuck_wait_for_lease",
                         Metrics.MetricDescription.Unit.NO_UNIT,
                         "Number of times a request is rejected due a lease negotiation taking longer than " +
                                 stuckWaitForLeaseThreshold.getInS() + "seconds");


    /** Prebuild retry error in case of failed target resolution. */
    private static final RPCHeader.ErrorResponse retryOtherImmediatelyError =
            ErrorResponses.getErrorResponse(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                                            "Local replica is backup and cannot determine current primary.");

    /** Error for backup operations arriving at a primary. */
    private static final RPCHeader.ErrorResponse primaryRejectionError =
            ErrorResponses.getErrorResponse(RPC.ErrorType.STORAGE_ERROR,
                                            "device is primary, reject all backup operations");

    /**
     * The replication stage that subclasses use for device config, device health and error
     * reporting.
     */
    protected final com.peldavik.data.replication2.ReplicationStage context;

    protected ReplicationBase(com.peldavik.data.replication2.ReplicationStage context) {
        this.context = context;
    }

    /**
     * Pass ReplicaOperation to ReplicaStage for execution
     */
    protected void replicate(ReplicatedFile replicaSet, ReplicationOperation operation) {

        // Both checks run before anything is queued: the file's device must match this stage's
        // device config and the operation must target the same file id; a mismatch throws
        // IllegalArgumentException.
        Preconditions.checkArgument(context.getDevice().getConfig().equals(replicaSet.getDeviceTarget()),
                                    "invalid target device %s for replication stage of device %s",
                                    replicaSet.getDeviceTarget(), context.getDevice().getConfig());

        Preconditions.checkArgument(replicaSet.getFileId().equals(operation.file.getFileId()),
                                    "invalid target file %s for operation shard %s",
                                    replicaSet.getFileId(), operation.file.getFileId());

        // On overflow this fails the callback and returns, so validation and notification
        // are skipped.
        if (rejectIfQueueFull(replicaSet, operation)) {
            return;
        }
        // The version is read before openReplicated, so a failure notification refers to the
        // replica set version seen at enqueue time.
        long rsVersion = replicaSet.getReplicaSetVersion();
        RPCHeader.ErrorResponse bailOutReason = context.openReplicated(replicaSet, operation);
        // A null reason means the open went ahead; otherwise the file is notified of the failure
        // with the operation's context.
        if (bailOutReason != null) {
            replicaSet.notifyFailure(rsVersion, bailOutReason, operation.getContext());
        }
    }

    /**
     * Error types treated as expected contention; LockListCallback does not log these.
     */
    static final Set<RPC.ErrorType> retryableErrors =
            Collections.unmodifiableSet(EnumSet.of(RPC.ErrorType.ENTITY_IN_USE, RPC.ErrorType.RETRY,
                                                   RPC.ErrorType.QUEUE_FULL));


    /**
     * Primary step of replication sequence:
     *
     * <ul>
     *   <li>set lock queue version</li>
     *   <li>assign id, wait for queue</li>
     *   <li>replicate lock and move to next step</li>
     *   </ul>
     */
    protected void runPrimary(SetLock request, ReplicaOperations replicaOps, ReplicatedFile replicaSet,
                              ResponseSink completion, Task task) {
        // Callers must already have confirmed the PRIMARY role, otherwise this throws
        // IllegalStateException.
        Preconditions.checkState(replicaOps.getReplicaState() == ReplicaRole.PRIMARY);
        // Null peers mean the primary has been deleted, and the request fails before taking a
        // version.
        if (replicaSet.getPeers() == null) {
            completion.submitError(ReplicaOperations.primaryDeletedError, task.getContext());
            return;
        }

        try {
            // Taking the next version can throw; RETRY_OTHER_IMMEDIATELY is also reported to the
            // stage with version -1, and any error fails the completion sink.
            long blockedVersion = replicaOps.getQueue().nextVersion();
            request.setVersion(blockedVersion);
        } catch (ErrorResponseException e) {
            if (e.getErrorType() == RPC.ErrorType.RETRY_OTHER_IMMEDIATELY) {
                context.reportReplicaError(replicaSet, -1L, e.getErrorResponse(), false, replicaOps, task.getContext());
            }
            completion.submitError(e.getErrorResponse(), task.getContext());
            return;
        }

        // The handler is set before handleRequest so the lock manager's result reaches
        // LockListCallback, which replicates the lock list to the backups on success.
        request.setHandler(new LockListCallback(this, replicaSet, completion, request, replicaOps, task));
        FileLockManager lockManager = replicaSet.getFileData();
        lockManager.handleRequest(request, task.getContext());
    }

    /**
     * Rejects the operation if the local replica does not have the expected role.
     *
     * @param state Expected role of the local replica
     * @return true if the operation was rejected
     */
    protected boolean rejectIfWrongRole(ReplicatedFile replicaSet, ReplicaOperations replicaOps,
                                        ReplicaRole state, Callback listener) {
        RPCHeader.ErrorResponse rejection;
        // PRIMARY and BACKUP map to their lookups; ANY accepts either current role and never
        // rejects, its checks being assertions only.
        if (state == ReplicaRole.PRIMARY) {
            rejection = getPrimaryError(replicaSet, replicaOps);
        } else if (state == ReplicaRole.BACKUP) {
            rejection = getBackupError(replicaOps);
        } else {
            assert state == ReplicaRole.ANY;
            assert replicaOps.getReplicaState() == ReplicaRole.PRIMARY ||
                    replicaOps.getReplicaState() == ReplicaRole.BACKUP;
            rejection = null;
        }

        // The listener is failed here, so a true return means the caller must neither run nor
        // queue the operation.
        if (rejection != null) {
            listener.onFailure(rejection);
            return true;
        } else {
            return false; // can run immediately
        }
    }

    /**
     * Look up primary error for {@link #rejectIfWrongRole}
     */
    protected RPCHeader.ErrorResponse getPrimaryError(ReplicatedFile replicaSet, ReplicaOperations replicaOps) {
        RPCHeader.ErrorResponse rejection;
        // An outdated replica set is rejected before the role is looked at.
        rejection = replicaSet.checkReplicaSetOutdated();
        if (rejection != null) {
            return rejection;
        }

        // A primary passes; a backup redirects the client to the primary, taken from the file or
        // else resolved through the stage; a failed replica returns the handler's not-implemented
        // error; any other role throws.
        if (replicaOps.getReplicaState() == ReplicaRole.PRIMARY) {
            // success, passed all tests
        } else if (replicaOps.getReplicaState() == ReplicaRole.BACKUP) {
            DeviceTarget target = replicaSet.getPrimaryDevice();
            if (target == null) {
                target = context.getTargetDevice(replicaSet);
            }
            if (target == null) {
                if (Logging.isDebug()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, replicaSet, "redirect failed, primary unknown (f:%s)", replicaSet.getFileId());
                }
                // With no known primary the client is told to retry another device right away.
                return retryOtherImmediatelyError;
            } else {
                if (Logging.isDebug()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, replicaSet, "(d:%s) redirect (f:%s primary:%s)", replicaSet.getDeviceTarget(), replicaSet.getFileId(), target);
                }
                return ErrorResponses.redirect(target.getPrefixedName());
            }
        } else if (replicaOps.getReplicaState() == ReplicaRole.FAILED) {
            assert replicaOps instanceof FailedOperationHandler;
            return replicaOps.getNotImplementedError();
        } else {
            throw new IllegalStateException("Illegal state for primary operation: " + replicaOps.getReplicaState());
        }
        return null;
    }

    /**
     * Look up backup error for {@link #rejectIfWrongRole}
     */
    protected static RPCHeader.ErrorResponse getBackupError(ReplicaOperations replicaOps) {
        // Mirror of the primary check without the outdated-set test or redirects: BACKUP passes, a
        // primary rejects all backup operations, FAILED gets the handler's not-implemented error,
        // and other roles throw.
        if (replicaOps.getReplicaState() == ReplicaRole.BACKUP) {
            return null;
        } else if (replicaOps.getReplicaState() == ReplicaRole.PRIMARY) {
            return primaryRejectionError;
        } else if (replicaOps.getReplicaState() == ReplicaRole.FAILED) {
            assert replicaOps instanceof FailedOperationHandler;
            return replicaOps.getNotImplementedError();
        } else {
            throw new IllegalStateException("Illegal state for backup operation: " + replicaOps.getReplicaState());
        }
    }


    /**
     * Reject operation if the queue limit is exceeded
     */
    private static boolean rejectIfQueueFull(ReplicatedFile replicaSet, ReplicationOperation operation) {
        // A null result means the operation was accepted; on overflow this method counts, logs and
        // fails the operation's callback itself, so the caller only has to return.
        RPCHeader.ErrorResponse errorReponse = replicaSet.enqueue(operation);
        if (errorReponse != null) {
            operationQueueFullCounter.increment();
            ReplicaRole replicaState = replicaSet.getOperationsHandler().getReplicaState();

            Logging.logMessage(Logging.LEVEL_WARN, operation, "Replicated operation rejected due to operations queue overflow (f:%s, state:%s, #q:%d l:%s b:%d)",
                               replicaSet.getFileId(), replicaState, replicaSet.getPendingSize(), replicaSet.getListener(), replicaSet.getBytesReceived() + replicaSet.getBytesSent());

            // The lease id is treated as a System.nanoTime start time: if the replica is still in
            // WAIT_FOR_LEASE longer than the threshold after it, the stuck-lease counter is bumped
            // too. With the 2 second default, a lease id 3 seconds old gives a duration of 3e9 ns,
            // above 2e9, and counts.
            Long leaseId = replicaSet.getLeaseId();
            if (leaseId != null) {
                long currentTime = System.nanoTime();
                long duration = (currentTime - leaseId);
                if (replicaState == ReplicaRole.WAIT_FOR_LEASE && duration > stuckWaitForLeaseThreshold.getInNanos()) {
                    stuckWaitForLeaseCounter.increment();
                }
            }

            // The failure goes through the callback; the caller stops on a true result.
            operation.getCallback().onFailure(errorReponse);
            return true;
        }
        return false;
    }
}
