package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;

/**
 * Passes write results on, but first records the allocated size in the primary state. For an
 * object write replicated by the primary, a write the quorum acknowledged also becomes the
 * primary's state: the object's new version (and EC commit id) and, unless it only frees blocks,
 * the file size it reaches.
 */
class WriteReplicationCallback extends DelegatingHandler<OSDWriteResponse> {

  final PrimaryReplicaHandler owner;
  private final EcCommitOptions ecCommitOptions;
  private final ObjectWrite write;
  private final boolean free;
  private final boolean isEcRepairOverwriteWrite;

  WriteReplicationCallback(PrimaryReplicaHandler owner, ResponseSink<OSDWriteResponse> delegate) {
    this(owner, null, null, false, false, delegate, null, null);
  }

  WriteReplicationCallback(PrimaryReplicaHandler owner, EcCommitOptions ecCommitOptions, ObjectWrite write,
      boolean free, boolean isEcRepairOverwriteWrite, ResponseSink<OSDWriteResponse> delegate, Task task,
      ReplicationFileRef fileRef) {
    super(delegate);
    this.owner = owner;
    this.ecCommitOptions = ecCommitOptions;
    this.write = write;
    this.free = free;
    this.isEcRepairOverwriteWrite = isEcRepairOverwriteWrite;
  }

  @Override
  public void deliver(OSDWriteResponse object, ExecutionPolicy policy) {
    if (write != null) {
      ReplicatedFileState state = owner.primaryState;
      // as in the truncate paths: an EC write (not a repair overwrite) leaves the state dirty
      if (ecCommitOptions != null && !isEcRepairOverwriteWrite) {
        state.markDirty();
      }
      state.writeObjectVersion(write.getObjectNumber(), write.getObjectVersion(),
          (ecCommitOptions == null) ? 0 : ecCommitOptions.getCommitId(), isEcRepairOverwriteWrite);
      if (!free && !write.isEmpty()) {
        // the written size is the last written byte offset in the object
        state.advanceFileSize(write.getObjectNumber(), write.getWrittenSize());
      }
    }
    owner.primaryState.applyAllocatedSize(object);
    super.deliver(object, policy);
  }

  @Override
  public void handleCompletion(QuorumErrorState d, ExecutionPolicy policy) {
    // a write without quorum is reported to the client as failed
    getDelegate().submitError(d.getQuorumError(), policy);
  }
}
