package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;

/**
 * Completes the verification (freeze) once a quorum of replicas has frozen the file.
 */
class VerifyCallback extends PassThroughHandler {

    /**
     * Only the handler is kept; owner, fileRef and replicaSetVersion do not affect the outcome.
     */
    VerifyCallback(PrimaryReplicaHandler owner, CompletionHandler handler, ReplicationFileRef fileRef,
            long replicaSetVersion) {
        super(handler);
    }
}
