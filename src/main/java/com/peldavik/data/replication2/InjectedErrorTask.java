/*
 * Runs a task that reports a fixed internal test error for a file, against the file's current
 * replica set version, through the stage's error reporting, and then signals success to its
 * callback.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.rpc.ErrorResponses;

class InjectedErrorTask extends AbstractReplicaTask {

  final ReplicationStage owner;
  final ReplicatedFile fileState;

  InjectedErrorTask(ReplicationStage owner, String contextLabel, ReplicatedFile fileState) {
    super(contextLabel);
    this.owner = owner;
    this.fileState = fileState;
  }

  @Override
  public void run() {
    owner.reportReplicaError(fileState, fileState.getReplicaSetVersion(),
        ErrorResponses.internalErrorNoErrno("test error"), false,
        fileState.getOperationsHandler(), getContext());
    getCallback().onSuccess(null);
  }
}
