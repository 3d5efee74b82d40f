package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;

/**
 * Completes the forced reset (truncate to size 0) of the replicas.
 */
class ForceResetCallback extends PassThroughHandler {

    /**
     * Only the handler is kept; owner, fileRef and replicaSetVersion do not affect the outcome.
     */
    ForceResetCallback(PrimaryReplicaHandler owner, CompletionHandler handler, ReplicationFileRef fileRef,
            long replicaSetVersion) {
        super(handler);
    }
}
