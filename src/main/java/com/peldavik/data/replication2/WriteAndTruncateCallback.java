/*
 * Finishes the write+truncate step for a WriteTruncateCallback, reading its primary handler,
 * delegate, file handle and object number through the owner. Success first folds the reported
 * allocated size into the primary state, then answers with a response rebuilt from that state; an
 * error or a quorum failure is logged at info level and passed on unchanged.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.TextFormat;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.RPC;

/**
 * Completes a combined write and truncate, answering the delegate with the primary's updated write
 * response.
 */
class WriteAndTruncateCallback extends CompletionHandler<OSDWriteResponse> {

  /**
   * Every field the handlers use is reached through this owner; the callback keeps no state of its
   * own.
   */
  final WriteTruncateCallback owner;

  WriteAndTruncateCallback(WriteTruncateCallback owner) {
    this.owner = owner;
  }

  @Override
  public void deliver(OSDWriteResponse object, ExecutionPolicy policy) {
    ExecutionContext.logTraced("ReplSt:writeAndTruncate:done");
    // and always return the updated state
    owner.primary.primaryState.applyAllocatedSize(object);
    // Built only after the allocated size is applied, so the client receives the primary's current
    // state rather than the raw response.
    owner.delegate.submit(owner.primary.primaryState.buildWriteResponse(), policy);
  }

  @Override
  public void deliverError(RPC.RPCHeader.ErrorResponse err, ExecutionPolicy policy) {
    ExecutionContext.logTraced("ReplSt:writeAndTruncate:failed");
    // The error is printed in protobuf short debug form, which keeps it on one log line.
    Logging.logMessage(Logging.LEVEL_INFO, this,
        "Replicating write+truncate failed; client will retry if needed " +
            "(f:%s d:%s o:%d): %s", owner.fileHandle.getFile().getFileId(),
        owner.fileHandle.getFile().getDeviceTarget(), owner.objectNumber,
        TextFormat.shortDebugString(err));
    owner.delegate.submitError(err, policy);
  }

  @Override
  public void handleCompletion(QuorumErrorState d, ExecutionPolicy policy) {
    ExecutionContext.logTraced("ReplSt:writeAndTruncate:failed");
    Logging.logMessage(Logging.LEVEL_INFO, this,
        "Replicating write+truncate failed; client will retry if needed " +
            "(f:%s d:%s o:%d): %s", owner.fileHandle.getFile().getFileId(),
        owner.fileHandle.getFile().getDeviceTarget(), owner.objectNumber,
        d);
    // A missing quorum is handed on as a completion rather than turned into an error.
    owner.delegate.completeWith(d, policy);
  }
}
