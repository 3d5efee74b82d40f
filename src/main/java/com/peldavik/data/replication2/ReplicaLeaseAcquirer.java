/*
 * When a handler is set for a backup operation, enqueues a true setting for the operation's cell
 * on the given flease service. It passes the no-op callback, so nothing here reacts to the
 * outcome.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.BackupOperation;
import com.peldavik.flease.FleaseService;
import com.peldavik.foundation.concurrent.NoOpCallback;

class ReplicaLeaseAcquirer implements ReplicationHook {

    final ReplicationStage service;
    final FleaseService manager;

    ReplicaLeaseAcquirer(ReplicationStage service, FleaseService manager) {
        super();

        this.service = service;
        this.manager = manager;
    }

    @Override
    public void onHandlerSet(BackupOperation fileInfo) {
        manager.enqueueSetting(fileInfo.getCellId(), true, NoOpCallback.instance());
    }

}
