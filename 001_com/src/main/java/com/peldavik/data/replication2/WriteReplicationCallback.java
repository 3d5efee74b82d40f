package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;

/**
 * Passes write results on, but first records the allocated size in the primary state.
 */
class WriteReplicationCallback extends DelegatingHandler<OSDWriteResponse> {

  final PrimaryReplicaHandler owner;

  WriteReplicationCallback(PrimaryReplicaHandler owner, ResponseSink<OSDWriteResponse> delegate) {
    super(delegate);
    this.owner = owner;
  }

  @Override
  public void deliver(OSDWriteResponse object, ExecutionPolicy policy) {
    owner.primaryState.applyAllocatedSize(object);
    super.deliver(object, policy);
  }

  @Override
  public void handleCompletion(QuorumErrorState d, ExecutionPolicy policy) {
    // a write without quorum is reported to the client as failed
    getDelegate().submitError(d.getQuorumError(), policy);
  }
}
