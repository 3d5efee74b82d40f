package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;

/**
 * Completes an EC commit once a quorum of replicas has committed.
 */
class EcCommitCallback extends PassThroughHandler {

    /**
     * Only the handler is stored.
     */
    EcCommitCallback(PrimaryReplicaHandler owner, CompletionHandler handler, ReplicationFileRef fileRef,
            long replicaSetVersion, long objNo) {
        super(handler);
    }
}
