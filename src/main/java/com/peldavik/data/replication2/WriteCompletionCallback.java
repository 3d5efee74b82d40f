package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.proto.RPC;

/**
 * Runs an extending truncate again once the end of file object it needs has been fetched; on error
 * the truncate is skipped and the error goes straight to the callback.
 */
class WriteCompletionCallback extends ResponseSink<Void> {
  final PrimaryReplicaHandler owner;
  final ReplicationFileRef fileHandle;
  final long objectNumber;
  final long objectVersion;
  final EcCommitOptions writeOperation;
  final CompletionHandler callback;
  final Task requestConverter;

  WriteCompletionCallback(PrimaryReplicaHandler owner, ReplicationFileRef fileHandle,
                                 long objectNumber, long objectVersion,
                                 EcCommitOptions writeOperation,
                                 CompletionHandler callback, Task requestConverter) {
    this.owner = owner;
    this.fileHandle = fileHandle;
    this.objectNumber = objectNumber;
    this.objectVersion = objectVersion;
    this.writeOperation = writeOperation;
    this.callback = callback;
    this.requestConverter = requestConverter;
  }

  @Override
  public void deliver(Void object, ExecutionPolicy policy) {
    // The converter task takes the policy of the completed step, so the truncate runs in that
    // execution context.
    owner.syncObject(fileHandle, objectNumber, objectVersion,
        writeOperation, callback, requestConverter.withContext(policy));
  }

  @Override
  public void deliverError(RPC.RPCHeader.ErrorResponse err, ExecutionPolicy policy) {
    callback.submitError(err, policy);
  }
}
