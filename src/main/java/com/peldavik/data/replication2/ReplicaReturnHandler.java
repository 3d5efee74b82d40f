/*
 * Enqueues a false setting for the operation's cell on the stage's lease client, as the give-up
 * handler does, but success is relayed by ReplicaReturnCallback with a null result instead of
 * false.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.BackupOperation;
import com.peldavik.foundation.concurrent.Callback;

class ReplicaReturnHandler implements ReplicationHook {

    final ReplicationStage service;
    final Callback callback;

    ReplicaReturnHandler(ReplicationStage service, Callback callback) {
        super();
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onHandlerSet(BackupOperation operation) {
        service.leaseClient.enqueueSetting(operation.getCellId(), false, new ReplicaReturnCallback(this));

    }
}
