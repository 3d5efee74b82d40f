/*
 * When a handler is set for a backup operation, asks the stage's lease client to enqueue a false
 * setting for the operation's cell, and ReplicaGiveUpCallback relays the outcome.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.BackupOperation;
import com.peldavik.foundation.concurrent.Callback;

class ReplicaGiveUpHandler implements ReplicationHook {

    final ReplicationStage service;
    final Callback callback;

    ReplicaGiveUpHandler(ReplicationStage service, Callback callback) {
        super();
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onHandlerSet(BackupOperation operation) {
        service.leaseClient.enqueueSetting(operation.getCellId(), false, new ReplicaGiveUpCallback(this));

    }
}
