package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;

/**
 * Passes the result of the pending-op replay of a replica list update on to the caller.
 */
class ReplicaListCallback extends PassThroughHandler {

    /**
     * The owner is not kept; the outcome goes unchanged to the callback.
     */
    ReplicaListCallback(BackupHandler owner, ResponseSink callback) {
        super(callback);
    }
}
