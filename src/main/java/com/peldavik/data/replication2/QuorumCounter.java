/*
 * Counts remote replica acks and failures under its monitor and calls owner.onRemoteReady once.
 * This happens either when successes reach quorumSize or when failures exceed replicaCount minus
 * quorumSize. The quorumReached flag latches after that first decision, so later results only
 * increase the counters.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.TextFormat;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Counts the results of the remote replicas and notifies the owner once the
 * quorum is reached or can no longer be reached.
 */
class QuorumCounter extends Callback {

    // internal count-down state
    private int successCount;
    private int failureCount;
    private boolean quorumReached;

    // configuration
    final int quorumSize;
    final String fileName;
    final int replicaCount;
    final EpochInitializer owner;

    QuorumCounter(EpochInitializer owner, int quorumSize, String fileName,
            int replicaCount) {
        this.owner = owner;
        this.quorumSize = quorumSize;
        this.fileName = fileName;
        this.replicaCount = replicaCount;
        // Starts true for a zero quorum, because EpochInitializer already signalled remote
        // readiness then and a second onRemoteReady would trip its assertion.
        this.quorumReached = (quorumSize == 0);
    }

    public void onReplicaAck(Void success) {
        synchronized (this) {
            successCount++;

            if (quorumReached) {
                return;
            }

            assert quorumSize > 0;

            // Example: with quorumSize 2, the first ack returns here and the second one reaches
            // the quorum.
            if (successCount < quorumSize) {
                // countdown not yet complete
                return;
            }

            assert successCount >= quorumSize;
            quorumReached = true;
        }

        // reached quorum
        owner.onRemoteReady();
    }
    public void onReplicaFailure(ErrorResponse error) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "InitBackup/update primary epoch failed on remote"
                    + " replica (f:%s): %s", fileName,
                    TextFormat.shortDebugString(error));
        }

        synchronized (this) {
            failureCount++;
            if (quorumReached) {
                return;
            }

            assert quorumSize > 0;

            // Example: replicaCount 3 with quorumSize 2 tolerates one failure; the second makes 2
            // > 1, so the quorum is given up.
            if (failureCount <= (replicaCount - quorumSize)) {
                // quorum can still be reached
                return;
            }

            assert failureCount > (replicaCount - quorumSize);
            quorumReached = true;
        }

        // quorum can no longer be reached
        Logging.logMessage(Logging.LEVEL_WARN, this,
                "Remote backup init/update primary epoch failed on"
                + " quorum (f:%s): %s", fileName,
                TextFormat.shortDebugString(error));

        // Called outside the monitor, mirroring the success path, so EpochInitializer's locking
        // never nests inside this one.
        owner.onRemoteReady();
    }
    @Override
    public void handle(Object o) {
        onReplicaAck((Void) o);
    }
    @Override
    public void onError(Object o) {
        onReplicaFailure((ErrorResponse) o);
    }
}
