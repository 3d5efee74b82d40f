/*
 * Entry points for replica maintenance requests on a file: reset, setting replica state, backup
 * initialization, forced backup reset and collection queries. Each public method takes one of two
 * paths. A non-background request whose file already has a ready handler is checked for replica
 * role and sent at once. A background request, or a file without a ready handler, is wrapped in a
 * job and passed to replicate; that job's performOperation later makes the same send with the
 * handler set on the job. Resets also loop: each attempt fetches the object through the handler
 * and, while the file is not confirmed at its current version, queues a further attempt up to a
 * fixed limit.
 */
package com.peldavik.data.replication3;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ClosingCallback;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.replication2.ReplicaRole;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.data.dispatch.ExecutionPriority;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicaState;
import com.peldavik.rpc.ErrorResponses;

import java.util.Collection;

public class ReplicationCoordinator extends ReplicationBase {
    /**
     * Upper bound on reset attempts, read from the named constant with 10 given here; with 10,
     * attempts 1 through 10 run and an eleventh is refused.
     */
    private static final IntegerConstant MAX_RESET_ATTEMPTS = new IntegerConstant("data.reset.maxConsecutiveAttempts", 10);
    /**
     * Delivered once the limit is passed; it is typed RETRY, so the caller may start the whole
     * reset again.
     */
    private static final RPC.RPCHeader.ErrorResponse TOO_MANY_RESETS_ERROR = ErrorResponses.getErrorResponse(RPC.ErrorType.RETRY, "too many consecutive reset file attempts failed, retry if needed");

    public ReplicationCoordinator(ReplicationStage context) {
        super(context);
    }

    public void resetFile(ReplicatedFile file, Callback callback, Task request) {
        if (!request.isBackground()) {
            ReplicaOperations handler = file.getReadyHandler();
            if (handler != null) {
                // rejectIfWrongRole returns true when the request is refused, and then nothing is
                // sent; any role is accepted for a reset, which starts directly as attempt 1.
                if (!rejectIfWrongRole(file, handler, ReplicaRole.ANY, callback)) {
                    doReset(handler, file, callback, request, 1);
                }
                return;
            }
        }
        // A background request, or a file with no ready handler, queues attempt 1 with its
        // callback wrapped in a ReplicationResultCallback.
        replicate(file, new ReplicaRetryJob(this, file, request, new ReplicationResultCallback(callback), 1));
    }

    /**
     * One reset attempt. A file already confirmed at its current version succeeds at once without
     * any fetch. Otherwise a fresh replication ref is acquired and the fetch is sent with a
     * ReplicaLockJob. That job holds both the raw callback and a ClosingCallback bound to the ref,
     * and decides after the reply whether another attempt is needed.
     */
    private void doReset(ReplicaOperations handler, ReplicatedFile file, Callback callback, Task request, int initialNumberOfAttempts) {
        assert initialNumberOfAttempts <= MAX_RESET_ATTEMPTS.get();
        if (file.isConfirmedAtCurrentVersion()) {
            callback.onSuccess(null);
            return;
        }
        ReplicationFileRef ref = file.acquireReplicationRef(true);
        handler.fetchObject(ref, new ReplicaLockJob(this, new ClosingCallback(ref, callback), file, handler, ref, callback, request, initialNumberOfAttempts), request);
    }

    /**
     * Queues the next reset attempt, or fails with TOO_MANY_RESETS_ERROR once nextAttempt exceeds
     * the limit. With the limit at 10, a reply to attempt 10 that is still unconfirmed calls this
     * with 11 and ends the loop.
     */
    private void retryReset(ReplicatedFile file, Callback callback, Task request, int nextAttempt) {
        assert request.isBackground();
        if (nextAttempt > MAX_RESET_ATTEMPTS.get()) {
            callback.onFailure(TOO_MANY_RESETS_ERROR);
            return;
        }
        // An existing ReplicationResultCallback is reused rather than wrapped again. The new
        // ReplicaRetryJob's constructor then points its operation at the new job, so error
        // handling reads the latest attempt's failure state.
        replicate(file, new ReplicaRetryJob(this, file, request, callback instanceof ReplicationResultCallback ? (ReplicationResultCallback) callback : new ReplicationResultCallback(callback), nextAttempt));
    }

    public void setReplicaState(ReplicatedFile file, STORAGESERVICEREPLICATION.ReplicaState state, Callback callback, Task request) {
        if (!request.isBackground()) {
            ReplicaOperations handler = file.getReadyHandler();
            if (handler != null) {
                // Only a replica in the PRIMARY role is accepted here. The queued ReplicaStateJob
                // runs as a primary job, so it also checks the file's primary error before
                // sending.
                if (!rejectIfWrongRole(file, handler, ReplicaRole.PRIMARY, callback)) {
                    sendReplicaState(handler, file, state, callback, request.getContext());
                }
                return;
            }
        }
        replicate(file, new ReplicaStateJob(this, file, request, callback, state));
    }

    /**
     * Each send helper acquires its own replication ref and hands it, with the callback, to
     * ResponseSink.ofClosingCallback. Queued jobs call these same helpers, so both paths send the
     * same request.
     */
    private void sendReplicaState(ReplicaOperations handler, ReplicatedFile file, STORAGESERVICEREPLICATION.ReplicaState state, Callback callback, ExecutionPolicy context) {
        ReplicationFileRef ref = file.acquireReplicationRef(true);
        handler.setReplicaState(ref, state, ResponseSink.ofClosingCallback(ref, callback), context);
    }

    public void initializeBackup(ReplicatedFile file, STORAGESERVICEREPLICATION.BackupInitializationState currentState, Callback callback, Task request) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "backup init received (f:%s)", file.getFileId());
        if (!request.isBackground()) {
            ReplicaOperations handler = file.getReadyHandler();
            if (handler != null) {
                // Backup initialization is accepted only from a replica in the BACKUP role; queued
                // requests go through BackupInitJob instead.
                if (!rejectIfWrongRole(file, handler, ReplicaRole.BACKUP, callback)) {
                    sendBackupInit(handler, file, currentState, callback, request.getContext());
                }
                return;
            }
        }
        replicate(file, new BackupInitJob(this, file, request, callback, currentState));
    }

    private void sendBackupInit(ReplicaOperations handler, ReplicatedFile file, STORAGESERVICEREPLICATION.BackupInitializationState currentState, Callback callback, ExecutionPolicy context) {
        ReplicationFileRef ref = file.acquireReplicationRef(true);
        handler.initializeBackup(ref, currentState, ResponseSink.ofClosingCallback(ref, callback), context);
    }

    public void forceBackupReset(ReplicatedFile file, STORAGESERVICEREPLICATION.BackupResetState state, Callback callback, Task request) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "force backup reset received (f:%s)", file.getFileId());
        }
        // Read here, on the calling path, and stored in a queued BackupResetJob, so a later send
        // still uses the priority in effect when the request arrived.
        ExecutionPriority context = ExecutionPriority.fromExecutionContext();
        if (!request.isBackground()) {
            ReplicaOperations handler = file.getReadyHandler();
            if (handler != null) {
                if (!rejectIfWrongRole(file, handler, ReplicaRole.BACKUP, callback)) {
                    sendBackupReset(handler, file, state, context, callback, request.getContext());
                }
                return;
            }
        }
        replicate(file, new BackupResetJob(this, file, request, callback, state, context));
    }

    /**
     * Package-visible so that BackupResetJob can call it when its queued run comes up.
     */
    final void sendBackupReset(ReplicaOperations handler, ReplicatedFile file, STORAGESERVICEREPLICATION.BackupResetState state, ExecutionPriority context, Callback callback, ExecutionPolicy rpcContext) {
        ReplicationFileRef ref = file.acquireReplicationRef(true);
        handler.resetBackup(ref, state, context, ResponseSink.ofClosingCallback(ref, callback), rpcContext);
    }

    /**
     * Only for system requests with a non-empty set of names on a handler already in the PRIMARY
     * role, as the assertions state. Unlike the other entry points, it checks the given handler's
     * own readiness instead of asking the file for a ready handler. The queued
     * PrimaryCollectionJob later uses the handler set on the job, not this one.
     */
    public void replicateCollection(ReplicationFileRef ref, ReplicaOperations handler, Collection objectNames, Callback callback, Task request) {
        assert request.isSystem();
        assert !objectNames.isEmpty();
        assert handler.getReplicaState() == ReplicaRole.PRIMARY;
        if (handler.isReady()) {
            handler.queryObjects(ref, objectNames, new ReplicaServiceCallback(this, callback), request);
            return;
        }
        ReplicatedFile file = ref.getFile();
        replicate(file, new PrimaryCollectionJob(this, file, request, callback, ref, objectNames));
    }

    /** Queued {@link #setReplicaState}. */
    static final class ReplicaStateJob extends PrimaryReplicationJob {
        private final ReplicationCoordinator owner;
        private final STORAGESERVICEREPLICATION.ReplicaState state;

        ReplicaStateJob(ReplicationCoordinator owner, ReplicatedFile file, Task task, Callback completion,
                STORAGESERVICEREPLICATION.ReplicaState state) {
            super(owner, file, task, completion);
            this.owner = owner;
            this.state = state;
        }

        @Override
        void performOperation() {
            owner.sendReplicaState(getHandler(), file, state, getCallback(), getContext());
        }
    }

    /** Queued {@link #initializeBackup}. */
    static final class BackupInitJob extends BackupReplicationJob {
        private final ReplicationCoordinator owner;
        private final STORAGESERVICEREPLICATION.BackupInitializationState currentState;

        BackupInitJob(ReplicationCoordinator owner, ReplicatedFile file, Task task, Callback completion,
                STORAGESERVICEREPLICATION.BackupInitializationState currentState) {
            super(owner, file, task, completion);
            this.owner = owner;
            this.currentState = currentState;
        }

        @Override
        void performOperation() {
            owner.sendBackupInit(getHandler(), file, currentState, getCallback(), getContext());
        }
    }

    /** Queued reset attempt; the result callback reads this job's failure state. */
    static final class ReplicaRetryJob extends ReplicationJob {
        private final ReplicationCoordinator owner;
        private final int attempt;

        ReplicaRetryJob(ReplicationCoordinator owner, ReplicatedFile file, Task task, ReplicationResultCallback completion,
                int attempt) {
            super(owner, file, task, completion);
            this.owner = owner;
            this.attempt = attempt;
            // Must be set before the job can fail: ReplicationResultCallback.forwardError reads
            // the failure state through this reference and would throw on null.
            completion.operation = this;
        }

        @Override
        void performOperation() {
            // The job itself is passed as the request, so the ReplicaLockJob and any retry job
            // built from it inherit this job's key and scheduling values.
            owner.doReset(getHandler(), file, getCallback(), this, attempt);
        }
    }

    /**
     * Result of one repair step of a reset: done once the file is confirmed at its replica set
     * version, else the next attempt is queued.
     */
    static final class ReplicaLockJob extends ResponseSink {
        private final ReplicationCoordinator owner;
        /**
         * Wraps callback together with ref and is used only for the final success or error of the
         * reset.
         */
        private final Callback closingCallback;
        private final ReplicatedFile file;
        private final ReplicaOperations handler;
        private final ReplicationFileRef ref;
        private final Callback callback;
        private final Task request;
        private final int attempt;

        ReplicaLockJob(ReplicationCoordinator owner, Callback closingCallback, ReplicatedFile file,
                ReplicaOperations handler, ReplicationFileRef ref, Callback callback, Task request, int attempt) {
            this.owner = owner;
            this.closingCallback = closingCallback;
            this.file = file;
            this.handler = handler;
            this.ref = ref;
            this.callback = callback;
            this.request = request;
            this.attempt = attempt;
        }

        @Override
        public void deliver(Object result, ExecutionPolicy policy) {
            // Confirmation is checked again after the fetch reply; the reply value itself is not
            // read.
            if (file.isConfirmedAtCurrentVersion()) {
                closingCallback.onSuccess(null);
                return;
            }
            // The ref is closed here and the raw callback passed on, because the next attempt
            // acquires its own ref in doReset.
            ref.close();
            owner.retryReset(file, callback, request, attempt + 1);
        }

        @Override
        public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
            // An error ends the reset with no further attempt.
            closingCallback.onFailure(error);
        }
    }
}
