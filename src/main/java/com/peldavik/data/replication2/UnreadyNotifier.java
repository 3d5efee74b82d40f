/*
 * When a handler is set, enqueues a toggle with value false on the lease service and discards the
 * result through a no-op callback.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.BackupOperation;
import com.peldavik.flease.FleaseService;
import com.peldavik.foundation.concurrent.NoOpCallback;

class UnreadyNotifier implements ReplicationHook {
  final ReplicationStage owner;
  final FleaseService callback;

  UnreadyNotifier(ReplicationStage owner, FleaseService callback) {
    this.owner = owner;
    this.callback = callback;
  }

  @Override
  public void onHandlerSet(BackupOperation dev) {
    callback.enqueueToggle(false, NoOpCallback.instance());
  }
}
