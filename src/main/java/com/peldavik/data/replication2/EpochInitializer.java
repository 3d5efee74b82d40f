/*
 * Joins the local primary's result with the remote replicas' quorum outcome and completes the
 * handler once both sides have reported ready. The local side arrives through the
 * LocalPrimaryCallback sink and the remote side through the QuorumCounter. Failures from either
 * side are collected in a lazily created QuorumErrorState. completeInit then reads that state to
 * choose between handler.submit(null) and handler.completeWith.
 */
package com.peldavik.data.replication2;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.ResponseSink;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Tracks the result of the local primary and the results of the remote
 * replicas and notifies the completion handler once both sides are done.
 */
class EpochInitializer {

    // number of remote replicas.
    private final int replicaCount;

    // number of remote replicas that must succeed (in range [0, replicaCount]).
    private final int quorumSize;

    /**
     * Both flags are set under this object's monitor, and each is asserted to be set only once.
     * Whichever of onLocalReady or onRemoteReady sets the second flag is the caller that runs
     * completeInit.
     */
    boolean localReady;
    boolean remoteReady;

    private final CompletionHandler handler;

    private final ResponseSink localPrimary;

    final Callback replicaCallback;

    volatile QuorumErrorState quorumState;

    EpochInitializer(String fileName, int replicaCount, int quorumSize,
            CompletionHandler handler) {
        assert quorumSize >= 0;
        assert replicaCount >= quorumSize;
        this.handler = handler;
        this.replicaCount = replicaCount;
        this.quorumSize = quorumSize;
        this.localPrimary = new LocalPrimaryCallback(this, fileName);

        // With a quorum of zero, the remote side is ready at construction, so only the local
        // result gates completion.
        if (quorumSize == 0) {
            // no remote replica results to wait for
            onRemoteReady();
        }

        // replicaCallback stays null when there are no replicas, and createReplicaCallback asserts
        // it is non-null, so no backup callbacks may be created then.
        if (replicaCount <= 0) {
            // no replicas to consider
            this.replicaCallback = null;
        } else {
            assert replicaCount > 0;
            this.replicaCallback =
                    new QuorumCounter(this, quorumSize, fileName, replicaCount);
        }
    }

    ResponseSink getLocalPrimary() {
        return localPrimary;
    }

    Callback createReplicaCallback(
            DeviceTarget devpool) {
        assert devpool != null;
        assert replicaCallback != null;
        return new BackupResultCallback(this, devpool);
    }

    /**
     * Creates the error state on the first failure, sized by replicaCount. A null replica, as
     * passed by the local primary, goes to setError; any other failure is added per target.
     */
    final synchronized void recordFailure(DeviceTarget replica,
            ErrorResponse error) {
        if (quorumState == null) {
            quorumState = new QuorumErrorState(replicaCount);
        }

        if (replica == null) {
            quorumState.setError(error);
        } else {
            quorumState.addError(replica, error);
        }
    }

    final void onLocalReady(ExecutionPolicy policy) {
        synchronized (this) {
            assert !localReady;
            localReady = true;

            if (!remoteReady) {
                return;
            }
        }

        // Runs after the monitor is released, so handler code never executes under this lock;
        // completeInit asserts this.
        completeInit(policy);
    }

    final void onRemoteReady() {
        synchronized (this) {
            assert !remoteReady;
            remoteReady = true;

            if (!localReady) {
                return;
            }
        }

        // The remote side carries no execution policy of its own, so completion is deferred.
        completeInit(ExecutionPolicy.deferred());
    }

    private void completeInit(ExecutionPolicy policy) {
        assert !Thread.holdsLock(this);
        if (quorumState == null) {
            handler.submit(null, policy);
        } else {
            // Completion fails if hasError reports an error or too few replicas remain. For
            // example, with replicaCount 3 and quorumSize 2, two errors leave 3-2=1 < 2 and
            // completeWith is chosen, while one error leaves 2 and submit is used.
            if (quorumState.hasError()
                    || ((replicaCount - quorumState.getErrorCount()) < quorumSize)) {
                handler.completeWith(quorumState, policy);
            } else {
                handler.submit(null, policy);
            }
        }
    }
}
