package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;

/**
 * Completes an extending truncate once the backups have applied it.
 */
class ExtendTruncateCallback extends PassThroughHandler {

    ExtendTruncateCallback(PrimaryReplicaHandler owner, ReplicationFileRef fileRef, CompletionHandler handler,
            long objectNumber, long truncateVersion, long oldEofObjVersion, long oldTruncateVersion, long truncateEpoch,
            boolean lastObjectExists, com.peldavik.data.replication4.EcCommitOptions commitOptions,
            com.peldavik.foundation.concurrent.Task task) {
        super(handler);
    }
}
