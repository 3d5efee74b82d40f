/*
 * Forwards the result of an object read that went through CRC recovery to a delegate sink. A
 * successful read is passed on unchanged. A failed recovery is logged with the file id and object
 * number and reported as a checksum mismatch error. If the owning primary handler is invalid, the
 * error is replaced by the replica-terminated error.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

class CrcRecoveryCallback extends ResponseSink<ChunkBuffer> {

  final PrimaryReplicaHandler owner;
  final ResponseSink<ChunkBuffer> delegate;
  final ReplicationFileRef fileHandle;
  final long objectNumber;

  CrcRecoveryCallback(PrimaryReplicaHandler owner, ResponseSink<ChunkBuffer> delegate,
      ReplicationFileRef fileHandle, long objectNumber) {
    this.owner = owner;
    this.delegate = delegate;
    this.fileHandle = fileHandle;
    this.objectNumber = objectNumber;
  }

  @Override
  public void deliver(ChunkBuffer object, ExecutionPolicy policy) {
    delegate.submit(object, policy);
  }

  @Override
  public void deliverError(RPC.RPCHeader.ErrorResponse err, ExecutionPolicy policy) {
    // Checked before logging, so an error that arrives after the handler was invalidated surfaces
    // as replica-terminated rather than as a checksum mismatch.
    if (owner.stateInvalid) {
      delegate.submitError(ReplicaOperations.replicaTerminatedError, policy);
      return;
    }
    Logging.logMessage(Logging.LEVEL_ERROR, this,
        "object has persistent CRC errors and cannot be recovered " +
            "from other replicas (f:%s o#:%d): %s / %s",
        fileHandle.getFile().getFileId(), objectNumber,
        err.getErrorType(), err.getErrorMessage());
    // recovery from other replicas failed, report a checksum error
    delegate.submitError(PrimaryReplicaHandler.checksumMismatchError,
        ExecutionPolicy.deferred());
  }
}
