/*
 * Handles an error from a lease operation. It looks the file up by id in the stage's lease
 * registry and reports the error as a replica error with version -1 on a deferred policy. Files
 * that are unknown or closed are ignored with a debug log.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.ByteString;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.AbstractCallback;
import com.peldavik.foundation.concurrent.AbstractRpcTask;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

class LeaseFailureHandler extends AbstractCallback<RPC.RPCHeader.ErrorResponse> {
  final ReplicationStage owner;
  final ByteString fileId;
  final String fileIdText;

  LeaseFailureHandler(ReplicationStage owner, ByteString fileId, String fileIdText) {
    this.owner = owner;
    this.fileId = fileId;
    this.fileIdText = fileIdText;
  }

  @Override
  public void onError(RPC.RPCHeader.ErrorResponse err) {
    // Only expiry, cancellation or a device-unavailable error are expected here; any other error
    // trips the assertion when assertions are on.
    assert AbstractRpcTask.isExpiredOrCancelled(err) ||
        err.getErrorType() == RPC.ErrorType.DEVICE_NOT_AVAILABLE : "unexpected error " + err;
    ReplicationFileRef ref = owner.leaseRegistry.getFileHandle(fileId);
    if (ref == null) {
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "(d:%s) Lease failure ignored for unknown/closed file (f:%s)",
            owner.device.getConfig(), fileIdText);
      }
      return;
    }
    try {
      final ReplicatedFile fileState = ref.getFile();
      owner.reportReplicaError(fileState, -1, err, false,
          fileState.getOperationsHandler(), ExecutionPolicy.deferred());
    } finally {
      // The handle obtained from the registry is closed in finally, so it is released even if
      // reporting throws.
      ref.close();
    }
  }
}
