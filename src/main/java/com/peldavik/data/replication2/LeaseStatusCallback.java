/*
 * Reports a failed lease status update for one file: the error is expected to be an expiry, a
 * cancellation or DEVICE_NOT_AVAILABLE, the file is looked up by its lease key in the stage's
 * lease registry, and if it is still open the error goes to the stage as a replica error.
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

/**
 * Reports a failed lease status update as a replica error of the file.
 */
class LeaseStatusCallback extends AbstractCallback {
  final ByteString leaseKey;
  final String fileName;
  final ReplicationStage stage;

  LeaseStatusCallback(ReplicationStage stage, ByteString leaseKey, String fileName) {
    this.stage = stage;
    this.leaseKey = leaseKey;
    this.fileName = fileName;
  }

  public void onStatusError(RPC.RPCHeader.ErrorResponse error) {
    assert AbstractRpcTask.isExpiredOrCancelled(error)
        || error.getErrorType() == RPC.ErrorType.DEVICE_NOT_AVAILABLE
        : "unexpected error " + error;
    // A null reference means the lease key maps to no open file, so there is nothing to fail and
    // the error is only logged at debug level.
    ReplicationFileRef fileRef = stage.leaseRegistry.getFileHandle(leaseKey);
    if (fileRef == null) {
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                           "(d:%s) Lease status update failed for unknown/closed file (f:%s)",
                           stage.device.getConfig(), fileName);
      }
      return;
    }

    try {
      ReplicatedFile file = fileRef.getFile();
      // didReturn is true, so failLease installs the failed state with the return hook rather than
      // the give-up hook; deferred execution keeps the failure handling off the current call.
      stage.reportReplicaError(file, ReplicationStage.UNSET_VERSION, error, true, file.getOperationsHandler(), ExecutionPolicy.deferred());
    } finally {
      // The reference from the registry is closed even when reporting throws.
      fileRef.close();
    }
  }

  @Override
  public void onError(Object o) {
    onStatusError((RPC.RPCHeader.ErrorResponse) o);
  }
}
