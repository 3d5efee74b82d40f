/*
 * Once a file's handler is set, enqueues a false setting for the file's flease cell on the given
 * service; the stage runs this hook when it fails a lease without returning it.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.BackupOperation;
import com.peldavik.flease.FleaseService;
import com.peldavik.foundation.concurrent.NoOpCallback;

/**
 * Hook that closes the flease cell of the file.
 */
class ReplicationOpenHook implements ReplicationHook {
  final ReplicationStage stage;
  final FleaseService replicaSetClient;

  ReplicationOpenHook(ReplicationStage stage, FleaseService replicaSetClient) {
    this.stage = stage;
    this.replicaSetClient = replicaSetClient;
  }

  @Override
  public void onHandlerSet(BackupOperation file) {
    // The no-op callback means the result of the enqueued setting, including any failure, is not
    // reported back.
    this.replicaSetClient.enqueueSetting(file.getCellId(), false, NoOpCallback.instance());
  }
}
