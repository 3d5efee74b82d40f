/*
 * Completes a primary fast reset for a replicated file and forwards the outcome to a delegate
 * completion handler. Every path first stops the latency timer. If the owner's state is invalid,
 * all three outcomes (success, error and quorum completion) become a null success after a debug
 * log. On success with a valid owner, it cancels the pending reset timer, confirms the replica set
 * version captured at construction and marks the owner as started. It then calls the delegate
 * while holding a replication reference.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.RPC;

class FastResetCallback extends CompletionHandler<Void> {

  final PrimaryReplicaHandler owner;
  final MetricTimer timer;
  final ReplicationFileRef fileHandle;
  final CompletionHandler delegate;
  final long replicaSetVersion;

  FastResetCallback(PrimaryReplicaHandler owner, MetricTimer timer,
      ReplicationFileRef fileHandle,
      CompletionHandler delegate, long replicaSetVersion) {
    this.owner = owner;
    this.timer = timer;
    this.fileHandle = fileHandle;
    this.delegate = delegate;
    this.replicaSetVersion = replicaSetVersion;
  }

  @Override
  public void deliver(Void object, ExecutionPolicy policy) {
    timer.stop();
    if (owner.stateInvalid) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
          "Primary:Init aborted replication operation handler is invalid (f:%s d:%s)",
          fileHandle.getFile().getFileId(),
          fileHandle.getFile().getDeviceTarget());
      delegate.submit(object, policy);
      return;
    } else {
      // The null check makes this a no-op when no reset timer is set or an earlier completion
      // already cleared it.
      if (owner.resetTimer != null) {
        owner.resetTimer.stop();
        owner.resetTimer = null;
      }
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
          "Primary fast reset complete (f:%s uuid:%s)",
          fileHandle.getFile().getFileId(),
          fileHandle.getFile().getDeviceTarget());
      // Confirms the version passed in at construction, not the file's current one, so the
      // recorded version is the one this reset ran against.
      fileHandle.getFile().confirmReplicaSetVersion(replicaSetVersion);
      owner.started = true;
      // hold a replication reference while the delegate runs
      try (ReplicationFileRef ref =
               fileHandle.getFile().acquireReplicationRef(true)) {
        // The try-with-resources closes the acquired reference once the delegate returns, so the
        // reference covers exactly the delegate's run.
        delegate.submit(object, policy);
        return;
      }
    }
  }

  @Override
  public void deliverError(RPC.RPCHeader.ErrorResponse err, ExecutionPolicy policy) {
    timer.stop();
    if (owner.stateInvalid) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
          "Primary:Init aborted replication operation handler is invalid (f:%s d:%s)",
          fileHandle.getFile().getFileId(),
          fileHandle.getFile().getDeviceTarget());
      // The error is dropped and the delegate receives a null success, the same as on the other
      // invalid-state paths.
      delegate.submit(null, policy);
      return;
    } else {
      // The owner is marked started only on the success path, so an error here must find it
      // unstarted; the assertion checks this.
      assert !owner.started;
      delegate.submitError(err, policy);
    }
  }

  @Override
  public void handleCompletion(QuorumErrorState object, ExecutionPolicy policy) {
    timer.stop();
    if (owner.stateInvalid) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
          "Primary:Init aborted replication operation handler is invalid (f:%s d:%s)",
          fileHandle.getFile().getFileId(),
          fileHandle.getFile().getDeviceTarget());
      delegate.submit(null, policy);
      return;
    } else {
      // Same rule as in deliverError: a quorum failure may only arrive before the owner was
      // started.
      assert !owner.started;
      delegate.completeWith(object, policy);
    }
  }
}
