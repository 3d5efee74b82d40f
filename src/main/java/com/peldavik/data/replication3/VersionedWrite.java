package com.peldavik.data.replication3;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.replication2.DelegatingHandler;
import com.peldavik.data.replication2.QuorumErrorState;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;

/** Maps the completed QuorumErrorState to the caller's error and passes it on to the delegate. */
class VersionedWrite extends DelegatingHandler {

  final long sequence;
  final ReplicaOperations options;
  final ReplicatedFile layout;
  final ReplicaQueryHandler owner;

  VersionedWrite(
      ReplicaQueryHandler owner,
      ReplicationFileRef prologue,
      Callback delegate,
      ReplicatedFile segmentLayout,
      long sequence,
      ReplicaOperations options) {
    super(prologue, delegate);
    this.owner = owner;
    this.layout = segmentLayout;
    this.sequence = sequence;
    this.options = options;
  }

  /**
   * Runs only once the quorum state is complete. The error is derived from that final state by the
   * owning stage.
   */
  @Override
  public void handleCompletion(QuorumErrorState state, ExecutionPolicy policy) {
    // The file, replica set version and handler captured at construction are reused, so the error
    // reflects only what varies in the state and the policy.
    var request = owner.context.handleDeviceError(layout, sequence, state, options, policy);
    // Submission uses the caller's policy, so the delegate runs under the same execution rules as
    // this completion.
    getDelegate().submitError(request, policy);
  }
}
