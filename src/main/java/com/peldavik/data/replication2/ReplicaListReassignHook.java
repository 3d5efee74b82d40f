package com.peldavik.data.replication2;

import com.peldavik.data.BackupOperation;

import java.util.List;

/**
 * Opens the flease cell of the file with the given replica list.
 */
class ReplicaListReassignHook implements ReplicationHook {
  final ReplicationStage stage;
  final List replicaList;

  ReplicaListReassignHook(ReplicationStage stage, List replicaList) {
    this.stage = stage;
    this.replicaList = replicaList;
  }

  @Override
  public void onHandlerSet(BackupOperation file) {
    stage.leaseClient.enqueueLeaseList(file.getCellId(), replicaList);
  }
}
