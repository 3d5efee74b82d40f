package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;

/**
 * Completes an object commit (EC commit id update) once a quorum of replicas has applied it.
 */
class CommitObjectLoadCallback extends PassThroughHandler {

    /**
     * Only the handler is stored. The other arguments are not kept.
     */
    CommitObjectLoadCallback(PrimaryReplicaHandler owner, boolean forceCommit, long objectId, long epoch,
            long versionNumber, long objectVersion, CompletionHandler handler, ReplicationFileRef fileRef) {
        super(handler);
    }
}
