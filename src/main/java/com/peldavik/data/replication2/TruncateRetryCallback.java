/*
 * Forwards the outcome of re-replicating a write that included a truncate to a delegate completion
 * handler, adding trace points along the way. On success it answers with a write response built
 * from the primary state. An error or a quorum failure is logged at info level with the file,
 * device and object number, then passed on unchanged.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

class TruncateRetryCallback extends CompletionHandler<Void> {

  final PrimaryReplicaHandler owner;
  final CompletionHandler delegate;
  final ReplicationFileRef fileHandle;
  final long objectNumber;

  TruncateRetryCallback(PrimaryReplicaHandler owner, CompletionHandler delegate,
      ReplicationFileRef fileHandle, long objectNumber) {
    this.owner = owner;
    this.delegate = delegate;
    this.fileHandle = fileHandle;
    this.objectNumber = objectNumber;
  }

  @Override
  public void deliver(Void object, ExecutionPolicy policy) {
    ExecutionContext.logTraced("ReplSt:retryTruncate:done");
    // The response is built when the retry completes, so it reflects the primary state at that
    // moment rather than when the retry began.
    delegate.submit(owner.primaryState.buildWriteResponse(), policy);
  }

  @Override
  public void deliverError(RPC.RPCHeader.ErrorResponse err, ExecutionPolicy policy) {
    ExecutionContext.logTraced("ReplSt:retryTruncate:failed");
    Logging.logMessage(Logging.LEVEL_INFO, this,
        "Replicating write+truncate failed; client will retry if needed " +
            "(f:%s d:%s o:%d): %s",
        fileHandle.getFile().getFileId(),
        fileHandle.getFile().getDeviceTarget(), objectNumber, err);
    delegate.submitError(err, policy);
  }

  @Override
  public void handleCompletion(QuorumErrorState object, ExecutionPolicy policy) {
    ExecutionContext.logTraced("ReplSt:retryTruncate:failed");
    Logging.logMessage(Logging.LEVEL_INFO, this,
        "Replicating write+truncate failed; client will retry if needed " +
            "(f:%s d:%s o:%d): %s",
        fileHandle.getFile().getFileId(),
        fileHandle.getFile().getDeviceTarget(), objectNumber, object);
    // A quorum failure goes to completeWith rather than submitError, so the delegate receives the
    // full quorum state.
    delegate.completeWith(object, policy);
  }
}
